package kd.bos.form.control.events;

/**
 * 平台替身：页签选中监听。
 */
public interface TabSelectListener {

    void tabSelected(TabSelectEvent event);
}
