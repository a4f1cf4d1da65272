package kd.bos.orm.query;

/**
 * 平台替身：过滤比较符。
 */
public class QCP {
    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String less_than = "<";
    public static final String less_equals = "<=";
    public static final String large_equals = ">=";
    public static final String in = "in";
    public static final String like = "like";
}
