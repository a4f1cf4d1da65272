/*
 * Shows cost-sharing ratio rows for one tax organisation and period as a two-level tree of
 * grouping dimension and sharing type, with the matching rows in the entry grid beside it. On
 * creation, the page records its id in the parent page's cache and reads the org and period from
 * custom parameters. It then builds the tree and loads the grid for a default node. A tree click
 * reloads the grid only when the clicked node differs from the last clicked one. The tree build
 * caches a map from dimension ids to child node ids under "nodeIdMap", which showRightTable needs
 * to tell dimension nodes from type nodes. For this reason the tree must be built before any grid
 * load. An OperationStatus of EDIT reads the adjustment entity; any other status reads the base
 * ratio entity.
 */
package kd.taxc.rdesd.formplugin.fzzedit;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
  * @Description: 分摊比例调整tp表单插件控件
  */
public class ApportionRatioPlugin extends AbstractBillPlugIn implements TreeNodeClickListener {

    @Override
    public void registerListener(EventObject e) {
        // Without this listener, clicks on the "expensetree" view would never reach treeNodeClick.
        super.registerListener(e);
        TreeView tree = this.getView().getControl("expensetree");
        tree.addTreeNodeClickListener(this);
    }

    /**
     * 打开fzzeditmain页面后，默认构建左侧树目录（分组维度-分摊类型），并且获取第一个节点，调取后台接口，获取数据，并显示在右侧分录里
     *
     * @param e
     */
    public void afterCreateNewData(EventObject e) {
        // 将当前页面ID存入父页面缓存
        IPageCache rootPageCache = this.getView().getParentView().getPageCache();
        String pageId = this.getView().getPageId();
        // Puts this page's id into the parent page's cache under "step3_pageId", so the parent
        // view can address this page.
        rootPageCache.put("step3_pageId", pageId);
        // 从页面获取orgId和skssqq、skssqz、OperationStatus
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgid = (String) customParams.get("orgid");
        // The "orgid" parameter must be a numeric string; Long.parseLong throws on null or
        // non-numeric text.
        long orgId = Long.parseLong(orgid);
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        String operationStatus = (String) customParams.get("OperationStatus");
        // EDIT is matched case-insensitively; every other status, including a missing one, counts
        // as not adjusting.
        boolean isTp = "EDIT".equalsIgnoreCase(operationStatus);
        // 将skssqq、skssqz转换成date类型
        Date startDate = DateUtils.stringToDate(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate(skssqz, "yyyy-MM-dd");
        // 查询分摊比例左侧树形表数据，将数据构建是一个层级的树
        String defNodeId = buildLeftTree(orgId, startDate, endDate);
        // 加载右侧分录数据！
        showRightTable(defNodeId, startDate, endDate, isTp);

    }

    /**
     * 构建费用分摊树形视图
     *
     * @param startDate
     * @param endDate
     * @return
     */
    private String buildLeftTree(long orgId, Date startDate, Date endDate) {
        QFilter filter = new QFilter("taxorg", QCP.equals, orgId);
        // The tree matches start and end dates exactly, while showRightTable accepts rows inside
        // the range (start >= startDate, end <= endDate).
        filter.and("startdate", QCP.equals, startDate).and("enddate", QCP.equals, endDate);
        // 分组维度+分摊类型排重
        String selectFields = "groupdime,entryentity.sharetype as sharetype,entryentity.sharetype.name as sharetypename";
        DynamicObjectCollection leftTreeData = QueryServiceHelper.query("rdesd_fzz_ftbl_lefttree", selectFields, new QFilter[]{filter});
        // Key：分组维度 Value 分摊类型名称集合
        Map<String, Set<String>> shareGroupMap = new HashMap<>(16);
        // Key：分摊类型名称 Value 分摊类型ID
        Map<String, Long> shareTypeMap = new HashMap<>(16);
        // Query rows can repeat a dimension and type pair; the sets remove duplicate names per
        // dimension. shareTypeMap is keyed by name, so if two type ids share one name, the id read
        // last wins.
        for (DynamicObject info : leftTreeData) {
            String groupDime = info.getString("groupdime");
            String shareTypeName = info.getString("sharetypename");
            long shareType = info.getLong("sharetype");
            // 往映射集合中添加数据
            shareTypeMap.put(shareTypeName, shareType);
            if (shareGroupMap.containsKey(groupDime)) {
                Set<String> valueSet = shareGroupMap.get(groupDime);
                valueSet.add(shareTypeName);
                shareGroupMap.put(groupDime, valueSet);
            } else {
                Set<String> shareTypeSet = new HashSet<>(16);
                shareTypeSet.add(shareTypeName);
                shareGroupMap.put(groupDime, shareTypeSet);
            }
        }
        //设置左侧树
        TreeView treeView = this.getView().getControl("expensetree");
        IPageCache pageCache = this.getPageCache();
        List<TreeNode> nodeList = new ArrayList<>(8);
        // 加载费用分摊规则实体
        MainEntityType type = MetadataServiceHelper.getDataEntityType("rdesd_rule_fyftgz");
        ComboProp comboProp = (ComboProp) type.findProperty("groupdime");
        // 用于存放分组维度和分摊类型之间的 对应关系，供后面点击时使用
        Map<String, Set<String>> nodeIdMap = new HashMap<>(16);
        // HashMap iteration order decides both the order of dimensions in the tree and which node
        // comes first, not the query order.
        for (Map.Entry<String, Set<String>> entry : shareGroupMap.entrySet()) {
            String groupDime = entry.getKey();
            Set<String> shareTypeNames = entry.getValue();
            // 子节点集合
            Set<String> childIdSet = new HashSet<>(shareTypeNames.size());
            for (String shareTypeName : shareTypeNames) {
                TreeNode childNode = new TreeNode();
                childNode.setParentid(groupDime);
                // 节点ID：分组维度+”_“+分摊类型ID
                String nodeId = groupDime + "_" + shareTypeMap.get(shareTypeName).toString();
                childNode.setId(nodeId);
                childNode.setText(ResManager.loadKDString("分摊类型：", "ApportionRatioPlugin_0", "taxc-rdesd-formplugin", new Object[0]) + shareTypeName);
                nodeList.add(childNode);
                childIdSet.add(nodeId);
            }
            // Each root node is appended after its children, and every set holds at least one
            // name. So nodeList.get(0) is always a sharing-type child, never a dimension node.
            TreeNode rootNode = new TreeNode();
            rootNode.setId(groupDime);
            rootNode.setText(ResManager.loadKDString("分组维度：", "ApportionRatioPlugin_1", "taxc-rdesd-formplugin", new Object[0]) + comboProp.getItemByName(groupDime));
            nodeList.add(rootNode);
            nodeIdMap.put(groupDime, childIdSet);
        }
        TreeUtils.build(treeView, nodeList, pageCache, true);
        // 设置第一个节点的值
        if (CollectionUtils.isNotEmpty(nodeList)) {
            TreeNode defNode = nodeList.get(0);
            // 将选中的第一个节点展开
            treeView.focusNode(defNode);
            // 放入缓存
            this.getPageCache().put("nodeIdMap", SerializationUtils.toJsonString(nodeIdMap));
            return defNode.getId();
        }
        return null;
    }


    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();
        // 从页面获取param、OperationStatus、skssqq、skssqz
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 判断是调整还是计算预览
        String operationStatus = (String) customParams.get("OperationStatus");
        boolean isTp = "EDIT".equalsIgnoreCase(operationStatus);
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        // 将skssqq、skssqz转换成date类型
        Date startDate = DateUtils.stringToDate(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate(skssqz, "yyyy-MM-dd");
        // 将本地node存入缓存
        String localNode = this.getPageCache().get("localNode");
        // "localNode" starts out absent, and the default node loaded on creation is not stored
        // there. So the first click always reloads, even on the default node.
        if (!nodeId.equals(localNode)) {
            this.getPageCache().put("localNode", nodeId);
            // 点击树节点后，获取数据又展示在右侧表上
            this.showRightTable(nodeId, startDate, endDate, isTp);
        }
    }

    /**
     * 显示右侧表数据
     *
     * @param nodeId
     * @param startDate
     * @param endDate
     */
    private void showRightTable(String nodeId, Date startDate, Date endDate, boolean isTp) {
        // A null or empty node id, as when the tree is empty, leaves the grid as it is.
        if(StringUtils.isEmpty(nodeId)){
            return;
        }
        // 左侧选中节点的ID值=分组维度_分摊类型
        // 从页面获取orgid
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgid = (String) customParams.get("orgid");
        long orgId = Long.parseLong(orgid);
        // 构建查询条件
        QFilter filter = new QFilter("startdate", QCP.large_equals, startDate);
        filter.and("enddate", QCP.less_equals, endDate);
        filter.and("taxorg", QCP.equals, orgId);
        // 从缓存获取
        String nodeIdStr = this.getPageCache().get("nodeIdMap");
        // 查询分组维度所对应的分摊类型，根据这个参数进行的查询
        Map<String, List<String>> nodeIdMap = SerializationUtils.fromJsonString(nodeIdStr, HashMap.class);
        // A dimension node selects rows whose groupkey is any of its child ids; a sharing-type
        // node selects rows with exactly its own id.
        if (nodeIdMap.containsKey(nodeId)) {
            // 该节点ID是分组维度，按其下全部分摊类型查询
            filter.and("groupkey", QCP.in, nodeIdMap.get(nodeId));
        } else {
            filter.and("groupkey", QCP.equals, nodeId);
        }
        String entityName = isTp ? "rdesd_fzz_ftbl_tp" : "rdesd_fzz_ftbl";
        String selectFields = "startdate,enddate,groupdime,taxorg,costcenter,personno,personname,devproject,sharetype,weight,weightsum,shareratio";
        // Rows come back ordered by sharing type, start date, person number, cost centre and
        // project.
        DynamicObject[] ratioRows = BusinessDataServiceHelper.load(entityName, selectFields, new QFilter[]{filter}, "sharetype,startdate,personno,costcenter,devproject");
        // 首先清空分录编辑
        this.getModel().deleteEntryData("entryentity");
        if (ratioRows.length > 0) {
            String[] fields = selectFields.split(",");
            // 批量创建分录
            int[] rows = this.getModel().batchCreateNewEntryRow("entryentity", ratioRows.length);
            // 往新增的行设置数据
            for (int row : rows) {
                // tempid keeps each grid row linked to the id of the record it was copied from.
                this.getModel().setValue("tempid", ratioRows[row].get("id"), row);
                for (String filed : fields) {
                    // Each selected field is copied into the grid field of the same name, so the
                    // grid must define every name in selectFields.
                    this.getModel().setValue(filed, ratioRows[row].get(filed), row);
                }
            }
        }

    }


}
