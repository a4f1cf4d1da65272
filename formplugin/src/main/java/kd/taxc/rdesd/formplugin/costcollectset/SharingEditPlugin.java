/*
 * Edits one sharing bill (rdesd_rule_sharing) for a tax organization: a card entry of plans, where
 * each plan row owns a sub-entry of shared organizations and a sub-entry of rule rows tagged by
 * type. The bill opens for a resolved organization, or another bill is opened in a new tab when
 * one already exists for it. Selecting a plan card is the hub: it copies the plan's name into the
 * planname header field, reloads the rule list on the active tab and toggles the add-org labels.
 * Organizations are picked in a bos_org list dialog and rules in a modal rdesd_select_rule form,
 * and both replace the plan's rows in closedCallBack. A page-cache flag set by Refresh stops
 * planname edits from being written back to the plan row while a refresh runs.
 */
package kd.taxc.rdesd.formplugin.costcollectset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Registered in initialize as listener for card selection on the plan entry and for tab switches,
 * so selectRowsChange and tabSelected below receive those events.
 */
public class SharingEditPlugin extends AbstractBillPlugIn implements SelectRowsEventListener, TabSelectListener {
    // 选项卡
    private static final String TABAP = "tabap";
    /**
     * Custom-parameter key that carries the active tab key to the rule selection form.
     */
    private static final String CURRENT_TAB = "current_tab";
    // 税务组织
    private static final String ORG = "org";
    // 组织id
    private static final String ORGID = "orgid";
    /**
     * Card entry of plans; ORGENTITY and RULEENTITY are its sub-entries and are read and written
     * relative to the current plan row.
     */
    private static final String PLANENTITY = "planentity";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String PLANNAME = "planname";
    private static final String ENABLE = "enable";
    /**
     * Used both as the operation key checked in afterDoOperation and as the page-cache key of the
     * refresh flag.
     */
    private static final String REFRESH = "refresh";
    private static final String SELECTORG = "selectorg";
    private static final String ORGENTITY = "orgentity";
    private static final String RULEENTITY = "ruleentity";

    /**
     * FLEXNODATA with PLANFLEX, and FLEXDATA with PLANENTITY, are shown as opposite pairs by
     * setVisible.
     */
    private static final String FLEXNODATA = "flexnodata";
    private static final String FLEXDATA = "flexdata";
    private static final String PLANFLEX = "planflex";

    //费用归集规则列表
    private static final String FYGJLXLIST = "fygjlxlist";
    //规则ID
    private static final String RULEID = "ruleid";
    //费用归集规则选项卡
    private static final String FYGJLXTAB = "fygjlxtab";

    //编辑规则
    private static final String EDITRULE = "editrule";


    /**
     * Kept as strings because the page cache stores string values.
     */
    private static final String TRUE = "true";
    private static final String FALSE = "false";

    /**
     * Operate key of the DeleteEntry that removes a shared organization; it is intercepted for a
     * confirmation.
     */
    private static final String DELETEORG = "deleteorg";

    /**
     * Operate key of the DeleteEntry that removes a plan; the bill is saved straight after it.
     */
    private static final String DELETEPLAN = "deleteplan";

    /**
     * Form id of this bill, used to look up an existing bill per organization and to open one.
     */
    private static final String RDESD_RULE_SHARING = "rdesd_rule_sharing";
    /**
     * Form id of the modal rule picker, also compared with the action id in closedCallBack.
     */
    private static final String RDESD_SELECT_RULE = "rdesd_select_rule";

