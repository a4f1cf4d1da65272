package kd.taxc.bdtaxr.common.util;

import kd.bos.dataentity.utils.ObjectUtils;

/**
 * 税务基础替身：判空工具。
 */
public class EmptyCheckUtils {

    public static boolean isNotEmpty(Object value) {
        return !ObjectUtils.isEmpty(value);
    }
}
