package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 税务基础替身：树与页面缓存工具（tctb）。checkNode 在树上选中节点并触发树的节点点击；findRoot 找出节点列表的根；
 * queryOrgListHasPermission 查用户可用的税务组织。
 */
public class TreeUtils {

    /** 用户可用的税务组织（enableOnly 时只要启用的），按组织编码排：id、number、name、parentid、status、longnumber */
    public static DynamicObjectCollection queryOrgListHasPermission(HasPermOrgResult permission, boolean enableOnly) {
        List<QFilter> filters = new ArrayList<>();
        if (!permission.hasAllOrgPerm()) {
            filters.add(new QFilter("org", "in", permission.getHasPermOrgs()));
        }
        if (enableOnly) {
            filters.add(new QFilter("status", "=", "1"));
        }
        List<Long> orgIds = new ArrayList<>();
        QueryServiceHelper.query("bastax_taxorg", "org", filters.toArray(new QFilter[0])).forEach(row -> orgIds.add(row.getLong("org")));
        return QueryServiceHelper.query("bos_org", "id,number,name,parent parentid,status,longnumber",
                new QFilter[]{new QFilter("id", "in", orgIds)}, "number");
    }

    /** 页面缓存里某键的 JSON，按类型读出；没有为 null */
    public static <T> T getCache(IPageCache pageCache, String key, Class<T> type) {
        String value = pageCache.get(key);
        return value == null ? null : SerializationUtils.fromJsonString(value, type);
    }

    /** 选中树上的节点：设为焦点并触发树的节点点击（通知树的监听者）；树上没有这个节点时什么也不做 */
    public static void checkNode(IPageCache pageCache, TreeView treeView, String nodeId) {
        TreeNode node = nodeId == null ? null : treeView.find(nodeId);
        if (node != null) {
            treeView.focusNode(node);
            treeView.treeNodeClick(node.getParentid(), nodeId);
        }
    }

    /** 根节点：上级不在列表里的节点，按原顺序 */
    public static List<TreeNode> findRoot(List<TreeNode> nodes) {
        Set<String> ids = new HashSet<>();
        nodes.forEach(node -> ids.add(node.getId()));
        List<TreeNode> roots = new ArrayList<>();
        for (TreeNode node : nodes) {
            if (node.getParentid() == null || !ids.contains(node.getParentid())) {
                roots.add(node);
            }
        }
        return roots;
    }
}
