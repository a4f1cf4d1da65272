package kd.bos.dataentity.utils;

import java.util.Collection;
import java.util.Map;

/**
 * 平台替身：对象工具。
 */
public class ObjectUtils {

    /** null、空文本、空集合、空 Map、空数组为空 */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return value instanceof Object[] && ((Object[]) value).length == 0;
    }
}
