/*
 * Drives a cost-apportionment form that shows a cost-type tree beside two tabbed grids of expense
 * rows. On creation it registers this page id in the parent's page cache and builds the tree from
 * enabled, approved cost types. It then fills the original-expense grid with every qualifying row
 * for the org and period. Clicking a tree node collects the leaf cost-type ids beneath it and
 * reloads the original grid restricted to them. Switching tabs reloads either the original grid or
 * the apportionment-result grid without a cost restriction. Each load reads the org and period
 * from the form's custom parameters, and reads from the "_tp" tables when OperationStatus is
 * "EDIT". The page cache keeps the last clicked node ("localNode") and the current tab.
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
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ExpenseApportionPlugin extends AbstractBillPlugIn implements TreeNodeClickListener, TabSelectListener {
    private static Log logger = LogFactory.getLog(ExpenseApportionPlugin.class);
    /**
     * This is the page-cache key under which tabSelected records the selected tab key.
     */
    private static final String CURRENT_TAB = "CURRENT_TAB";
    /**
     * The tab keys compared in tabSelected decide which grid is reloaded.
     */
    private static final String TABPAGE_ORIGINAL = "tabpage_original";
    private static final String TABPAGE_RESULT = "tabpage_result";
    private static final String BASE_PROJECT = "baseproject";

    /**
     * 成员分摊需要取的费用明细(临时实体)--数据
     */
    private final List<String> fileds = Arrays.asList("org", "taxorg", "cost", "paytype", "voucherdate",
            "gjyslx", "gjysz", "baseproject", "vouchercode", "voucherrow", "vouchertype",
            "voucherremark", "debitlocalcurrency", "creditlocalcurrency", "balance", "table");


    @Override
    public void registerListener(EventObject e) {
        // The tree and tab listeners registered here route clicks to treeNodeClick and
        // tabSelected.
        TreeView tree = getView().getControl("expensetree");
        tree.addTreeNodeClickListener(this);
        Tab tabap = getControl("tabap");
        tabap.addTabSelectListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The pageId is stored in the parent view's cache under "step4_pageId" so the parent can
        // locate this form's view later.
        IPageCache rootPageCache = getView().getParentView().getPageCache();
        String pageId = getView().getPageId();
        rootPageCache.put("step4_pageId", pageId);
        //加载参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgid = (String) customParams.get("orgid");
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        String operationStatus = (String) customParams.get("OperationStatus");
        boolean isTp = "EDIT".equalsIgnoreCase(operationStatus);
        //构建左边树
        buildLeftTree();
        //表格数据渲染
        showRightTable(orgid, skssqq, skssqz, null, isTp);
    }

    /**
     * 构建左边树
     */
    private void buildLeftTree() {
        // Only cost types with status "C" and enable "1" appear in the tree.
        QFilter q2 = new QFilter("status", "=", "C");
        QFilter q3 = new QFilter("enable", "=", "1");
        DynamicObject[] nodes = BusinessDataServiceHelper.load("rdesd_cost_type", "id,number,name,isleaf,parent",
                new QFilter[]{q2, q3});
        TreeView treeView = this.getView().getControl("expensetree");
        IPageCache pageCache = this.getPageCache();
        List<TreeNode> nodeList = new ArrayList<TreeNode>(8);
        for (DynamicObject obj : nodes
        ) {
            TreeNode node = new TreeNode();
            String id = obj.getString("id");
            String name = obj.getString("name");
            // A cost type without a parent gets parent id "0", which hangs it under the synthetic
            // root added below.
            String parentid = (obj.getDynamicObject("parent") == null) ? "0" : obj.getDynamicObject("parent").getString("id");
            node.setParentid(parentid);
            node.setId(id);
            node.setText(name);
            Map<String, String> data = new HashMap<>();
            data.put("number", obj.getString("number"));
            data.put("id", obj.getString("id"));
            node.setData(data);
            nodeList.add(node);
        }
        // The root's id "0" must match the parent id given to top-level cost types above. If a
        // node is clicked, this id is passed to getChildId.
        TreeNode rootNode = new TreeNode();
        rootNode.setId("0");
        rootNode.setIsOpened(true);
        rootNode.setText(ResManager.loadKDString("费用汇总", "ExpenseApportionPlugin_2", "taxc-rdesd-formplugin"));
        rootNode.setLeaf(false);
        nodeList.add(rootNode);
        TreeUtils.build(treeView, nodeList, pageCache, false);
        // The tree opens with the root expanded one level, so the top-level cost types are
        // visible.
        TreeUtils.expandChild(treeView, rootNode, 1);
    }

    /**
     * Refills "entryentity" with unapportioned expenses for the org and period. A null or empty
     * nodeIds adds no cost restriction, so all cost types show.
     */
    private void showRightTable(String orgid, String skssqq, String skssqz, List<Long> nodeIds, boolean isTp) {
        // 申报起始时间
        Date startDate = DateUtils.stringToDate(skssqq, "yyyy-MM-dd");
        // 申报结束时间
        Date endDate = DateUtils.stringToDate(skssqz, "yyyy-MM-dd");
        // 基础过滤条件
        QFilter expenseFilter = new QFilter("taxorg", "=", Long.parseLong(orgid))
                .and(new QFilter("skssqq", "=", startDate))
                .and(new QFilter("skssqz", "=", endDate));
        if (CollectionUtils.isNotEmpty(nodeIds)) {
            expenseFilter.and(new QFilter("cost.id", "in", nodeIds));
        }
        // 过滤条件：企业内部分摊使用且未选择基础研发项目
        expenseFilter.and("withinallocate", "=", "1").and(BASE_PROJECT, "=", 0L);
        // 编辑状态下加载临时表
        String tableName = isTp ? "rdesd_fzzmx_wft_tp" : "rdesd_fzzmx_wft";
        DynamicObject[] expenses = BusinessDataServiceHelper.load(tableName,
                "id,org,taxorg,cost,paytype,gjyslx,gjysz,yfxmxx.baseproject,voucherdate,vouchercode,voucherrow,vouchertype,"
                        + "voucherremark,debitlocalcurrency,creditlocalcurrency,baseproject,balance,table,repeatstatus,withinallocate,costcenter,personno",
                new QFilter[]{expenseFilter}, "voucherdate  desc");
        this.getModel().deleteEntryData("entryentity");
        if (expenses.length > 0) {
            // The grid was just cleared, so the returned indices start at 0 and index expenses
            // directly.
            int[] rows = this.getModel().batchCreateNewEntryRow("entryentity", expenses.length);
            for (int row : rows) {
                // 临时实体保存id
                this.getModel().setValue("tempid", expenses[row].get("id"), row);
                for (String filed : this.fileds) {
                    this.getModel().setValue(filed, expenses[row].get(filed), row);
                }
                // 是否已分配
                String allocateStatus = getAllocateStatus(expenses[row].getString("withinallocate"), expenses[row].get(BASE_PROJECT));
                this.getModel().setValue("allocatestatus", allocateStatus, row);
                // 金额(借-贷)
                BigDecimal amount = expenses[row].getBigDecimal("debitlocalcurrency").subtract(expenses[row].getBigDecimal("creditlocalcurrency"));
                this.getModel().setValue("amount", amount, row);
                // 是否已经重复
                String repeatStatus = expenses[row].getString("repeatstatus");
                // Stored status "0" or "2" is shown as "0". Every other value, including null, is
                // shown as "1".
                String repeat = "0".equalsIgnoreCase(repeatStatus) || "2".equalsIgnoreCase(repeatStatus) ? "0" : "1";
                this.getModel().setValue("repeatstatus", repeat, row);
                // 成本中心
                this.getModel().setValue("costcenter1", expenses[row].get("costcenter"), row);
                // 人员编号
                this.getModel().setValue("personno1", expenses[row].get("personno"), row);
            }
        }
    }

    /**
     * Refills "entryentity_result" from the apportionment-result table. Unlike showRightTable, it
     * applies no withinallocate or base-project condition.
     */
    private void showRightFtjgTable(String orgid, String skssqq, String skssqz, List<Long> nodeIds, boolean isTp) {
        // 申报起始时间
        Date startDate = DateUtils.stringToDate(skssqq, "yyyy-MM-dd");
        // 申报结束时间
        Date endDate = DateUtils.stringToDate(skssqz, "yyyy-MM-dd");
        // 基础过滤条件
        QFilter expenseFilter = new QFilter("taxorg", "=", Long.parseLong(orgid))
                .and(new QFilter("skssqq", "=", startDate))
                .and(new QFilter("skssqz", "=", endDate));
        if (CollectionUtils.isNotEmpty(nodeIds)) {
            expenseFilter.and(new QFilter("cost.id", "in", nodeIds));
        }
        // 编辑状态下加载分摊结果临时表
        String tableName = isTp ? "rdesd_fzz_ftjg_tp" : "rdesd_fzz_ftjg";
        DynamicObject[] expenses = BusinessDataServiceHelper.load(tableName,
                "id,org,taxorg,cost,paytype,groupdime,costcenter,personno,personname,voucherdate,vouchercode,voucherrow,vouchertype,balance,voucherremark,yfxmxx,sharetype,shareratio," +
                        "debitlocalcurrency,creditlocalcurrency,balancelocalcurrency,table,gjfyid,repeatstatus",
                new QFilter[]{expenseFilter}, "voucherdate  desc");
        this.getModel().deleteEntryData("entryentity_result");
        if (expenses.length > 0) {
            int[] rows = this.getModel().batchCreateNewEntryRow("entryentity_result", expenses.length);
            for (int row : rows) {
                createNewEntryRow(expenses[row], row);
            }
            EntryGrid entryGrid = this.getControl("entryentity_result");
            // After a reload the result grid is moved back to page 1, so the first rows are
            // visible.
            entryGrid.setPageIndex(1);
        }
    }

    /**
     * 标志位allocateStatus 0:已有基础研发项目 1:是 2:否
     */
    private String getAllocateStatus(String withinAllocate, Object baseProject) {
        if (baseProject != null) {
            return BigInteger.ZERO.toString();
        } else if (StringUtils.equals(BigInteger.ZERO.toString(), withinAllocate)) {
            return "2";
        }
        return BigInteger.ONE.toString();
    }

    /**
     * Copies one result record into row row of the result grid. Most grid fields carry a "1"
     * suffix, and yfxmxx, table and repeatstatus land in devproject, datasource and
     * ftjg_repeatstatus. Repeat status is copied unchanged, unlike the 0/1 mapping used for the
     * original grid.
     */
    private void createNewEntryRow(DynamicObject expense, int row) {
        this.getModel().setValue("tempid1", expense.get("id"), row);
        // 费用类别
        this.getModel().setValue("cost1", expense.get("cost"), row);
        // 费用类型
        this.getModel().setValue("paytype1", expense.get("paytype"), row);
        // 分组维度
        this.getModel().setValue("groupdime", expense.get("groupdime"), row);
        // 纳税组织
        this.getModel().setValue("org1", expense.get("org"), row);
        // 成本中心
        this.getModel().setValue("costcenter", expense.get("costcenter"), row);
        // 人员编号
        this.getModel().setValue("personno", expense.get("personno"), row);
        // 人员姓名
        this.getModel().setValue("personname", expense.get("personname"), row);
        // 凭证日期
        this.getModel().setValue("voucherdate1", expense.get("voucherdate"), row);
        // 凭证编号
        this.getModel().setValue("vouchercode1", expense.get("vouchercode"), row);
        // 分录号
        this.getModel().setValue("voucherrow1", expense.get("voucherrow"), row);
        // 凭证类型
        this.getModel().setValue("vouchertype1", expense.get("vouchertype"), row);
        // 金额
        this.getModel().setValue("balance1", expense.get("balance"), row);
        // 凭证摘要
        this.getModel().setValue("voucherremark1", expense.get("voucherremark"), row);
        // 研发项目
        this.getModel().setValue("devproject", expense.get("yfxmxx"), row);
        // 分摊标识
        this.getModel().setValue("sharetype", expense.get("sharetype"), row);
        // 分摊比例
        this.getModel().setValue("shareratio", expense.get("shareratio"), row);
        // 借方本位币
        this.getModel().setValue("debitlocalcurrency1", expense.get("debitlocalcurrency"), row);
        // 贷方本位币
        this.getModel().setValue("creditlocalcurrency1", expense.get("creditlocalcurrency"), row);
        // 分摊后金额
        this.getModel().setValue("balancelocalcurrency", expense.get("balancelocalcurrency"), row);
        // 数据来源
        this.getModel().setValue("datasource", expense.get("table"), row);
        // 是否有重复记录
        this.getModel().setValue("ftjg_repeatstatus", expense.get("repeatstatus"), row);
    }


    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();
        //加载参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String operationStatus = (String) customParams.get("OperationStatus");
        boolean isTp = "EDIT".equalsIgnoreCase(operationStatus);
        String orgid = (String) customParams.get("orgid");
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        String localNode = this.getPageCache().get("localNode");
        // Clicking the node already stored in "localNode" returns without reloading the grid.
        if (nodeId.equalsIgnoreCase(localNode)) {
            return;
        }
        this.getPageCache().put("localNode", nodeId);
        List<Long> nodeIds = new ArrayList<>();
        // The node id must parse as a long. If no cost type has that id, as can happen for the
        // root "0", the list stays empty and showRightTable applies no cost filter.
        getChildId(Long.parseLong(nodeId), nodeIds, 0L);
        //表格数据渲染
        showRightTable(orgid, skssqq, skssqz, nodeIds, isTp);
    }

    /**
     * 遍历所有末级子节点
     * 若id不是末级节点，仅遍历前20层
     */
    private void getChildId(Long id, List<Long> childIds, Long stackNum) {
        // stackNum is passed by value, so each branch counts its own depth, with the clicked node
        // at depth 1. Levels deeper than 20 are silently skipped.
        stackNum += 1L;
        if (stackNum > 20L) {
            return;
        }
        QFilter idFilter = new QFilter("id", "=", id);
        DynamicObject costType = QueryServiceHelper.queryOne("rdesd_cost_type", "id,number,name,isleaf", new QFilter[]{idFilter});
        if (costType == null) {
            return;
        }
        //末级节点
        if (costType.getBoolean("isleaf")) {
            // A clicked leaf contributes only its own id.
            childIds.add(id);
            return;
        }
        QFilter parentFilter = new QFilter("parent", "=", id);
        DynamicObjectCollection childCostTypes = QueryServiceHelper.query("rdesd_cost_type", "id,number,name,isleaf", new QFilter[]{parentFilter}, "longnumber asc");
        if (childCostTypes.isEmpty()) {
            return;
        }
        // Leaf children are added directly, and non-leaf children are recursed into, so only leaf
        // ids reach the cost filter. Each query is one database round trip per non-leaf node.
        Set<Long> leafIds = childCostTypes.stream().filter(m -> m.getBoolean("isleaf")).map(m -> m.getLong("id")).collect(Collectors.toSet());
        childIds.addAll(leafIds);
        Set<Long> nonLeafIds = childCostTypes.stream().filter(m -> !m.getBoolean("isleaf")).map(m -> m.getLong("id")).collect(Collectors.toSet());
        for (Long nonLeafId : nonLeafIds) {
            getChildId(nonLeafId, childIds, stackNum);
        }
    }


    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // The selected tab is saved to the page cache before the grid reloads.
        this.getPageCache().put(CURRENT_TAB, tabKey);
        //加载参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgid = (String) customParams.get("orgid");
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        String operationStatus = (String) customParams.get("OperationStatus");
        boolean isTp = "EDIT".equalsIgnoreCase(operationStatus);

        // Both branches pass null nodeIds, so the current tree selection does not restrict a tab
        // reload. Tab keys other than these two reload nothing.
        if (TABPAGE_ORIGINAL.equals(tabKey)) {
            showRightTable(orgid, skssqq, skssqz, null, isTp);
        } else if (TABPAGE_RESULT.equals(tabKey)) {
            showRightFtjgTable(orgid, skssqq, skssqz, null, isTp);
        }
    }
}