    @Override
    public void initialize() {
        CardEntry planentity = getControl(PLANENTITY);
        planentity.addSelectRowsListener(this);

        // Registering here makes each tab switch call tabSelected, which selectRowsChange relies
        // on to reload rule lists.
        Tab tab = this.getView().getControl(TABAP);
        tab.addTabSelectListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        // Any of the four add-org controls opens the organization picker; labelcreate forwards to
        // the add-plan button.
        this.addClickListeners("flex_addorg", "vector_addorg"
                ,"label_addorg", "label_moreorg"
                ,"labelcreate"
        );
        this.addItemClickListeners("advcontoolbarap1");
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // An orgid custom parameter means the caller chose the organization; without it the
        // organization is resolved from permissions.
        Object orgid = getView().getFormShowParameter().getCustomParams().get(ORGID);
        if (orgid == null) {
            //未传入组织时，默认带出当前组织对应的方案
            String appId = this.getView().getFormShowParameter().getAppId();
            // Organization tree nodes the user has permission on for this app and form.
            List<TreeNode> nodeList = OrgUtils.getAllPermNodes(appId, this.getView().getEntityId(), "rdesd");
            // The login organization is the fallback candidate.
            String currOrgId = String.valueOf(RequestContext.get().getOrgId());
            DynamicObject parentOrg = null;
            // If the parent view has an org value its id replaces the candidate; if reading it
            // fails for any reason, the login organization stays.
            try {
                parentOrg = (DynamicObject) getView().getParentView().getModel().getValue(ORG);
                currOrgId = parentOrg.getString("id");
            } catch (Exception e1) {
            }
            TreeNode defaultOrg = null;
            // The candidate is used only if it is among the permitted nodes.
            for (TreeNode node : nodeList) {
                if(currOrgId.equals(node.getId())) {
                    defaultOrg = node;
                    break;
                }
            }
            // With no permitted nodes the org field is left unset; with no matching node the first
            // root is used, and with no root the value "0" is written.
            if (!nodeList.isEmpty()) {
                if(defaultOrg == null) {
                    List<TreeNode> roots = TreeUtils.findRoot(nodeList);
                    defaultOrg = CollectionUtils.isEmpty(roots) ? null :roots.get(0);
                }
                getModel().setValue(ORG, defaultOrg != null ? defaultOrg.getId() : "0");
            }
            Map<String, Object> custom = new HashMap<>();
            if (defaultOrg != null) {
                String defaultOrgId = defaultOrg.getId();
                custom.put(ORGID, defaultOrgId);
                // Node ids are parsed as longs, so a resolved node id must be numeric.
                QFilter filter = new QFilter("org", "=", Long.parseLong(defaultOrgId));
                // When a bill already exists for the organization this new one is closed and that
                // bill opens in edit mode instead, with orgid passed along.
                DynamicObject plan = QueryServiceHelper.queryOne(RDESD_RULE_SHARING, "id", new QFilter[]{filter});
                if (plan != null) {
                    // 如果已经存在，应退回最小系统，进入已经存在的方案编辑页面
                    this.getView().close();
                    this.showBill(plan.getLong("id"), custom);
                    return;
                }
            }
        } else {
            //新建界面
            //默认组织
            getModel().setValue(ORG, orgid);
        }
    }

    /**
     * 绑定数据前重置方案名称，并设置规则列表的过滤条件
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Loads the first plan's name into the planname header field before the controls bind.
        resetPlanName(0);
        DynamicObjectCollection entity = this.getModel().getEntryEntity(RULEENTITY);
        // Both rule lists get an id filter from the rule rows of the current plan; unlike
        // refreshRuleList no enable filter is added and no reload is forced, since binding loads
        // them.
        setFilter(entity, "fygjlx");
        setFilter(entity, "fyftgz");
    }

    @Override
    public void afterBindData(EventObject e) {
        CardEntry planentity = this.getControl(PLANENTITY);
        // Selecting card 0 and firing selectRowsChanged by hand runs selectRowsChange on open, so
        // the name, tab list and labels match the first plan.
        planentity.selectCard(0);
        planentity.selectRowsChanged(Collections.singletonList(0), null);
        updateAddLableName();
        setVisible();
    }

    /**
     * Example: with zero plan rows the placeholder group flexnodata/planflex shows and the data
     * group hides; with one or more rows it is the reverse.
     */
    private void setVisible() {
        int rowCount = this.getModel().getEntryRowCount(PLANENTITY);
        if (rowCount > 0) {
            this.getView().setVisible(false, FLEXNODATA, PLANFLEX);
            this.getView().setVisible(true, FLEXDATA, PLANENTITY);
        } else {
            this.getView().setVisible(true, FLEXNODATA, PLANFLEX);
            this.getView().setVisible(false, FLEXDATA, PLANENTITY);
        }
    }

