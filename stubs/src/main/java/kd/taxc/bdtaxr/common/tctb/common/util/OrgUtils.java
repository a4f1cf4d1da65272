package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 税务基础替身：组织工具（tctb）。组织的答案都转给 tctb 的组织服务 OrgService（经 DispatchServiceHelper，查自库中的组织）；
 * 组织树由它答的有权限节点建成：节点挂到上级节点下，只有一个根时它就是树根，否则各根挂在一个无名的树根下；
 * 树根放进树控件，并以树的标识为键把树根的 JSON 放进页面缓存（搜索从那里读）。
 */
public class OrgUtils {

    public static void buildOrgTree(IFormView view, TreeView treeView, IPageCache pageCache) {
        List<TreeNode> nodes = getAllPermNodes(view.getFormShowParameter().getAppId(), view.getEntityId(), null);
        Map<String, TreeNode> byId = new HashMap<>();
        nodes.forEach(node -> byId.put(node.getId(), node));
        for (TreeNode node : nodes) {
            if (node.getParentid() != null && byId.containsKey(node.getParentid())) {
                byId.get(node.getParentid()).addChild(node);
            }
        }
        List<TreeNode> roots = TreeUtils.findRoot(nodes);
        TreeNode root = roots.size() == 1 ? roots.get(0) : new TreeNode(null, "", "");
        if (roots.size() != 1) {
            roots.forEach(root::addChild);
        }
        root.setIsOpened(true);
        treeView.addNode(root);
        pageCache.put(treeView.getKey(), SerializationUtils.toJsonString(root));
    }

    public static List<TreeNode> getAllPermNodes(String appNumber, String entityId, String type) {
        String nodes = (String) invoke("getAllPermNodes", appNumber, entityId, type);
        return SerializationUtils.fromJsonStringToList(nodes, TreeNode.class);
    }

    public static String getOrgStatusById(String orgId) {
        return (String) invoke("getOrgStatusById", orgId);
    }

    public static Long getLocalDefaultViewId() {
        return (Long) invoke("getLocalDefaultViewId");
    }

    @SuppressWarnings("unchecked")
    public static List<Long> mergeOrgIds(List<Long> orgIds, String status) {
        return (List<Long>) invoke("mergeOrgIds", orgIds, status);
    }

    private static Object invoke(String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService", method, args);
    }

    /** 组织（id、name ...）做成下拉选项：值为 id，显示名为名称 */
    public static List<ComboItem> getComboItems(List<Map<String, String>> orgs) {
        List<ComboItem> items = new ArrayList<>();
        for (Map<String, String> org : orgs) {
            ComboItem item = new ComboItem();
            item.setValue(org.get("id"));
            item.setCaption(new LocaleString(org.get("name")));
            items.add(item);
        }
        return items;
    }
}
