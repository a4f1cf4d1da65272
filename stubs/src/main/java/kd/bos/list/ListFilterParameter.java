package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 平台替身：列表过滤参数。setFilter 设定（替换）一个过滤条件，getQFilters 里可加多个；列表取两者，各条件为“且”。
 */
public class ListFilterParameter {

    private QFilter filter;
    private final List<QFilter> qFilters = new ArrayList<>();

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public QFilter getFilter() {
        return filter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
