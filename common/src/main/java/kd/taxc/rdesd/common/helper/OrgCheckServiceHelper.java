/*
 * Wraps the tctb OrgCheckService, reached through DispatchServiceHelper, and turns its replies
 * into booleans. When asked, it shows the service's message on the form view. checkOrgAndEnable
 * checks the user's org permission first and calls orgEnable only for orgs the user may operate
 * on.
 */
package kd.taxc.rdesd.common.helper;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;

public class OrgCheckServiceHelper {
     public static boolean checkRelation(Long accountOrg, Date startDate, Date endDate) {
        // The reply is cast to Boolean and unboxed, so a null reply throws NullPointerException.
        return (Boolean) DispatchServiceHelper.invokeBizService("taxc","tctb","OrgCheckService","checkRelation",new Object[]{accountOrg, startDate, endDate});
    }

    /**
     * Only the id of the first element is sent. A null or empty collection returns false without
     * calling the service. The code field is compared with "true" ignoring case, and failInfo is
     * shown only when needErrorMsg is set and view is non-null.
     */
    public static boolean orgEnable(IFormView view, DynamicObjectCollection org, boolean needErrorMsg) {
        if (null != org && !org.isEmpty()) {
            Map<String, String> map = (Map<String, String>) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgCheckService", "orgEnable", new Object[]{org.get(0).getLong("id"), needErrorMsg});
            if (StringUtils.equalsIgnoreCase(map.get("code"), "true")) {
                if (needErrorMsg && null != view) {
                    view.showErrorNotification(map.get("failInfo"));
                }

                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public static boolean checkOrgAndEnable(IFormView view, String orgId, boolean needErrorMsg) {
        // The message below uses the name of the first org found for this id.
        DynamicObjectCollection org = OrgServiceHelper.queryOrgListByCondition(TreeUtils.convertParam("id", orgId));
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(view);
        // Long.parseLong makes a non-numeric orgId throw NumberFormatException, unless
        // hasAllOrgPerm is true and the lookup is skipped.
        if (!hasPermOrgResult.hasAllOrgPerm() && !hasPermOrgResult.getHasPermOrgs().contains(Long.parseLong(orgId))) {
            if (needErrorMsg) {
                view.showErrorNotification(String.format(ResManager.loadKDString("当前用户无组织“%s”的操作权限，如需操作,请联系管理员进行用户授权。", "OrgCheckUtil_0", "taxc-tctb-common", new Object[0]), org.get(0).getString("name")));
            }

            return true;
        } else {
            return orgEnable(view, org, needErrorMsg);
        }
    }
}