    /**
     * 关闭前不检查数据变更
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setCheckDataChange(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (ORG.equals(e.getProperty().getName())) {
            // Marks the model clean, as the view is closed below once the replacement bill has
            // been opened.
            this.getModel().setDataChanged(false);
            Map<String, Object> custom = new HashMap<>();
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            if (org != null) {
                // Same lookup as afterCreateNewData: at most one bill per organization is looked
                // for, and if found it opens in edit mode.
                String orgid = org.getString(ID);
                custom.put(ORGID, orgid);
                QFilter filter = new QFilter("org", "=", Long.parseLong(orgid));
                DynamicObject plan = QueryServiceHelper.queryOne(RDESD_RULE_SHARING, ID, new QFilter[]{filter});
                if (plan != null) {
                    // 如果已经存在，应退回最小系统，进入已经存在的方案编辑页面
                    this.showBill(plan.getLong("id"), custom);
                } else {
                    // No bill yet, so a new one opens; its orgid parameter makes
                    // afterCreateNewData set the organization.
                    this.showBill(null, custom);
                }
                // Closing happens only when an organization is set; clearing the field does
                // nothing.
                this.getView().close();

            }

        } else if (PLANNAME.equals(e.getProperty().getName())) {
            CardEntry planentity = this.getControl(PLANENTITY);
            int[] selectRows = planentity.getSelectRows();
            //刷新操作不应该触发该事件
            if(!TRUE.equals(this.getPageCache().get(REFRESH))){
                if (selectRows != null && selectRows.length > 0) {
                    // Only the first selected plan row receives the new name.
                    this.getModel().setValue(NAME, e.getChangeSet()[0].getNewValue(), selectRows[0]);
                }
            }
            updateAddLableName();
        } else if (ORGID.equals(e.getProperty().getName())) {
            updateAddLableName();
        }
    }

    /**
     * @param pkId 主键
     * @param customParams 传递的参数
     */
    private void showBill(Object pkId, Map<String, Object> customParams) {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setCustomParams(customParams);
        if (pkId != null) {
            billShowParameter.setPkId(pkId);
            billShowParameter.setBillStatus(BillOperationStatus.EDIT);
        } else {
            billShowParameter.setBillStatus(BillOperationStatus.ADDNEW);
        }
        billShowParameter.setFormId(RDESD_RULE_SHARING);
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(billShowParameter);
    }

    /**
     * The list control key is the type plus "list", e.g. "fygjlx" gives "fygjlxlist".
     */
    private void refreshRuleList(String type) {
        // 刷新
        BillList list = getControl(type + "list");
        ListFilterParameter filterParameter = new ListFilterParameter();
        List<Long> ids = new ArrayList<>();
        DynamicObjectCollection entity = this.getModel().getEntryEntity(RULEENTITY);
        if (entity != null) {
            // Collects rule ids of the current plan whose type equals the given type; e.g. rows
            // (fygjlx,11), (fyftgz,22), (fygjlx,33) with type "fygjlx" give [11, 33].
            for (DynamicObject object : entity) {
                if (type.equals(object.getString("type"))) {
                    ids.add(object.getLong(RULEID));
                }
            }
        }
        // An empty id list yields an "in" filter over no ids.
        QFilter idsFilter = new QFilter(ID, "in", ids);
        filterParameter.setFilter(idsFilter);
        // Only enabled rules are shown in addition to the id filter, then the list reloads at
        // once.
        QFilter enableFilter = new QFilter(ENABLE, "=", Boolean.TRUE);
        filterParameter.getQFilters().add(enableFilter);
        list.setFilterParameter(filterParameter);
        list.refreshData();
    }

