package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 平台替身：下拉项（值与名称）。
 */
public class ValueMapItem {

    private final String value;
    private final LocaleString name;

    public ValueMapItem(String value, LocaleString name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public LocaleString getName() {
        return name;
    }
}
