package kd.bos.bill;

/**
 * 平台替身：页面的操作状态。
 */
public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
