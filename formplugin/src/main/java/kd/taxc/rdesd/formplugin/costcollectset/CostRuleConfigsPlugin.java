/*
 * Shows an organization tree beside two tabs that list either cost-collection rules
 * (rdesd_rule_fygjlx) or cost-allocation rules (rdesd_rule_fyftgz) for the chosen organization and
 * the rule type the form was opened with. State lives in the page cache: CURRENT_NODE is the
 * accepted organization, CURRENT_TEMP_NODE is the last clicked organization that failed
 * validation, CURRENT_TAB is the active tab, RULETYPE is the opening parameter, and the serialized
 * tree is read under the tree control's key. On creation the plugin stores the tab and rule type,
 * builds the tree and selects a node. Tree clicks validate the organization and reload the active
 * tab's grid. Card clicks and the addnewrule custom event open a rule bill in a new tab, and
 * closing that bill selects the tree node again.
 */
package kd.taxc.rdesd.formplugin.costcollectset;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.util.tree.SearchUtil;
import kd.taxc.rdesd.common.helper.OrgServiceHelper;

/**
 * @Description 规则配置-费用归集、费用分摊规则设置
 **/
public class CostRuleConfigsPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TabSelectListener {
    public static final String RULETYPE = "ruletype";
    public static final String ORG = "org";
    public static final String ORGID = "orgid";
    public static final String FYGJLXRULETAB = "fygjlxruletab";
    private static final String FYGJLXENTITY = "fygjlxentity";
    public static final String TABAP = "tabap";
    public static final String TOOLBARAP = "toolbarap";


    public static final String RDESD = "rdesd";
    /**
     * Also used as the page-cache key under which the serialized organization tree is read in
     * orgSearchListener.
     */
    private static String TREE_ORG = "treeviewap";
    private static final String ENTITY_FYGJLX = "rdesd_rule_fygjlx";

    private static final String PRIVATE = "private";
    private static final String REFRESH = "refresh";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String MODIFYTIME = "modifytime";
    private static final String ENABLE = "enable";
    private static final String FYGJLX = "fygjlx";
    /**
     * Field keys are composed from the prefix, e.g. "fygjlx" + "id" gives the entry field
     * "fygjlxid" that holds each row's rule primary key.
     */
    private static final String FYGJLXID = FYGJLX + "id";
    private static final String FYGJLXRULETYPE = FYGJLX + "ruletype";
    private static final String SEARCHBEFORE = "searchbefore";
    private static final String SEARCHNEXT = "searchnext";
    private static final String CURRENT_NODE = "CURRENT_NODE";
    private static final String CURRENT_TEMP_NODE = "CURRENT_TEMP_NODE";
    private static final String CURRENT_TAB = "CURRENT_TAB";
    private static final String ENTITYSEARCHAP = "entitysearchap";
    private static final String ADDNEWRULE = "addnewrule";
    private static final String FYGJLXRULENAME = FYGJLX + "rulename";
    private static final String FYGJLXMODIFYDATE = FYGJLX + "modifydate";
    private static final String FYGJLXENABLE = FYGJLX + "enable";
    private static final String TAXNAME = "taxname";
    /**
     * Controls on a collection-rule card; a click on any of them opens the rule of the first
     * selected grid row, or a new rule when no row is selected. "labelap_taxrate" is also in
     * fyftgzKeys, and because click tests this set first, that key always takes the collection
     * branch.
     */
    private Set<String> fygjlxKeys = new HashSet<>(Arrays.asList("fygjlxruleadd", "fygjlxruleup", "fygjlxruledown",
            "fygjlxrulelabel", "cardflexpanelap1", "cardflexpanelap2", "cardflexpanelap3", "cardflexpanelap4",
            "cardflexpanelap5", "cardflexpanelap6", "cardflexpanelap7", FYGJLX + "_image", "labelap_modifydate",
            "labelap_jzjt", "labelap_taxrate", "labelap_enable", "labelap_disable"
    ));

    public static final String FYFTGZRULETAB = "fyftgzruletab";

    private static final String FYFTGZENTITY = "fyftgzentity";

    private static final String ENTITY_FYFTGZ = "rdesd_rule_fyftgz";
    private static final String FYFTGZ = "fyftgz";
    private static final String FYFTGZID = FYFTGZ + "id";
    private static final String FYFTGZRULETYPE = FYFTGZ + "ruletype";
    private static final String FYFTGZRULENAME = FYFTGZ + "rulename";

    private static final String FYFTGZMODIFYDATE = FYFTGZ + "modifydate";
    private static final String FYFTGZENABLE = FYFTGZ + "enable";
    private static final String FYFTGZ_TAXNAME = FYFTGZ + "_taxname";

