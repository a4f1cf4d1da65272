package kd.bos.filter;

/**
 * 平台替身：列表过滤面板的一个过滤字段。
 */
public class FilterColumn {

    private final String fieldName;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