    /**
     * Builds the same id filter as refreshRuleList, but only stores it on the list for the next
     * data load.
     */
    private void setFilter(DynamicObjectCollection entity, String type) {
        // 设置过滤条件
        BillList list = getControl(type + "list");
        ListFilterParameter filterParameter = new ListFilterParameter();
        List<Long> ids = new ArrayList<>();
        if (entity != null) {
            for (DynamicObject object : entity) {
                if (type.equals(object.getString("type"))) {
                    ids.add(object.getLong(RULEID));
                }
            }
        }
        QFilter idsFilter = new QFilter(ID, "in", ids);
        filterParameter.setFilter(idsFilter);
        list.setFilterParameter(filterParameter);

    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        // The four add-org controls share one action.
        if (source instanceof Vector && "vector_addorg".equals(((Vector) source).getKey())
                || source instanceof Label && "label_addorg".equals(((Label) source).getKey())
                || source instanceof Label && "label_moreorg".equals(((Label) source).getKey())
                || source instanceof Container && "flex_addorg".equals(((Container) source).getKey())
        ) {
            // Picking organizations needs a selected plan to receive them.
            if (checkPlanNotSelected()) {
                return;
            }
            this.showOrgSelect();

        } else if (source instanceof Label && "labelcreate".equals(((Label) source).getKey())) {
            // Clicking the label runs the add-plan button's own click handling.
            Button button = getControl("button_addplan");
            button.click();
        }
    }

    /**
     * Returns true after showing an error when no plan card is selected, so callers stop.
     */
    private boolean checkPlanNotSelected() {
        EntryGrid planentity = getControl(PLANENTITY);
        int[] selectedRows = planentity.getSelectRows();
        if (selectedRows == null || selectedRows.length == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有共享方案被选中，请先添加共享方案。", "SharingEditPlugin_1", "taxc-rdesd", new Object[0]));
            return true;
        }
        return false;
    }

