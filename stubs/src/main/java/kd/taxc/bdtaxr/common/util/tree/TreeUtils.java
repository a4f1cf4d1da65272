package kd.taxc.bdtaxr.common.util.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * 税务基础替身：树工具。convertParam 把一个字段与值做成组织查询的条件（字段 -> 值列表），
 * 供 OrgService.queryOrgListByCondition 使用；build 按 parentid 把节点连成树放进树控件，
 * 根节点的 JSON 存在页面缓存里树控件的标识下；getCache 读页面缓存里的 JSON。
 */
public class TreeUtils {

    /** 节点按 parentid 连成树（父节点不在列表里的为根），替换树控件的节点；expandAll 时展开全部有子节点的节点 */
    public static void build(TreeView treeView, List<TreeNode> nodes, IPageCache pageCache, boolean expandAll) {
        Map<String, TreeNode> byId = new LinkedHashMap<>();
        nodes.forEach(node -> byId.put(node.getId(), node));
        List<TreeNode> roots = new ArrayList<>();
        for (TreeNode node : nodes) {
            TreeNode parent = node.getParentid() == null ? null : byId.get(node.getParentid());
            if (parent == null) {
                roots.add(node);
            } else {
                parent.addChild(node);
            }
        }
        treeView.deleteAllNodes();
        treeView.addNodes(roots);
        if (expandAll) {
            nodes.stream().filter(node -> node.getChildren() != null).forEach(node -> treeView.expand(node.getId()));
        }
        pageCache.put(treeView.getKey(), SerializationUtils.toJsonString(roots));
    }

    /** 展开节点及其下 level 层以内的节点 */
    public static void expandChild(TreeView treeView, TreeNode node, int level) {
        treeView.expand(node.getId());
        if (level > 1 && node.getChildren() != null) {
            node.getChildren().forEach(child -> expandChild(treeView, child, level - 1));
        }
    }

    public static DynamicObjectCollection queryOrgListHasPermission(HasPermOrgResult permission, boolean enableOnly) {
        return kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils.queryOrgListHasPermission(permission, enableOnly);
    }

    public static <T> T getCache(IPageCache pageCache, String key, Class<T> type) {
        return kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils.getCache(pageCache, key, type);
    }

    public static Map<String, List<Object>> convertParam(String key, String value) {
        List<Object> values = new ArrayList<>();
        values.add(value);
        Map<String, List<Object>> param = new HashMap<>();
        param.put(key, values);
        return param;
    }
}
