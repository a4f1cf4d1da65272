package kd.bos.form;

import java.util.Map;

/**
 * 平台替身：页面缓存（每个打开的页面一份，键值都是文本）。
 */
public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);

    Map<String, String> getAll();

    void saveChanges();
}
