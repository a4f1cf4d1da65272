/*
 * Builds a navigation tree with a summary node "1" and two detail nodes "3" and "4". Node "3" and
 * node "4" sit under a disabled group node "2". The plugin embeds the matching form in the
 * "flexpanelap" container: the summary sheet "rdesd_hzb_declare" or the detail list "rdesd_mxb".
 * This view's page cache remembers the selected node. The parent view's page cache supplies
 * OperationStatus, orgid, focuspage and declarepageid, and it holds the stashed summary edits
 * under "QTSX_DeclareUpdateMap". Edits are stashed when leaving the summary in edit status and are
 * handed back to the summary request when it is reopened.
 */
package kd.taxc.rdesd.formplugin.fzzedit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.rdesd.common.constant.FzzConst;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

public class FzzDeclarePlugin extends AbstractBillPlugIn implements TreeNodeClickListener {
    private static final Log logger = LogFactory.getLog(FzzDeclarePlugin.class);
    /**
     * Page-cache key holding the id of the node whose form is shown, used to ignore repeat clicks
     * and to restore the same form when new data is created.
     */
    private static final String SELECTEDNODE = "selectedNode";

    @Override
    public void registerListener(EventObject e) {
        // Without this registration treeNodeClick is never called for the "projecttree" control.
        TreeView tree = this.getView().getControl("projecttree");
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String newNodeId = (String) evt.getNodeId();
        // Null before any node has been recorded; equalsIgnoreCase(null) is false, so the first
        // click always proceeds.
        String oldNodeId = getPageCache().get(SELECTEDNODE);
        // Operation status lives in the parent view's cache, not in this view's, so both plugins
        // see the same value.
        IPageCache rootCache = this.getView().getParentView().getService(IPageCache.class);
        String operationStatus = rootCache.get("OperationStatus");
        // A click on the node already shown returns here, so the embedded form is not reloaded and
        // no edits are stashed twice.
        if (newNodeId.equalsIgnoreCase(oldNodeId)) {
            return;
        }
        getPageCache().put(SELECTEDNODE, newNodeId);
        // Only ids "1", "3" and "4" open a form; any other id is still recorded as selected but
        // shows nothing.
        if ("1".equalsIgnoreCase(newNodeId)) {
            showHzb(operationStatus);
        } else if ("3".equalsIgnoreCase(newNodeId) || "4".equalsIgnoreCase(newNodeId)) {
            //从汇总表切到明细表时暂存汇总表的修改数据
            if ("1".equalsIgnoreCase(oldNodeId) && OperationStatus.EDIT.name().equalsIgnoreCase(operationStatus)) {
                Map<String, String> declareUpdateMap = getDeclareUpdateMap(rootCache);
                rootCache.put("QTSX_DeclareUpdateMap", SerializationUtils.toJsonString(declareUpdateMap));
                // saveChanges commits the parent cache so getHzbParamByEdit can read the map when
                // the summary is shown again.
                rootCache.saveChanges();
            }
            this.showMxb(newNodeId);
        }
    }

