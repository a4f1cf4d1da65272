package kd.bos.form.events;

import java.util.EventObject;

/**
 * 平台替身：页面关闭前事件；插件可以关掉关闭前的数据变更检查。
 */
public class BeforeClosedEvent extends EventObject {

    private boolean checkDataChange = true;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCheckDataChange() {
        return checkDataChange;
    }

    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }
}
