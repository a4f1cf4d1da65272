package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 平台替身：下拉选项（值与显示名）。
 */
public class ComboItem {

    private String value;
    private LocaleString caption;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
