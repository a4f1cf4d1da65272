package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

/**
 * 平台替身：树控件。记下显示的节点（根节点带着子节点）、焦点节点与展开的节点；点击节点通知监听者。
 */
public class TreeView extends Control {

    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<String> expanded = new ArrayList<>();
    private TreeNode focused;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void addNodes(List<TreeNode> treeNodes) {
        nodes.addAll(treeNodes);
    }

    public void deleteAllNodes() {
        nodes.clear();
        focused = null;
    }

    public void focusNode(TreeNode node) {
        focused = node;
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    /** 点击节点：通知各监听者 */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNodeEvent event = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener listener : new ArrayList<>(listeners)) {
            listener.treeNodeClick(event);
        }
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public TreeNode getFocused() {
        return focused;
    }

    public List<String> getExpanded() {
        return expanded;
    }

    /** 按 id 找显示着的节点（含子节点）；没有为 null */
    public TreeNode find(String nodeId) {
        return find(nodes, nodeId);
    }

    private static TreeNode find(List<TreeNode> list, String nodeId) {
        for (TreeNode node : list == null ? new ArrayList<TreeNode>() : list) {
            TreeNode found = nodeId.equals(node.getId()) ? node : find(node.getChildren(), nodeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
