/*
 * Drives the second step of editing the ledger, expense gathering. It shows cost-type records as a
 * tree on the left and expense detail rows in a grid on the right, for the organization and
 * declaration period passed in custom parameters. afterCreateNewData builds the tree and fills the
 * grid. A tree click reloads the grid, limited to the leaf cost types under the clicked node. In
 * edit mode, changing a row's base project saves it to the temporary detail table and tracks
 * original and edited values in the parent view's page cache, which flags whether step two
 * changed. It then reruns cost apportionment and the temporary ledger calculation, while the base
 * project picker is filtered to the current tax organization.
 */
package kd.taxc.rdesd.formplugin.fzzedit;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.rdesd.business.apportion.CostApportionBusiness;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description: 分总账编辑步骤二费用归集
 */
public class ExpenseGatherPlugin extends AbstractBillPlugIn implements TreeNodeClickListener, BeforeF7SelectListener {

    /**
     * Used only in propertyChanged, to log the parent page cache after each base project edit.
     */
    private static final Log logger = LogFactory.getLog(ExpenseGatherPlugin.class);
    private static final String BASE_PROJECT = "baseproject";
    private static final String EDIT = "EDIT";
    private static final String IS_LEAF = "isleaf";
    /**
     * Field names copied one-to-one from each loaded record into the grid column of the same name.
     * Every name must appear both in the load selector of showRightTable and in entryentity.
     */
    private final List<String> fileds = Arrays.asList(
            "org", "taxorg", "cost", "paytype",
            "voucherdate", "gjyslx", "gjysz", "baseproject",
            "vouchercode", "voucherrow", "vouchertype", "voucherremark",
            "debitlocalcurrency", "creditlocalcurrency", "balance", "table");

    /**
     * Both handlers in this class depend on these registrations: treeNodeClick on the expensetree
     * control and beforeF7Select on the base project field.
     */
    @Override
    public void registerListener(EventObject e) {
        TreeView tree = this.getView().getControl("expensetree");
        tree.addTreeNodeClickListener(this);
        BasedataEdit baseProjectEdit = this.getControl(BASE_PROJECT);
        baseProjectEdit.addBeforeF7SelectListener(this);

    }

