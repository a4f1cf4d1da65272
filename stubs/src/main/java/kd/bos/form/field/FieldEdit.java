package kd.bos.form.field;

import kd.bos.form.control.Control;

/**
 * 平台替身：字段编辑控件。
 */
public class FieldEdit extends Control {

    private boolean mustInput;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
