package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 平台替身：单据插件基类。
 */
public class AbstractBillPlugIn extends AbstractFormPlugin {
}
