package kd.bos.form;

/**
 * 平台替身：确认框类型。
 */
public enum ConfirmTypes {
    Default, Save, Delete
}
