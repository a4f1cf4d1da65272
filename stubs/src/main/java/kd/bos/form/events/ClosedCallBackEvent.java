package kd.bos.form.events;

import java.util.EventObject;

/**
 * 平台替身：子页面关闭回调事件（动作标识与子页面返回的数据）。
 */
public class ClosedCallBackEvent extends EventObject {

    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
