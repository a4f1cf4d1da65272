package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 平台替身：多语言文本（只有简体中文时取第一种语言的文本）。
 */
public class LocaleString {

    private final Map<String, String> items = new LinkedHashMap<>();

    public LocaleString() {
    }

    public LocaleString(String value) {
        items.put("zh_CN", value);
    }

    public void setItem(String localeId, String value) {
        items.put(localeId, value);
    }

    public String getLocaleValue() {
        return items.isEmpty() ? null : items.values().iterator().next();
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
