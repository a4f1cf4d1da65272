package kd.bos.form.control.events;

/**
 * 平台替身：选择行变化的监听者。本项目的实现者不处理选择行变化，替身不派发它。
 */
public interface SelectRowsEventListener {
}
