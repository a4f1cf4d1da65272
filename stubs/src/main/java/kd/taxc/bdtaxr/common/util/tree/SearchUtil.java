package kd.taxc.bdtaxr.common.util.tree;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;

/**
 * 税务基础替身：树的搜索。getList 找名称含所给文本的节点；getLeftOrRight 从焦点节点起选中上一个或下一个节点
 * （节点取自页面缓存里的树根，按先根后子的顺序）。
 */
public class SearchUtil {

    /** 名称含所给文本的节点，按先根后子的顺序；文本为空时没有 */
    public static List<TreeNode> getList(String text, TreeNode root) {
        List<TreeNode> found = new ArrayList<>();
        if (text != null && !text.trim().isEmpty()) {
            for (TreeNode node : flatten(root, new ArrayList<>())) {
                if (node.getText() != null && node.getText().contains(text.trim())) {
                    found.add(node);
                }
            }
        }
        return found;
    }

    /** 点了 btns[0]（上一个）或 btns[1]（下一个）：选中焦点节点之前或之后的节点，到头时不动 */
    public static void getLeftOrRight(IPageCache pageCache, IFormView view, String key, TreeView treeView, String[] btns, String treeKey) {
        TreeNode root = TreeUtils.getCache(pageCache, treeKey, TreeNode.class);
        if (root == null) {
            return;
        }
        List<String> ids = new ArrayList<>();
        flatten(root, new ArrayList<>()).forEach(node -> ids.add(node.getId()));
        int index = treeView.getFocused() == null ? -1 : ids.indexOf(treeView.getFocused().getId());
        int next = btns[0].equals(key) ? index - 1 : index + 1;
        if (next >= 0 && next < ids.size()) {
            TreeUtils.checkNode(pageCache, treeView, ids.get(next));
        }
    }

    private static List<TreeNode> flatten(TreeNode node, List<TreeNode> nodes) {
        nodes.add(node);
        if (node.getChildren() != null) {
            node.getChildren().forEach(child -> flatten(child, nodes));
        }
        return nodes;
    }
}