    /**
     * orgid must be a numeric string. Long.parseLong throws NumberFormatException on null or
     * non-numeric input, so the picker would fail to open.
     */
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        if (BASE_PROJECT.equals(key)) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String orgId = (String) customParams.get("orgid");
            //过滤当前归集任务组织中存在的预提项目信息
            QFilter qFilter = new QFilter("taxorg", QCP.equals, Long.parseLong(orgId));
            evt.addCustomQFilter(qFilter);
        }
    }

    public void afterCreateNewData(EventObject e) {
        IPageCache rootPageCache = this.getView().getParentView().getPageCache();
        //后续对分总账分录行编辑需要用
        String pageId = this.getView().getPageId();
        // The parent view's cache is shared by the steps, so this page id is what lets later edits
        // of ledger rows reach this view.
        rootPageCache.put("step2_pageId", pageId);
        //获取参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgId = (String) customParams.get("orgid");
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        // These parsed dates feed only the duplicate check; showRightTable parses the same strings
        // itself.
        Date startDate = DateUtils.stringToDate(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate(skssqz, "yyyy-MM-dd");
        String operationStatus = (String) customParams.get("OperationStatus");
        boolean isTp = EDIT.equalsIgnoreCase(operationStatus);
        //构造左侧树型
        this.buildLeftTree();
        //构造右侧表格
        this.showRightTable(orgId, skssqq, skssqz, null, isTp);
        //判断此次归集是重复申报还是初始申报
        FzzEditUtils.checkStepTwoDuplicateAndShowMsg(orgId, startDate, endDate, this.getView());
    }

    public void propertyChanged(PropertyChangedArgs e) {
        IPageCache rootPageCache = this.getView().getParentView().getPageCache();
        //获取参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgId = (String) customParams.get("orgid");
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        String operationStatus = (String) customParams.get("OperationStatus");
        //key(组织+申报期起+截止+是否更新),value(Y,N)
        String key = orgId + "#" + skssqq + "#" + skssqz + "#" + "is_update_step2";
        Map<String, String> isUpdateStepTwoMap = StringUtils.isEmpty(rootPageCache.get("is_update_step2"))
                ? new HashMap(8) : SerializationUtils.fromJsonString(rootPageCache.get("is_update_step2"), Map.class);
        // Only base project edits in edit mode act; other property changes just read the cache and
        // return.
        if (BASE_PROJECT.equals(e.getProperty().getName()) && EDIT.equalsIgnoreCase(operationStatus)) {
            //预提项目字段key值
            ChangeData changeData = e.getChangeSet()[0];
            // tempid holds the id of the temporary table record, written into the row by
            // showRightTable. An empty tempid makes Long.valueOf throw.
            String tempId = changeData.getDataEntity().getString("tempid");
            //修改费总账明细临时表对应行的预提项目
            DynamicObject wftTp = BusinessDataServiceHelper.loadSingle(Long.valueOf(tempId), "rdesd_fzzmx_wft_tp");
            Map<String, String> editDataMap = StringUtils.isEmpty(rootPageCache.get("updateMapCacheKey")) ? new HashMap(8)
                    : SerializationUtils.fromJsonString(rootPageCache.get("updateMapCacheKey"),Map.class);
            Map<String, String> initDataMap = StringUtils.isEmpty(rootPageCache.get("initMapCacheKey")) ? new HashMap(8) : SerializationUtils.fromJsonString(rootPageCache.get("initMapCacheKey"), Map.class);
            DynamicObject newValue = (DynamicObject) changeData.getNewValue();
            DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
            // The original value is recorded only on a row's first edit, so later edits never
            // overwrite it. Example: row 7 starts with A, the user picks B, then A again; init
            // stays {7:A}, edit ends {7:A}, and the flag becomes N.
            if (!initDataMap.containsKey(tempId)) {
                String oldValueId = oldValue == null ? null : oldValue.getString("id");
                initDataMap.put(tempId, oldValueId);
            }
            String newValueId = newValue == null ? null : newValue.getString("id");
            editDataMap.put(tempId, newValueId);
            // Compares every edited row with its recorded original.
            boolean isUpdate = checkIsUpdate(initDataMap, editDataMap);
            //是否更新
            String updateFlag = isUpdate ? "Y" : "N";
            isUpdateStepTwoMap.put(key, updateFlag);
            rootPageCache.put("updateMapCacheKey", SerializationUtils.toJsonString(editDataMap));
            rootPageCache.put("initMapCacheKey", SerializationUtils.toJsonString(initDataMap));
            rootPageCache.put("is_update_step2", SerializationUtils.toJsonString(isUpdateStepTwoMap));
            // Commits the three cache writes above to the parent view's cache.
            rootPageCache.saveChanges();
            Map<String, String> allCache = this.getView().getParentView().getPageCache().getAll();
            logger.info("缓存页面为 {}，{} id凭证系统编码值被修改为 {},所有缓存数据为{}", this.getView().getParentView().getEntityId(), tempId, newValueId, SerializationUtils.toJsonString(allCache));

            //选择了预提前都是其他类型待定，选择了预提后为预提
            String allocateStatus = getAllocateStatus(wftTp.getString("withinallocate"), newValue);
            wftTp.set(BASE_PROJECT, newValue);
            // Clearing the base project also clears the linked project info and declaration item,
            // so they cannot keep pointing at the old project.
            if (newValue == null) {
                wftTp.set("yfxmxx", null);
                wftTp.set("sbxm", null);
            }else {
                // Looks up the project info tied to this base project for the organization and
                // period; a null result leaves both fields null.
                DynamicObject yfxm = FzzEditUtils.queryYfxmByBaseProjectId(orgId, skssqq, skssqz, Long.parseLong(newValue.getString("id")));
                wftTp.set("yfxmxx", yfxm);
                wftTp.set("sbxm", yfxm == null ? null : yfxm.get("sbxmxx"));
            }
            // The temporary row is saved before the apportionment update and the ledger
            // recalculation run.
            SaveServiceHelper.save(new DynamicObject[]{wftTp});
            //预提和待定
            Date startDate = DateUtils.stringToDate(skssqq, "yyyy-MM-dd");
            Date endDate = DateUtils.stringToDate(skssqz, "yyyy-MM-dd");
            //待定-写其他字段
            CostApportionBusiness costApportionBusiness = new CostApportionBusiness();
            costApportionBusiness.updateCostApportion(Long.valueOf(orgId), startDate, endDate, wftTp);
            //取出缓存中的申报更新数据，重新计算并保存临时分总账
            String declareUpdateMapStr = rootPageCache.get("QTSX_DeclareUpdateMap");
            // Declaration updates held by another step in the shared cache; an empty map is used
            // when none are stored.
            Map<String, String> declareUpdateMap = StringUtils.isEmpty(declareUpdateMapStr) ? new HashMap(8) : SerializationUtils.fromJsonString(declareUpdateMapStr, Map.class);

            FzzEditUtils.calAndSaveTpFzz(orgId, skssqq, skssqz, declareUpdateMap);
            //前端更新是否可分摊
            this.getModel().setValue("allocatestatus", allocateStatus);
        }
    }

    /**
     * Returns true at the first edited row whose value differs from its original under
     * Objects.equals, where null equals null. Rows present only in the original map are ignored,
     * and an empty edit map gives false.
     */
    private boolean checkIsUpdate(Map<String, String> initDataMap, Map<String, String> editDataMap) {
        for (Map.Entry<String, String> entry : editDataMap.entrySet()) {
            String initValue = initDataMap.get(entry.getKey());
            if (!Objects.equals(initValue, entry.getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any base project gives "0". With none, a withinallocate of "0" gives "2", and anything else,
     * including null, gives "1".
     */
    private String getAllocateStatus(String withinAllocate, Object baseProject) {
        if (baseProject != null) {
            return BigInteger.ZERO.toString();
        }
        if (StringUtils.equals(BigInteger.ZERO.toString(), withinAllocate)) {
            return "2";
        }
        return BigInteger.ONE.toString();
    }


    /**
     * 构建左树型
     */
    private void buildLeftTree() {
        //查询费用列表
        QFilter filter = new QFilter("status", "=", "C").and(new QFilter("enable", "=", "1"));
        // Only cost types with status C and enable 1 become tree nodes.
        DynamicObject[] nodes = BusinessDataServiceHelper.load("rdesd_cost_type", "id,number,name,isleaf,parent", new QFilter[]{filter});
        //获取树型控件
        TreeView treeView = this.getView().getControl("expensetree");
        //创建一个层级关系的树型
        IPageCache pageCache = this.getPageCache();
        List<TreeNode> nodeList = new ArrayList(8);
        for (DynamicObject obj : nodes) {
            TreeNode node = new TreeNode();
            String id = obj.getString("id");
            String name = obj.getString("name");
            // Cost types with no parent get parent id "0", which hangs them under the synthetic
            // root built below.
            String parentid = obj.getDynamicObject("parent") == null ? "0" : obj.getDynamicObject("parent").getString("id");
            //设置父节点
            node.setParentid(parentid);
            node.setId(id);
            node.setText(name);
            //存入树节点数据
            Map<String, String> data = new HashMap(8);
            data.put("number", obj.getString("number"));
            data.put("id", obj.getString("id"));
            node.setData(data);
            nodeList.add(node);
        }
        // Synthetic root whose id "0" matches the parent id given to top-level cost types.
        TreeNode rootNode = new TreeNode();
        rootNode.setId("0");
        rootNode.setIsOpened(true);
        rootNode.setText(ResManager.loadKDString("费用汇总", "ExpenseGatherPlugin_2", "taxc-rdesd-formplugin", new Object[0]));
        rootNode.setLeaf(false);
        //添加根节点
        nodeList.add(rootNode);
        //构建树型
        TreeUtils.build(treeView, nodeList, pageCache, false);
        // Opens the tree one level below the root.
        TreeUtils.expandChild(treeView, rootNode, 1);
    }

    /**
     * 构造右侧表格
     *
     * @param orgId    申报主体组织Id
     * @param skssqq   申报期起
     * @param skssqz   申报期止
     * @param nodeIds  根据树型的树节点过滤
     * @param isTp     是否为编辑状态（读取临时表）
     */
    private void showRightTable(String orgId, String skssqq, String skssqz, List<Long> nodeIds, boolean isTp) {
        Date startDate = DateUtils.stringToDate(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate(skssqz, "yyyy-MM-dd");
        // The period must match the start and end dates exactly, not just overlap.
        QFilter expenseFilter = new QFilter("taxorg", QCP.equals, Long.parseLong(orgId)).
                and(new QFilter("skssqq", QCP.equals, startDate)).
                and(new QFilter("skssqz", QCP.equals, endDate));
        //选中树节点时按其下的叶子费用类型过滤
        if (CollectionUtils.isNotEmpty(nodeIds)) {
            // nodeIds holds only leaf ids. An empty list, as for the root "0", which matches no
            // cost type, adds no filter and shows all rows.
            expenseFilter.and(new QFilter("cost.id", QCP.in, nodeIds));
        }
        // Edit mode reads the temporary table, the same table that propertyChanged writes to.
        String tableName = isTp ? "rdesd_fzzmx_wft_tp" : "rdesd_fzzmx_wft";
        DynamicObject[] expenses = BusinessDataServiceHelper.load(tableName,
                "id,org,taxorg,cost,paytype,gjyslx,gjysz,yfxmxx.baseproject,voucherdate,vouchercode,voucherrow,vouchertype,voucherremark," +
                        "debitlocalcurrency,creditlocalcurrency,baseproject,balance,table,repeatstatus,withinallocate,costcenter,personno", new QFilter[]{expenseFilter},
                "voucherdate desc");
        this.getModel().beginInit();
        // Clears the old rows so each call replaces the grid instead of appending to it.
        this.getModel().deleteEntryData("entryentity");
        if (expenses.length > 0) {
            // Each returned row index is used directly as an index into expenses, so grid rows
            // follow the voucherdate desc order.
            int[] rows = this.getModel().batchCreateNewEntryRow("entryentity", expenses.length);
            for (int row : rows) {
                //临时表的分总账的明细表单Id
                this.getModel().setValue("tempid", expenses[row].get("id"), row);
                for (String filed : fileds) {
                    this.getModel().setValue(filed, expenses[row].get(filed), row);
                }
                String allocateStatus = getAllocateStatus(expenses[row].getString("withinallocate"), expenses[row].get("baseproject"));
                this.getModel().setValue("allocatestatus", allocateStatus, row);
                // Debit minus credit, for example 500 minus 120 gives 380. A null amount on either
                // side throws.
                BigDecimal amount = expenses[row].getBigDecimal("debitlocalcurrency").subtract(expenses[row].getBigDecimal("creditlocalcurrency"));
                this.getModel().setValue("amount", amount, row);
                String repeatStatus = expenses[row].getString("repeatstatus");
                //重复状态既非0也非2时标记为重复
                String repeat = !"0".equalsIgnoreCase(repeatStatus) && !"2".equalsIgnoreCase(repeatStatus) ? "1" : "0";
                this.getModel().setValue("repeatstatus", repeat, row);
                // The grid uses differently named columns for cost center and person number.
                this.getModel().setValue("costcenter1", expenses[row].get("costcenter"), row);
                this.getModel().setValue("personno1", expenses[row].get("personno"), row);
            }
        }
        this.getModel().endInit();
        // Refreshes the grid display after the bulk fill.
        this.getView().updateView("entryentity");
    }

    /**
     * 树型点击事件，过滤分录
     */
    public void treeNodeClick(TreeNodeEvent evt) {
        //树节节点主键
        String nodeId = (String) evt.getNodeId();
        //获取参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //判断是否为修改进入页面
        String operationStatus = (String) customParams.get("OperationStatus");
        boolean isTp = EDIT.equalsIgnoreCase(operationStatus);
        String orgId = (String) customParams.get("orgid");
        String localNode = this.getPageCache().get("localNode");
        // Clicking the node already shown skips the reload. The last node is kept in this form's
        // own page cache, not the parent's.
        if (!nodeId.equalsIgnoreCase(localNode)) {
            //缓存当前节点
            this.getPageCache().put("localNode", nodeId);
            //数据库查询费用列表
            List<Long> nodeIds = new ArrayList<>();
            // A node id that is not numeric throws here.
            this.getChildId(Long.parseLong(nodeId), nodeIds);
            this.showRightTable(orgId, (String) customParams.get("skssqq"), (String) customParams.get("skssqz"), nodeIds, isTp);
        }
    }

    /**
     * 获取当前节点所有子id
     */
    private void getChildId(Long id, List<Long> childIds) {
        //idFilter
        QFilter idFilter = new QFilter("id", QCP.equals, id);
        DynamicObject costType = QueryServiceHelper.queryOne("rdesd_cost_type",
                "id,number,name,isleaf", new QFilter[]{idFilter});
        if (costType == null) {
            return;
        }
        if (costType.getBoolean(IS_LEAF)) {
            childIds.add(id);
            return;
        }
        //parentFilter
        QFilter parentFilter = new QFilter("parent", QCP.equals, id);
        // The longnumber sort is lost once the ids are gathered into sets below, so the list has
        // no set order.
        DynamicObjectCollection childCostTypes = QueryServiceHelper.query("rdesd_cost_type", "id,number,name,isleaf", new QFilter[]{parentFilter}, "longnumber asc");
        if (childCostTypes.isEmpty()) {
            return;
        }
        Set<Long> leafIds = childCostTypes.stream().filter(m -> m.getBoolean(IS_LEAF)).map(m -> m.getLong("id")).collect(Collectors.toSet());
        childIds.addAll(leafIds);
        Set<Long> nonLeafIds = childCostTypes.stream().filter(m -> !m.getBoolean(IS_LEAF)).map(m -> m.getLong("id")).collect(Collectors.toSet());
        for (Long nonLeafId : nonLeafIds) {
            getChildId(nonLeafId, childIds);
        }
    }

}