    private void showOrgSelect() {
        ListShowParameter parameter = ShowFormHelper.createShowListForm("bos_org", true, 2);
        parameter.setCaption(ResManager.loadKDString("选择被共享组织", "SharingEditPlugin_2", "taxc-rdesd", new Object[0]));

        // Finds the plan row whose 1-based seq, minus one, matches the selection, and preselects
        // its current organizations so the dialog opens with them ticked.
        Optional<DynamicObject> optional = this.getModel().getEntryEntity(PLANENTITY)
                .stream()
                .filter(s -> isCurrentSelect(s.getInt("seq") - 1))
                .findFirst();
        ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
        if (optional.isPresent()) {
            DynamicObject planentity = optional.get();
            DynamicObjectCollection orgEntity = planentity.getDynamicObjectCollection(ORGENTITY);
            for (DynamicObject entity : orgEntity) {
                ListSelectedRow row = new ListSelectedRow();
                DynamicObject org = entity.getDynamicObject(ORGID);
                row.setName(org.getString(NAME));
                row.setNumber(org.getString(NUMBER));
                row.setPrimaryKeyValue(org.get(ID));
                listSelectedRowCollection.add(row);
            }

        }
        parameter.setListSelectedRowCollection(listSelectedRowCollection);
        // The selection list is built first; a missing tax organization aborts before the dialog
        // opens.
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        if (org == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选中税务组织。", "SharingEditPlugin_3", "taxc-rdesd", new Object[0]));
            return;
        }
        List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
        List<Long> orgList = new ArrayList<>();
        orgList.add(org.getLong(ID));
        //含自身
        List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(OrgUtils.getLocalDefaultViewId(), orgList, true);
        subOrgIds = OrgUtils.mergeOrgIds(subOrgIds, "3");
        // Only enabled organizations within that id set are listed; the choice comes back through
        // closedCallBack under SELECTORG.
        filters.add(new QFilter(ENABLE, "=", "1"));
        filters.add(new QFilter(ID, "in", subOrgIds.toArray()));
        parameter.setCloseCallBack(new CloseCallBack(this, SELECTORG));
        this.getView().showForm(parameter);
    }

    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        List<Integer> newRows = evt.getNewRows();
        if (newRows != null && newRows.size() > 0) {
            // Only the first newly selected row drives the name shown.
            Integer startRowIndex = newRows.get(0);
            resetPlanName(startRowIndex);
            Tab tab = this.getControl(TABAP);
            //刷新对应选项卡上的分录数据
            tab.selectTab(tab.getCurrentTab());
        }
        // Runs even when no new rows are reported.
        updateAddLableName();
    }

    /**
     * Copies the name of the plan at the given index into planname, or clears it when no row
     * exists there.
     */
    private void resetPlanName(Integer startRowIndex) {
        // -1 comes from deleting row 0 in afterDeleteRow; e.g. deleting row 3 shows row 2's name,
        // deleting row 0 shows the row that moved into index 0.
        if (-1 == startRowIndex.intValue()) {
            startRowIndex = 0;
        }
        DynamicObject[] planentities = this.getModel().getEntryEntity(PLANENTITY, startRowIndex, startRowIndex + 1);
        if (planentities != null && planentities.length > 0) {
            this.getModel().setValue(PLANNAME, planentities[0].getString(NAME));
        } else {
            this.getModel().setValue(PLANNAME, "");
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // 新增方案行后选中新增的卡片
        if (e.getEntryProp().getName().equals(PLANENTITY)) {
            CardEntry planentity = this.getControl(PLANENTITY);
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            if (rowDataEntities != null && rowDataEntities.length > 0) {
                int rowIndex = rowDataEntities[0].getRowIndex();
                planentity.selectCard(rowIndex);
                planentity.selectRowsChanged(Collections.singletonList(rowIndex), null);
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        if (e.getEntryProp().getName().equals(PLANENTITY)) {
            // Uses the first deleted index and shows the name of the row before it.
            resetPlanName(e.getRowIndexs()[0] - 1);
            //刷新规则列表
            this.refreshRuleList("fygjlx");
            this.refreshRuleList("fyftgz");

            //更新添加组织标签
            updateAddLableName();
        }
    }

    /**
     * No organizations on the current plan shows label_addorg; one or more shows label_moreorg.
     */
    private void updateAddLableName() {
        DynamicObjectCollection orgEntity = this.getModel().getEntryEntity(ORGENTITY);
        if (null == orgEntity || orgEntity.isEmpty()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"label_moreorg"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"label_addorg"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"label_moreorg"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"label_addorg"});
        }
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        EntryGrid planentity = this.getControl(PLANENTITY);
        int[] rows = planentity.getSelectRows();
        // With no plan selected no list is reloaded.
        if (rows == null || rows.length == 0) {
            return;
        }
        // Only the two rule tabs reload their list; other tabs do nothing.
        if (tabKey.equals(FYGJLXTAB)) {
            //费用归集规则
            this.refreshRuleList("fygjlx");
        } else if (tabKey.equals("fyftgztab")) {
            //费用分摊规则
            this.refreshRuleList("fyftgz");
        }
    }

    /**
     * 关闭事件回调监听
     * "rdesd_select_rule"
     *
     * @param evt
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        if (SELECTORG.equals(evt.getActionId())) {
            ListSelectedRowCollection orgs = (ListSelectedRowCollection) evt.getReturnData();
            if (CollectionUtils.isNotEmpty(orgs)) {
                EntryGrid planentity = this.getControl(PLANENTITY);
                int[] selectRows = planentity.getSelectRows();
                // The first selected plan receives the organizations.
                int planIndex = selectRows[0];
                // Making it the current row makes the sub-entry delete and create below act on
                // that plan's organizations.
                this.getModel().setEntryCurrentRowIndex(PLANENTITY, planIndex);
                // Old rows are removed first, so the result matches the dialog exactly, including
                // organizations that were unticked; an empty return keeps the existing rows.
                this.getModel().deleteEntryData(ORGENTITY);
                // New rows start at index 0 after the delete; e.g. three returned organizations
                // fill rows 0, 1 and 2 in return order.
                int[] rows = this.getModel().batchCreateNewEntryRow(ORGENTITY, orgs.size());
                for (int row = 0; row < rows.length; row++) {
                    ListSelectedRow selectedRow = orgs.get(row);
                    this.getModel().setValue(ORGID, selectedRow.getPrimaryKeyValue(), row, planIndex);
                }
            }
        } else if (RDESD_SELECT_RULE.equals(evt.getActionId())) {
            // Returned map from rule type to the array of chosen rule ids.
            Map<String, Object[]> idmap = (Map<String, Object[]>) evt.getReturnData();
            if (idmap != null) {
                EntryGrid planentity = this.getControl(PLANENTITY);
                int[] rows = planentity.getSelectRows();
                // Without a selected plan the result is dropped.
                if (rows == null || rows.length <= 0) {
                    return;
                }
                int planindex = rows[0];
                // Rules of the current plan row are cleared and rebuilt from the map.
                this.getModel().deleteEntryData(RULEENTITY);
                //批量插入分录行记录
                int count = 0;
                for (Map.Entry<String, Object[]> entry : idmap.entrySet()) {
                    Object[] objects = entry.getValue();
                    count += objects.length;
                }
                this.getModel().batchCreateNewEntryRow(RULEENTITY, count);
                //插入规则，设置值
                int index = 0;
                // Fills rows 0..count-1 in map iteration order, writing the key as type and each
                // id as ruleid.
                for (Map.Entry<String, Object[]> entry : idmap.entrySet()) {
                    String type = entry.getKey();
                    Object[] value = entry.getValue();
                    if (value.length > 0) {
                        for (int i = 0; i < value.length; i++) {
                            this.getModel().setValue("type", type, index, planindex);
                            this.getModel().setValue(RULEID, value[i], index, planindex);
                            index++;
                        }
                    }
                }
                // Both lists are refreshed since either type may have changed.
                this.refreshRuleList("fygjlx");
                this.refreshRuleList("fyftgz");
            }
        }
    }

    /**
     * 保存优化：
     * 方案数据匹配
     * 场景：
     * 方案页面为空；
     * 方案下被共享对象为空；
     * 方案下共享规则为空；
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Save is cancelled on the first failing check: no plans, then for each plan in order a
        // repeated name, no organizations, or no rules.
        if (args.getSource() instanceof Save) {
            int planCount = this.getModel().getEntryRowCount(PLANENTITY);
            if (planCount == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前数据为空。", "SharingEditPlugin_4", "taxc-rdesd", new Object[0]));
                args.setCancel(true);
                return;
            }
            DynamicObjectCollection planentity = this.getModel().getEntryEntity(PLANENTITY);
            Set<String> planNames = new HashSet<>(planentity.size());
            for (int row = 0; row < planentity.size(); row++) {
                // Setting the current row makes the ORGENTITY and RULEENTITY counts below belong
                // to this plan.
                this.getModel().setEntryCurrentRowIndex(PLANENTITY, row);
                int orgCount = this.getModel().getEntryRowCount(ORGENTITY);
                String planName = planentity.get(row).getString(NAME);
                // Names are checked in row order; e.g. plans A, B, A fail at the third row naming
                // A.
                if (planNames.contains(planName)) {
                    String errMsg = String.format(ResManager.loadKDString("方案名称（%s）重复，请设置不同的方案名称。", "SharingEditPlugin_5", "taxc-rdesd", new Object[0]), planName);
                    this.getView().showErrorNotification(errMsg);
                    args.setCancel(true);
                    return;
                }
                planNames.add(planName);
                if (orgCount == 0) {
                    String errMsg = String.format(ResManager.loadKDString("方案（%s）配置有误，被共享组织为空，请至少选择一个被共享组织。", "SharingEditPlugin_6", "taxc-rdesd", new Object[0]), planName);
                    this.getView().showErrorNotification(errMsg);
                    args.setCancel(true);
                    return;
                }

                DynamicObjectCollection ruleentity = this.getModel().getEntryEntity(RULEENTITY);
                if (ruleentity.size() == 0) {
                    String errMsg = String.format(ResManager.loadKDString("方案（%s）配置有误，共享规则为空，请至少选择一条共享规则。", "SharingEditPlugin_7", "taxc-rdesd", new Object[0]), planName);
                    this.getView().showErrorNotification(errMsg);
                    args.setCancel(true);
                    return;
                }
            }
            return;
        } else if (args.getSource() instanceof Refresh) {
            // Set before the refresh runs and cleared in afterDoOperation under the refresh
            // operation key.
            this.getPageCache().put(REFRESH, TRUE);
        } else if (args.getSource() instanceof DeleteEntry) {
            DeleteEntry deleteEntry = (DeleteEntry) args.getSource();
            //删除被共享组织前先弹出确认
            if (DELETEORG.equals(deleteEntry.getOperateKey())) {
                // The delete is cancelled here and done in confirmCallBack only after the user
                // answers Yes.
                args.setCancel(true);
                EntryGrid orgGrid = getControl("orgentity");
                orgGrid.getSelectRows();
                // The message names the organization in the first selected row and the plan shown
                // in planname.
                String orgName = this.getModel().getEntryRowEntity("orgentity",orgGrid.getSelectRows()[0]).getString("orgid.name");
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("orgDeleteConform", this);
                Map<Integer, String> btnNameMaps = new HashMap<>();
                // Button labels are mapped to the Cancel and Yes results that confirmCallBack
                // checks.
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "SharingEditPlugin_8", "taxc-tccit", new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "SharingEditPlugin_９", "taxc-tccit", new Object[0]));

                String msg = String.format(ResManager.loadKDString("是否将“%1$s”从“%2$s”规则中剔除？", "SharingEditPlugin_10",
                        "taxc-tccit", new Object[0]), orgName, this.getModel().getValue(PLANNAME));
                this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            }
        }
    }

    /**
     * True when every selected plan index equals row; used to find the selected plan's data row.
     */
    private boolean isCurrentSelect(int row) {
        EntryGrid planentity = this.getControl(PLANENTITY);
        int[] rows = planentity.getSelectRows();
        return Arrays.stream(rows).allMatch(s -> s == row);
    }

    /**
     * 操作执行后的处理
     *
     * @param args 操作参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // editrule needs a tax organization and a selected plan before the rule picker opens.
        if (args.getOperateKey().equals(EDITRULE)) {
            if (this.getView().getModel().getValue(ORG) == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选中税务组织。", "SharingRuleSelectPlugin_0", "taxc-rdesd-fromplugin", new Object[0]));
                return;
            }

            if (checkPlanNotSelected()) {
                return;
            }
            Map<String, Object> custom = new HashMap<>();
            // The picker receives the organization, the current plan's rule rows and the active
            // tab; its result returns through closedCallBack.
            custom.put(ORG, this.getModel().getValue(ORG));
            custom.put(RULEENTITY, this.getModel().getEntryEntity(RULEENTITY));
            Tab tabap = this.getControl("tabap");
            custom.put(CURRENT_TAB, tabap.getCurrentTab());
            PageShowCommon.showForm(ShowType.Modal, RDESD_SELECT_RULE, this.getView(), custom, this);

        }else if(args.getOperateKey().equals(REFRESH)){
            // Clears the flag set in beforeDoOperation so later planname edits are copied again.
            if(TRUE.equals(this.getPageCache().get(REFRESH))){
                this.getPageCache().put(REFRESH,FALSE);
            }
        } else if (args.getSource() instanceof DeleteEntry) {
            DeleteEntry deleteEntry = (DeleteEntry) args.getSource();
            // After a plan is deleted the whole bill is saved through SaveServiceHelper, which
            // does not run this form's Save operation or its checks in beforeDoOperation.
            if (DELETEPLAN.equals(deleteEntry.getOperateKey())) {
                DynamicObject dynamicObject = this.getModel().getDataEntity(true);
                //删除方案后直接保存
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            }
        }
        // Runs after every operation so the placeholder and data groups follow the plan count,
        // e.g. after the last plan is deleted.
        setVisible();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Yes deletes every selected organization row, not only the one named in the message;
        // Cancel or any other result leaves the rows.
        if (StringUtils.equals("orgDeleteConform", callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                EntryGrid orgGrid = getControl("orgentity");
                this.getModel().deleteEntryRows("orgentity", orgGrid.getSelectRows());
                updateAddLableName();
            } else if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                return;
            }
        }
    }
}
