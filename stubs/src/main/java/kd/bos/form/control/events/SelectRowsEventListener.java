package kd.bos.form.control.events;

/**
 * 平台替身：分录（卡片）选择行变化的监听者（不关心的实现者可不覆盖）。
 */
public interface SelectRowsEventListener {

    default void selectRowsChange(SelectRowsEvent evt) {
    }
}
