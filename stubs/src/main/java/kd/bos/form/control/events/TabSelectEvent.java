package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * 平台替身：页签选中事件。
 */
public class TabSelectEvent extends EventObject {

    private final String tabKey;

    public TabSelectEvent(Object source, String tabKey) {
        super(source);
        this.tabKey = tabKey;
    }

    public String getTabKey() {
        return tabKey;
    }
}
