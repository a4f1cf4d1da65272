package kd.bos.form;

/**
 * 平台替身：页面打开方式。
 */
public enum ShowType {
    Modal, MainNewTabPage, InContainer, NonModal
}
