package kd.taxc.bdtaxr.common.util.db;

import standin.Store;

/**
 * 税务基础替身：取新的长整型主键（与内存库同一序列，不会重复）。
 */
public class DBUtils {

    public static long getLongId(String entityName) {
        return Store.newId();
    }
}
