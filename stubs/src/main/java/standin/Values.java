package standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 替身宿主：取值的换算与比较，供 DynamicObject、Row 的取值方法和 QFilter 的求值共用。
 */
public final class Values {

    private Values() {
    }

    /** 比较前的规整：对象取主键，数字统一为 BigDecimal。 */
    public static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return norm(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number && !(v instanceof BigDecimal)) {
            return new BigDecimal(v.toString());
        }
        return v;
    }

    /** 两个非空值的大小：数字、日期、布尔按值比，其余按文本比。 */
    public static int compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            BigDecimal x = toDecimal(a);
            BigDecimal y = toDecimal(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = toDate(a);
            Date y = toDate(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBool(a), toBool(b));
        }
        return a.toString().compareTo(b.toString());
    }

    public static boolean eq(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return compare(a, b) == 0;
    }

    public static String toStr(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return toStr(((DynamicObject) v).getPkValue());
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public static Long toLong(Object v) {
        Object n = norm(v);
        if (n instanceof BigDecimal) {
            return ((BigDecimal) n).longValue();
        }
        if (n instanceof String && !((String) n).trim().isEmpty()) {
            return new BigDecimal(((String) n).trim()).longValue();
        }
        return null;
    }

    public static BigDecimal toDecimal(Object v) {
        Object n = norm(v);
        if (n instanceof BigDecimal) {
            return (BigDecimal) n;
        }
        if (n instanceof String) {
            try {
                return new BigDecimal(((String) n).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (n instanceof Boolean) {
            return (Boolean) n ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return null;
    }

    public static boolean toBool(Object v) {
        Object n = norm(v);
        if (n instanceof Boolean) {
            return (Boolean) n;
        }
        if (n instanceof BigDecimal) {
            return ((BigDecimal) n).signum() != 0;
        }
        return n != null && ("1".equals(n.toString().trim()) || "true".equalsIgnoreCase(n.toString().trim()));
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        String s = v.toString().trim();
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(pattern).parse(s);
            } catch (ParseException e) {
                // 换下一种格式
            }
        }
        return null;
    }
}
