package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/**
 * 平台替身：子页面关闭时回调的插件与动作标识。
 */
public class CloseCallBack {

    private final IFormPlugin plugin;
    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
