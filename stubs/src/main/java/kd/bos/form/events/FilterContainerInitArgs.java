package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

/**
 * 平台替身：列表过滤面板初始化事件参数。
 */
public class FilterContainerInitArgs {

    private final List<FilterColumn> commonFilterColumns;

    public FilterContainerInitArgs(List<FilterColumn> commonFilterColumns) {
        this.commonFilterColumns = commonFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }
}
