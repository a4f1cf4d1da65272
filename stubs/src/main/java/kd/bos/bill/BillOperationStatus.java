package kd.bos.bill;

/**
 * 平台替身：单据打开状态。
 */
public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW
}