    /**
     * Same role as fygjlxKeys for the allocation-rule card; apart from the shared
     * "labelap_taxrate", keys here carry the "fyftgz" prefix.
     */
    private Set<String> fyftgzKeys = new HashSet<>(Arrays.asList("fyftgzruleadd", "fyftgzruleup", "fyftgzruledown",
            "fyftgzrulelabel", "fyftgz_cardflexpanelap", "fyftgz_cardflexpanelap1", "fyftgz_cardflexpanelap3",
            "fyftgz_cardflexpanelap2", "fyftgz_cardflexpanelap4", FYFTGZ + "_image", "fyftgz_labelap_modifydate",
            "fyftgz_labelap_jzjt", "labelap_taxrate", "fyftgz_labelap_enable", "fyftgz_labelap_disable"
    ));

    @Override
    public void initialize() {
        TreeView tree = this.getView().getControl(TREE_ORG);
        // Tree clicks arrive in treeNodeClick, where organization validation and grid loading
        // happen.
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        Search search = this.getControl(ENTITYSEARCHAP);
        search.addEnterListener(this::orgSearchListener);

        // Both card key sets are registered for click, which decides per key which rule form to
        // open.
        addClickListeners(fygjlxKeys.toArray(new String[0]));
        addClickListeners(fyftgzKeys.toArray(new String[0]));

        // Toolbar item clicks reach itemClick, which handles only the refresh item.
        addItemClickListeners(TOOLBARAP);

        Tab tabap = this.getControl(TABAP);
        // Tab switches go to tabSelected, which records the tab and reloads its grid.
        tabap.addTabSelectListener(this);
    }

