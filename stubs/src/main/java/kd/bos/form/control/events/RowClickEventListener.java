package kd.bos.form.control.events;

/**
 * 平台替身：分录行点击的监听者。本项目的实现者不处理行点击，替身不派发它。
 */
public interface RowClickEventListener {
}
