package kd.taxc.bdtaxr.common.tctb.helper;

import kd.bos.form.IFormView;

/**
 * 税务基础替身：许可检查。许可服务不在替身之内，检查总是拒绝（返回 true），并告诉用户原因。
 */
public class LicenseCheckServiceHelper {

    public static boolean check(Long orgId, IFormView view, String appId) {
        view.showErrorNotification("没有应用“" + appId + "”的许可，不能选用该组织。");
        return true;
    }
}
