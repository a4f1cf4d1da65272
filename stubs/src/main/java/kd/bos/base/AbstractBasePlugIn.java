package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * 平台替身：基础资料插件基类。
 */
public class AbstractBasePlugIn extends AbstractBillPlugIn {
}
