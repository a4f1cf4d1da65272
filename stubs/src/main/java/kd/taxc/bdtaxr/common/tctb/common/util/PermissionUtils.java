package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * 税务基础替身：组织权限。权限与登录不在替身之内，用户可用的组织是普通设置：缺省为全部组织，测试可以改。
 */
public class PermissionUtils {

    private static List<Long> permittedOrgs;

    /** 设置用户可用的组织；null 为全部组织 */
    public static void setPermittedOrgs(List<Long> orgIds) {
        permittedOrgs = orgIds == null ? null : new ArrayList<>(orgIds);
    }

    public static HasPermOrgResult getAllPermOrgs(IFormView view) {
        return permittedOrgs == null ? new HasPermOrgResult(true, new ArrayList<>()) : new HasPermOrgResult(false, permittedOrgs);
    }

    public static HasPermOrgResult getAllPermOrgsByUserId(String appId, String entityNum, String permItemId, long userId) {
        return getAllPermOrgs(null);
    }

    /** 缺省组织：当前组织 */
    public static long getDefaultOrgId() {
        return RequestContext.get().getOrgId();
    }
}
