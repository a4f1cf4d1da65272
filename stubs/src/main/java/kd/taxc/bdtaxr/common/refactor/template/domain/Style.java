package kd.taxc.bdtaxr.common.refactor.template.domain;

/**
 * 税务基础替身：模板单元格样式（对齐、锁定、格式）。
 */
public class Style {

    private Integer hAlign;
    private Integer vAlign;
    private Boolean locked;
    private String formatter;

    public Integer gethAlign() {
        return hAlign;
    }

    public void sethAlign(Integer hAlign) {
        this.hAlign = hAlign;
    }

    public Integer getvAlign() {
        return vAlign;
    }

    public void setvAlign(Integer vAlign) {
        this.vAlign = vAlign;
    }

    public void setLocked(Boolean locked) {
        this.locked = locked;
    }

    public String getFormatter() {
        return formatter;
    }

    public void setFormatter(String formatter) {
        this.formatter = formatter;
    }
}
