package kd.bos.form.control.events;

/**
 * 平台替身：树节点点击监听。
 */
public interface TreeNodeClickListener {

    void treeNodeClick(TreeNodeEvent event);
}
