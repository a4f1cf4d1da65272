package kd.bos.form;

/**
 * 平台替身：确认框的按钮组合。
 */
public enum MessageBoxOptions {
    OK, OKCancel, YesNo
}