    private void orgSearchListener(SearchEnterEvent event) {
        IPageCache pageCache = this.getPageCache();
        // A null value means no tree has been cached yet, so there is nothing to search.
        String treeCache = pageCache.get(TREE_ORG);
        if (treeCache == null) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "CostRuleConfigsPlugin_0", "taxc-rdesd-formplugin", new Object[0]));
            return;
        }
        TreeNode root = SerializationUtils.fromJsonString(treeCache, TreeNode.class);
        // Only the first matching node is selected, even when the search text matches several
        // nodes.
        List<TreeNode> nodes = SearchUtil.getList(event.getText(), root);
        if (!nodes.isEmpty()) {
            TreeView treeView = this.getView().getControl(TREE_ORG);
            TreeUtils.checkNode(getPageCache(), treeView, nodes.get(0).getId());
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "CostRuleConfigsPlugin_0", "taxc-rdesd-formplugin", new Object[0]));
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        // Any other toolbar item is left to the base class.
        if (REFRESH.equals(itemKey)) {
            refreshData();
        }
    }

    private void refreshData() {
        TreeView treeView = this.getView().getControl(TREE_ORG);
        // Existing nodes are cleared so the rebuilt tree replaces the old one instead of being
        // added to it.
        treeView.deleteAllNodes();
        IFormView view = this.getView();
        IPageCache cache = this.getPageCache();
        OrgUtils.buildOrgTree(view, treeView, cache);

        // Selects the previously accepted organization again, or falls back as described in
        // checkNode.
        checkNode(treeView, cache);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Rule type passed by the caller; it may be null, and it is cached because every later
        // grid load and form opening reads it from the cache.
        String ruletype = (String) this.getView().getFormShowParameter().getCustomParam(RULETYPE);

        TreeView treeView = this.getView().getControl(TREE_ORG);
        IFormView view = this.getView();
        IPageCache cache = this.getPageCache();

        // The collection tab is assumed active at start, so tree clicks load that grid until
        // another tab is selected.
        this.getPageCache().put(CURRENT_TAB, FYGJLXRULETAB);
        this.getPageCache().put(RULETYPE, ruletype);

        OrgUtils.buildOrgTree(view, treeView, cache);
        checkNode(treeView, cache);
    }

    /**
     * 费用归集规则
     */
    private void loadfygjlxrule(String ruleType) {
        // Old rows are removed first, so each load replaces the grid contents.
        getModel().deleteEntryData(FYGJLXENTITY);

        // With no accepted organization yet, the filter uses org id 0 instead of failing on a null
        // string.
        QFilter org = new QFilter(ORG, "=", Long.parseLong((null == this.getPageCache().get(CURRENT_NODE)) ? "0" : this.getPageCache().get(CURRENT_NODE)));
        QFilter ruleTypeFilter = new QFilter(RULETYPE, "=", ruleType);

        DynamicObjectCollection rules = QueryServiceHelper.query(ENTITY_FYGJLX, "id,org.name as org,org.status as status,ruletype,enable,name,number,modifytime", new QFilter[]{org, ruleTypeFilter}, RULETYPE + " desc");
        for (DynamicObject rule : rules) {

            int row = getModel().createNewEntryRow(FYGJLXENTITY);
            this.getModel().setValue(FYGJLXID, rule.get(ID), row);
            this.getModel().setValue(FYGJLXRULENAME, rule.getString(NAME), row);
            this.getModel().setValue(FYGJLXMODIFYDATE, rule.get(MODIFYTIME), row);
            this.getModel().setValue(FYGJLXENABLE, rule.get(ENABLE), row);
            // The grid field named taxname receives the rule number, not a tax name.
            this.getModel().setValue(TAXNAME, rule.get(NUMBER), row);
            // Every row gets the requested rule type, which setBackgroundAndImage uses to pick its
            // style.
            this.getModel().setValue(FYGJLXRULETYPE, ruleType, row);
            //按规则类型设置背景和图标
            setBackgroundAndImage(row, ruleType, FYGJLX);
        }
    }

    /**
     * 费用分摊规则
     */
    private void loadfyftgzrule(String ruleType) {

        // Same steps as loadfygjlxrule, applied to the allocation entity and grid.
        getModel().deleteEntryData(FYFTGZENTITY);

        QFilter org = new QFilter(ORG, "=", Long.parseLong((null == this.getPageCache().get(CURRENT_NODE)) ? "0" : this.getPageCache().get(CURRENT_NODE)));
        QFilter ruleTypeFilter = new QFilter(RULETYPE, "=", ruleType);

        DynamicObjectCollection rules = QueryServiceHelper.query(ENTITY_FYFTGZ, "id,org.name as org,org.status as status,ruletype,enable,name,number,modifytime", new QFilter[]{org, ruleTypeFilter}, RULETYPE + " desc");

        for (DynamicObject rule : rules) {

            int row = getModel().createNewEntryRow(FYFTGZENTITY);
            this.getModel().setValue(FYFTGZID, rule.get(ID), row);
            this.getModel().setValue(FYFTGZRULENAME, rule.getString(NAME), row);
            this.getModel().setValue(FYFTGZMODIFYDATE, rule.get(MODIFYTIME), row);
            this.getModel().setValue(FYFTGZENABLE, rule.get(ENABLE), row);
            // The allocation grid's taxname field also receives the rule number.
            this.getModel().setValue(FYFTGZ_TAXNAME, rule.get(NUMBER), row);
            this.getModel().setValue(FYFTGZRULETYPE, ruleType, row);
            //按规则类型设置背景和图标
            setBackgroundAndImage(row, ruleType, FYFTGZ);
        }
    }

    private void setBackgroundAndImage(int row, String ruletype, String tabType) {
        Map<String, Object> propertiesMap = new HashMap<>(16);
        Map<String, Object> pmap = new HashMap<>(16);
        // Only "private" gets the warm background and its icon; any other value, including null or
        // "public", gets the blue style.
        if (PRIVATE.equals(ruletype)) {
            propertiesMap.put("bc", "#FFF2E9");
            propertiesMap.put("src", "/icons/pc/label/swy_zy_61_61.png");
        } else {
            propertiesMap.put("bc", "#E7F0FF");
            propertiesMap.put("src", "/icons/pc/label/swy_fp_61_61.png");
        }
        // The same property map styles both the row's flex panel and its image, e.g. "fygjlx_flex"
        // and "fygjlx_image".
        pmap.put(tabType + "_flex", propertiesMap);
        pmap.put(tabType + "_image", propertiesMap);
        ClientViewProxy client = (ClientViewProxy) getView().getService(IClientViewProxy.class);
        // The grid key is the prefix plus "entity", so "fygjlx" targets "fygjlxentity" and
        // "fyftgz" targets "fyftgzentity", matching the entry grids filled by the load methods.
        client.invokeControlMethod(tabType + "entity", "setCustomProperties", new Object[]{row, pmap});
    }


    private void checkNode(TreeView treeView, IPageCache cache) {

        // The cached accepted organization comes first; the orgid parameter from the opener is
        // used only when the cache holds nothing.
        Object orgid = cache.get(CURRENT_NODE);
        if (null == orgid || StringUtils.isEmpty(String.valueOf(orgid))) {
            orgid = this.getView().getFormShowParameter().getCustomParam(ORGID);
        }
        // When either source yields an id, that node is selected without further checks.
        if (null != orgid) {//在组织树中定位
            TreeUtils.checkNode(cache, treeView, String.valueOf(orgid));
        } else {
            if (cache.get(CURRENT_NODE) != null) {
                String status = OrgUtils.getOrgStatusById(cache.get(CURRENT_NODE));
                if ("2".equals(status)) {
                    TreeUtils.checkNode(cache, treeView, cache.get(CURRENT_NODE));
                    return;
                }
            }
            // Last fallback is the user's default organization, used only if it is registered in
            // bastax_taxorg; otherwise an error is shown and no node is selected.
            String defaultOrgId = String.valueOf(PermissionUtils.getDefaultOrgId());
            QFilter orgFilter = new QFilter(ORG, "=", Long.valueOf(defaultOrgId));
            if (!QueryServiceHelper.exists("bastax_taxorg", new QFilter[]{orgFilter})) {
                this.getView().showErrorNotification(ResManager.loadKDString("用户默认组织不是税务组织，请手动选择组织。", "CostRuleConfigsPlugin_3", "taxc-rdesd-formplugin", new Object[0]));
                return;
            }
            TreeUtils.checkNode(cache, treeView, defaultOrgId);
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        Object pkid;
        // The first selected row decides which rule opens; with no selection pkid stays null and
        // openRuleForm opens a new bill.
        if (fygjlxKeys.contains(key)) {

            EntryGrid fygjlxentity = this.getControl(FYGJLXENTITY);
            int[] selectRows = fygjlxentity.getSelectRows();
            pkid = (selectRows.length > 0) ? getModel().getValue(FYGJLXID, selectRows[0]) : null;
            openRuleForm(ENTITY_FYGJLX, pkid, getPageCache().get(RULETYPE));

        } else if (fyftgzKeys.contains(key)) {

            EntryGrid fyftgzentity = this.getControl(FYFTGZENTITY);
            int[] selectRows = fyftgzentity.getSelectRows();
            pkid = (selectRows.length > 0) ? getModel().getValue(FYFTGZID, selectRows[0]) : null;
            openRuleForm(ENTITY_FYFTGZ, pkid, getPageCache().get(RULETYPE));
        }

        // The previous/next buttons are passed to SearchUtil together with both button keys and
        // the tree key.
        if (SEARCHBEFORE.equals(key) || SEARCHNEXT.equals(key)) {
            String[] btns = {SEARCHBEFORE, SEARCHNEXT};
            SearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), key, this.getControl(TREE_ORG), btns, TREE_ORG);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);

        // Runs after any child form closes, whatever its action id, so the tree selection is
        // restored.
        TreeView treeView = this.getView().getControl(TREE_ORG);
        IPageCache cache = this.getPageCache();
        checkNode(treeView, cache);
    }

    /**
     * 打开规则单据
     */
    private void openRuleForm(String formId, Object pkid, String ruletype) {

        // The accepted organization is preferred. If it is empty, the last rejected click in
        // CURRENT_TEMP_NODE is checked again, since its license or taxpayer status may have
        // changed.
        String orgId = this.getPageCache().get(CURRENT_NODE);
        if (StringUtils.isEmpty(orgId)) {
            if (StringUtils.isEmpty(this.getPageCache().get(CURRENT_TEMP_NODE))) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先在左边组织树上选则组织。", "CostRuleConfigsPlugin_1", "taxc-rdesd-formplugin", new Object[0]));
                return;
            } else {
                String nodeId = this.getPageCache().get(CURRENT_TEMP_NODE);
                //校验参数
                boolean check = OrgCheckUtil.check(getView(), nodeId, RDESD, "qysds");
                // A true result from OrgCheckUtil.check means the check failed, so no form is
                // opened.
                if(check) {
                    return;
                }

                // 判断组织是否是纳税主体
                QFilter istaxpayerQ = new QFilter("istaxpayer", "=", "1");
                QFilter orgQ = new QFilter(ORG, "=", Long.valueOf(nodeId));

                // Only organizations flagged as taxpayers in bastax_taxorg may own rules; when the
                // check passes, the temp node becomes the organization for this form.
                if (!QueryServiceHelper.exists("bastax_taxorg", new QFilter[]{istaxpayerQ, orgQ})) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("“%s”组织为非纳税主体。", "CostRuleConfigsPlugin_2", "taxc-rdesd-formplugin", new Object[0]), OrgServiceHelper.getOrgNameById(nodeId)));
                    return;
                }
                orgId = nodeId;
            }
        }
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        showParameter.setFormId(formId);
        // The caption is the entity's display name, with the shared suffix added when the rule
        // type equals "public", ignoring case.
        String captionName = MetadataServiceHelper.getDataEntityType(formId).getDisplayName().getLocaleValue();
        showParameter.setCaption(
                StringUtil.equalsIgnoreCase(ruletype,"public") ?
                        String.format(ResManager.loadKDString("%s(共享)", "CostRuleConfigsPlugin_4", "taxc-rdesd-formplugin", new Object[0]),captionName) :
                        captionName);
        // A null pkid opens an empty bill in add mode; otherwise the existing rule opens for
        // editing.
        if (pkid == null) {
            showParameter.setBillStatus(BillOperationStatus.ADDNEW);
        } else {
            showParameter.setBillStatus(BillOperationStatus.EDIT);
            showParameter.setPkId(pkid);
        }
        Map<String, Object> customParams = new HashMap<>();
        // The opened bill receives the organization and rule type through these custom parameters.
        customParams.put(ORGID, orgId);
        customParams.put(RULETYPE, ruletype);
        showParameter.setCustomParams(customParams);
        // The callback action id is the form id, but closedCallBack does not read it.
        CloseCallBack closeCallBack = new CloseCallBack(this, formId);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Node ids are organization ids in string form and are later parsed with Long.valueOf.
        String nodeId = evt.getNodeId().toString();

        IPageCache pageCache = this.getPageCache();
        String current = getPageCache().get(CURRENT_NODE);
        TreeView treeView = getControl(TREE_ORG);
        //校验参数
        boolean check = OrgCheckUtil.withoutLicenseCheck(getView(), nodeId, RDESD, "qysds");
        if (check){
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(getView());
            // Without access to all organizations, selection jumps to the first permitted
            // organization and no temp node is recorded. With full access, the previous node is
            // selected again and the rejected click is kept for openRuleForm.
            if (!hasPermOrgResult.hasAllOrgPerm()) {
                TreeUtils.checkNode(getPageCache(), treeView, String.valueOf(hasPermOrgResult.getHasPermOrgs().get(0)));
            }else {
                TreeUtils.checkNode(getPageCache(), treeView, current);
                pageCache.put(CURRENT_TEMP_NODE, nodeId);
            }
            return;
        }

        // 判断组织是否是纳税主体
        QFilter istaxpayerQ = new QFilter("istaxpayer", "=", "1");
        QFilter orgQ = new QFilter(ORG, "=", Long.valueOf(nodeId));

        // A non-taxpayer organization is rejected: the previous selection returns and the clicked
        // id is kept as the temp node.
        if (!QueryServiceHelper.exists("bastax_taxorg", new QFilter[]{istaxpayerQ, orgQ})) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("“%s”组织为非纳税主体。", "CostRuleConfigsPlugin_2", "taxc-rdesd-formplugin", new Object[0]), OrgServiceHelper.getOrgNameById(nodeId)));
            TreeUtils.checkNode(getPageCache(), treeView, current);
            pageCache.put(CURRENT_TEMP_NODE, nodeId);
            return;
        }

        // An accepted click clears any rejected node and becomes the organization used by grid
        // loads and form openings.
        pageCache.remove(CURRENT_TEMP_NODE);
        pageCache.put(CURRENT_NODE, nodeId);

        String tab = pageCache.get(CURRENT_TAB);
        String ruletype = getPageCache().get(RULETYPE);
        // A null tab skips loading; only the two known tab keys load a grid.
        if (null != tab) {
            if (FYGJLXRULETAB.equals(tab)) {
                loadfygjlxrule(ruletype);
            } else if (FYFTGZRULETAB.equals(tab)) {
                loadfyftgzrule(ruletype);
            }
        }
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        // Stored so later tree clicks reload the grid of the tab now shown.
        this.getPageCache().put(CURRENT_TAB, tabKey);

        String ruletype = getPageCache().get(RULETYPE);
        if (FYGJLXRULETAB.equals(tabKey)) {
            loadfygjlxrule(ruletype);
        } else if (FYFTGZRULETAB.equals(tabKey)) {
            loadfyftgzrule(ruletype);
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();

        // Opens a new rule. The collection form is the default, and the allocation form is chosen
        // only when the tab control reports the allocation tab as current.
        if (ADDNEWRULE.equals(eventName)) {
            String formId = "rdesd_rule_fygjlx";

            Tab tabap = this.getControl(TABAP);
            if (tabap != null) {
                String currentTab = tabap.getCurrentTab();
                if (FYFTGZRULETAB.equals(currentTab)) {
                    formId = "rdesd_rule_fyftgz";
                }
            }

            this.openRuleForm(formId, null, getPageCache().get(RULETYPE));
        }
    }
}
