package kd.bos.form;

/**
 * 平台替身：弹窗的内联样式。
 */
public class StyleCss {

    private String marginRight;
    private String marginLeft;
    private String width;
    private String height;

    public void setMarginRight(String marginRight) {
        this.marginRight = marginRight;
    }

    public void setMarginLeft(String marginLeft) {
        this.marginLeft = marginLeft;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    @Override
    public String toString() {
        return "margin " + marginLeft + "/" + marginRight + " " + width + "x" + height;
    }
}