    /**
     * Returns cell values keyed "rdesd_fzz_hz_info#1#qtsx" + field + "xj". For a field f, the key
     * is "rdesd_fzz_hz_info#1#qtsxfxj". In VIEW status the values come from the stored summary
     * header. In other statuses that map is discarded: the result starts from the previous stash,
     * and only when focuspage is "5" is it overlaid with the child declare page's values.
     */
    private Map<String, String> getDeclareUpdateMap(IPageCache rootCache) {
        String declareUpdateMapStr = rootCache.get("QTSX_DeclareUpdateMap");
        String focusPage = rootCache.get("focuspage");
        String skssqq = (String) getView().getFormShowParameter().getCustomParam("skssqq");
        String skssqz = (String) getView().getFormShowParameter().getCustomParam("skssqz");
        String orgId = rootCache.get("orgid");
        String operationStatus = rootCache.get("OperationStatus");
        Map<String, String> result = new HashMap<>(8);
        // The last argument selects edit mode; only the header (left side of the pair) is used
        // here.
        ImmutablePair<DynamicObject, List<DynamicObject>> hzTable = FzzEditUtils.queryHzTable(orgId, skssqq, skssqz, OperationStatus.EDIT.name().equalsIgnoreCase(operationStatus));
        DynamicObject hzInfo = hzTable.getLeft();
        if (hzInfo != null) {
            for (String filed : FzzConst.QTSX_FILEDS) {
                String key = "rdesd_fzz_hz_info#1#qtsx" + filed + "xj";
                BigDecimal qtsx = hzInfo.getBigDecimal("qtsx" + filed + "xj");
                result.put(key, qtsx.toString());
            }
        }
        //查看不覆盖
        if (OperationStatus.VIEW.name().equalsIgnoreCase(operationStatus)) {
            return result;
        }
        // The stash replaces the header values rather than merging with them; an empty stash
        // yields an empty map.
        result = StringUtils.isEmpty(declareUpdateMapStr) ? new HashMap<>(8) : SerializationUtils.fromJsonString(declareUpdateMapStr, Map.class);
        // Any focuspage other than "5" keeps the stash unchanged, because the child sheet is not
        // read.
        if (!"5".equalsIgnoreCase(focusPage)) {
            return result;
        }
        String pageid = rootCache.get("declarepageid");
        if (StringUtils.isNotEmpty(pageid)) {
            IFormView childView = getView().getView(pageid);
            // If the child view cannot be found, this view's own cache is read instead.
            IPageCache pageCache = childView == null ? getPageCache() : childView.getPageCache();
            // A non-empty "updata_cellid" means the user edited cells, so the saved-cells snapshot
            // is used; otherwise the full data of the cached declare response is used.
            Map<String, String> cache = TreeUtils.getCache(pageCache, "updata_cellid", Map.class) == null ? new HashMap<>(8) : TreeUtils.getCache(pageCache, "updata_cellid", Map.class);
            Map<String, String> allData;
            //已修改
            if (MapUtils.isNotEmpty(cache)) {
                allData = TreeUtils.getCache(pageCache, "updata_cellid_save", Map.class) == null ? new HashMap<>(8) : TreeUtils.getCache(pageCache, "updata_cellid_save", Map.class);
            } else {
                //计算情况，所有数据实时修改, 直接取申报表数据
                DeclareResponseModel responseModel = TreeUtils.getCache(pageCache, "declareData", DeclareResponseModel.class);
                if (responseModel == null) {
                    // With no edits and no cached response, the stash is returned as it is.
                    return result;
                }
                allData = responseModel.getData();
            }
            if (MapUtils.isNotEmpty(allData)) {
                // This loop iterates ALL_ENTITY_FILEDS, not the QTSX_FILEDS used above. Only keys
                // present with a non-null value overwrite the stash; other stashed entries are
                // kept.
                for (String field : FzzConst.ALL_ENTITY_FILEDS) {
                    String key = "rdesd_fzz_hz_info#1#qtsx" + field + "xj";
                    if (allData.get(key) != null && allData.containsKey(key)) {
                        result.put(key, allData.get(key));
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IPageCache rootCache = this.getView().getParentView().getService(IPageCache.class);
        String operationStatus = rootCache.get("OperationStatus");
        // The tree is rebuilt every time new data is created, before a form is shown into it.
        initFzzTree();
        String nodeId = getPageCache().get(SELECTEDNODE);
        // An empty or "1" selection defaults to the summary, and "1" is stored so a following
        // click on the summary node is ignored.
        if (StringUtils.isEmpty(nodeId) || "1".equalsIgnoreCase(nodeId)) {
            getPageCache().put("selectedNode", "1");
            showHzb(operationStatus);
        } else {
            showMxb(nodeId);
        }
    }


    /**
     * Every node hangs under root id "0" except "3" and "4", which are leaves under "2". Node "2"
     * is disabled, so it only groups them and cannot be clicked open. TreeUtils.build receives the
     * page cache along with the nodes.
     */
    private void initFzzTree() {
        List<TreeNode> nodeList = new ArrayList<>();
        TreeNode hzb = new TreeNode();
        hzb.setParentid("0");
        hzb.setId("1");
        hzb.setText(ResManager.loadKDString("辅助账汇总表", "FzzDeclarePlugin_0", "taxc-rdesd-formplugin"));
        hzb.setLeaf(true);
        nodeList.add(hzb);

        TreeNode mxz = new TreeNode();
        mxz.setParentid("0");
        mxz.setId("2");
        mxz.setText(ResManager.loadKDString("辅助账明细表", "FzzDeclarePlugin_1", "taxc-rdesd-formplugin"));
        mxz.setDisabled(true);
        mxz.setLeaf(false);
        nodeList.add(mxz);

        TreeNode mxzfyh = new TreeNode();
        mxzfyh.setParentid("2");
        mxzfyh.setId("3");
        mxzfyh.setText(ResManager.loadKDString("费用化", "FzzDeclarePlugin_2", "taxc-rdesd-formplugin"));
        mxzfyh.setLeaf(true);
        nodeList.add(mxzfyh);

        TreeNode mxzzbh = new TreeNode();
        mxzzbh.setParentid("2");
        mxzzbh.setId("4");
        mxzzbh.setText(ResManager.loadKDString("资本化", "FzzDeclarePlugin_3", "taxc-rdesd-formplugin"));
        mxzzbh.setLeaf(true);
        nodeList.add(mxzzbh);
        TreeView treeView = this.getView().getControl("projecttree");
        TreeUtils.build(treeView, nodeList, getPageCache(), true);
    }


    /**
     * Forwards orgid, the period bounds and the parent's OperationStatus to "rdesd_mxb". The type
     * is "cost" for node "3" and "capital" for node "4"; any other id leaves type unset. The form
     * opens in the same container, replacing the form shown there.
     */
    public void showMxb(String nodeId) {
        Map<String, Object> customParams = new HashMap<>(8);
        Map<String, Object> showParameter = this.getView().getFormShowParameter().getCustomParams();
        String orgid = (String) showParameter.get("orgid");
        String skssqq = (String) showParameter.get("skssqq");
        String skssqz = (String) showParameter.get("skssqz");
        customParams.put("orgid", orgid);
        customParams.put("skssqq", skssqq);
        customParams.put("skssqz", skssqz);

        IPageCache parCache = this.getView().getParentView().getService(IPageCache.class);
        String operationStatus = parCache.get("OperationStatus");
        customParams.put("OperationStatus", operationStatus);
        FormShowParameter param = new FormShowParameter();
        param.setFormId("rdesd_mxb");
        if ("3".equalsIgnoreCase(nodeId)) {
            customParams.put("type", "cost");
        } else if ("4".equalsIgnoreCase(nodeId)) {
            customParams.put("type", "capital");
        }
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey("flexpanelap");
        this.getView().showForm(param);
    }

    /**
     * The period strings must parse as yyyy-MM-dd and orgid must be numeric, or the filter cannot
     * be built. In VIEW status a missing summary header shows an error and opens nothing.
     * Otherwise the edit parameters are built whether or not a header exists.
     */
    public void showHzb(String operationStatus) {
        Map<String, Object> showParameter = this.getView().getFormShowParameter().getCustomParams();
        IPageCache rootCache = this.getView().getParentView().getService(IPageCache.class);
        String orgid = (String) showParameter.get("orgid");
        String skssqq = (String) showParameter.get("skssqq");
        String skssqz = (String) showParameter.get("skssqz");
        Date startDate = DateUtils.stringToDate(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate(skssqz, "yyyy-MM-dd");
        FormShowParameter param = new FormShowParameter();
        param.setFormId("rdesd_hzb_declare");
        QFilter filter = new QFilter("org", "=", Long.parseLong(orgid)).and(new QFilter("skssqq", "=", startDate)).and(new QFilter("skssqz", "=", endDate));
        Map<String, String> allCache = rootCache.getAll();
        // Logs the whole parent cache as JSON each time the summary is shown.
        logger.info("展示汇总表时的全量缓存 {}", SerializationUtils.toJsonString(allCache));
        // Only the header's sbbid is used, and only in VIEW status, as the id of the stored sheet
        // to open.
        DynamicObject hzInfo = QueryServiceHelper.queryOne("rdesd_fzz_hz_info", "id,sbbid", new QFilter[]{filter});
        Map<String, Object> customMap;
        if (OperationStatus.VIEW.name().equalsIgnoreCase(operationStatus)) {
            if (hzInfo == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("申报表不存在", "FzzDeclarePlugin_4", "taxc-tccit-formplugin"));
                return;
            }
            customMap = getHzbParamByView(orgid, skssqq, skssqz, hzInfo.getString("sbbid"));
        } else {
            customMap = getHzbParamByEdit(orgid, skssqq, skssqz, rootCache);
        }
        // Set after both branches, overriding nothing in the request itself; the edit request
        // separately carries "needremark" = "true" in its business map.
        customMap.put("needremark", "false");
        param.setCustomParams(customMap);
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey("flexpanelap");
        this.getView().showForm(param);
    }


    /**
     * Builds a read-only request for template "HZB001" with the stored sheet id, operation "view"
     * and refresh false. The template id is the first "bdtaxr_template_main" row whose number
     * matches, so at least one such row must exist.
     */
    public Map<String, Object> getHzbParamByView(String orgid, String skssqq, String skssqz, String sbbid) {
        //设置模板号
        String type = "HZB001";
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("templateType", type);
        customParams.put("refresh", false);

        DeclareRequestModel requestModel = new DeclareRequestModel();
        requestModel.setId(Long.parseLong(sbbid));
        requestModel.setOrgId(Long.parseLong(orgid));
        requestModel.setTemplateType(type);
        requestModel.setSkssqq(skssqq);
        requestModel.setSkssqz(skssqz);
        requestModel.setOperation("view");
        requestModel.setRefresh(false);
        requestModel.setSheetName(ResManager.loadKDString("研发支出辅助账汇总表", "FzzDeclarePlugin_5", "taxc-tcvvt-formplugin"));

        //模板定位
        QFilter qFilter1 = new QFilter("number", "=", type);
        DynamicObjectCollection collection = QueryServiceHelper.query("bdtaxr_template_main", "id,type,number", new QFilter[]{qFilter1});
        requestModel.setTemplateId(collection.get(0).getLong("id"));
        customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
        return customParams;
    }

    /**
     * Unlike the view request, this one has no id, uses operation "edit" and refresh true. Its
     * business map carries the stashed update map, which may be null when nothing was stashed, so
     * the reopened summary can reapply earlier edits.
     */
    public Map<String, Object> getHzbParamByEdit(String orgid, String skssqq, String skssqz, IPageCache rootCache) {
        //设置模板号
        String type = "HZB001";
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("templateType", type);
        customParams.put("refresh", true);

        DeclareRequestModel requestModel = new DeclareRequestModel();
        requestModel.setId(null);
        requestModel.setOrgId(Long.parseLong(orgid));
        requestModel.setTemplateType(type);
        requestModel.setSkssqq(skssqq);
        requestModel.setSkssqz(skssqz);
        requestModel.setOperation("edit");
        requestModel.setRefresh(true);
        requestModel.setSheetName(ResManager.loadKDString("研发支出辅助账汇总表", "FzzDeclarePlugin_5", "taxc-tcvvt-formplugin"));

        //模板定位
        QFilter qFilter1 = new QFilter("number", "=", type);
        DynamicObjectCollection collection = QueryServiceHelper.query("bdtaxr_template_main", "id,type,number", new QFilter[]{qFilter1});
        requestModel.setTemplateId(collection.get(0).getLong("id"));


        requestModel.getBusinessMap().put("needremark", "true");
        String declareUpdateMapStr = rootCache.get("QTSX_DeclareUpdateMap");
        requestModel.getBusinessMap().put("QTSX_DeclareUpdateMap", declareUpdateMapStr);


        customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
        return customParams;
    }


}
