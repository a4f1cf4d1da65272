package kd.bos.form.events;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 平台替身：列表取数前的过滤事件，插件可改这些条件。
 */
public class SetFilterEvent {

    private final List<QFilter> qFilters;

    public SetFilterEvent(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
