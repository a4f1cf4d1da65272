package kd.taxc.bdtaxr.common.tctb.common.util;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;

/**
 * 税务基础替身：树与页面缓存工具（tctb）。
 */
public class TreeUtils {

    /** 页面缓存里某键的 JSON，按类型读出；没有为 null */
    public static <T> T getCache(IPageCache pageCache, String key, Class<T> type) {
        String value = pageCache.get(key);
        return value == null ? null : SerializationUtils.fromJsonString(value, type);
    }
}
