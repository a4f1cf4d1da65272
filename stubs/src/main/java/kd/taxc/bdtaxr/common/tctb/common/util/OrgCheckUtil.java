package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

import kd.bos.form.IFormView;
import kd.bos.servicehelper.DispatchServiceHelper;
import standin.Values;

/**
 * 税务基础替身：组织校验（tctb）。答 true 即拒绝，原因已提示给用户。
 * check 含许可校验；许可不在替身之内，没有可用的许可，它总是拒绝：提示许可不可用。
 * withoutLicenseCheck 只校验组织自身的数据（存在、可用、是启用的税务组织），转给 tctb 的组织校验服务 OrgCheckService.orgEnable。
 * setDefaultOrg 在可选的组织（有 id 的行）里定缺省组织：想要的组织可选时是它，否则是第一个，没有可选的为 null。
 */
public class OrgCheckUtil {

    public static boolean check(IFormView view, String orgId, String appId, String category) {
        view.showErrorNotification(String.format("应用“%s”的许可不可用，不能使用。", appId));
        return true;
    }

    @SuppressWarnings("unchecked")
    public static boolean withoutLicenseCheck(IFormView view, String orgId, String appId, String category) {
        Map<String, String> result = (Map<String, String>) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgCheckService",
                "orgEnable", Values.toLong(orgId), true);
        if ("true".equals(result.get("code"))) {
            view.showErrorNotification(result.get("failInfo"));
            return true;
        }
        return false;
    }

    public static Long setDefaultOrg(IFormView view, long preferredOrgId, DynamicObjectCollection orgs) {
        for (DynamicObject org : orgs) {
            if (org.getLong("id") == preferredOrgId) {
                return preferredOrgId;
            }
        }
        return orgs.isEmpty() ? null : orgs.get(0).getLong("id");
    }
}
