package kd.taxc.bdtaxr.common.tctb.common.util;

import kd.bos.form.IFormView;

/**
 * 税务基础替身：组织检查。check 含许可检查，许可服务不在替身之内，总是拒绝（返回 true）并告诉用户原因。
 */
public class OrgCheckUtil {

    public static boolean check(IFormView view, String orgId, String appId, String category) {
        view.showErrorNotification("没有应用“" + appId + "”的许可，不能选用该组织。");
        return true;
    }
}
