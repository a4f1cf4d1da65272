package kd.taxc.bdtaxr.common.refactor.template.domain;

/**
 * 税务基础替身：模板的一个单元格（行、列、文本、样式）。
 */
public class Cell {

    private int row;
    private int col;
    private String text;
    private Style style;

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }
}
