package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * 平台替身：工具栏菜单项点击事件。
 */
public class ItemClickEvent extends EventObject {

    private final String itemKey;
    private final String operationKey;

    public ItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source);
        this.itemKey = itemKey;
        this.operationKey = operationKey;
    }

    public String getItemKey() {
        return itemKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
