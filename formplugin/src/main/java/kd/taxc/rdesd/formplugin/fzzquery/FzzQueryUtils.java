/*
 * Supplies the organisation filter's default value and its options, both taken from the
 * organisations TreeUtils.queryOrgListHasPermission returns for the user's permissions. Both list
 * plugins call these methods when they build their filter panel.
 */
package kd.taxc.rdesd.formplugin.fzzquery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;

public class FzzQueryUtils {


    /**
     * Returns the current request's organisation id if it is among the permitted ones, else the
     * first permitted id. It returns an empty string when the list is null or empty. Example:
     * current org 100 with permitted [200, 100] gives "100"; permitted [200, 300] gives "200".
     */
    public static String getDefaultOrg(IFormView view) {
        String defaultOrg = "";
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(view);
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgResult, true);
        if( null != col) {
            long orgId = RequestContext.get().getOrgId();
            boolean useDefault = false;
            for (DynamicObject obj : col) {
                if (obj.getLong("id") == orgId) {
                    defaultOrg = String.valueOf(orgId);
                    useDefault = true;
                    break;
                }
            }
            if (!useDefault && col.size() > 0) {
                defaultOrg = col.get(0).getString("id");
            }
        }
        return defaultOrg;
    }

    /**
     * Each permitted organisation becomes a map of six string fields (id, number, name, parentid,
     * status, longnumber), which OrgUtils turns into combo items. A null list passes an empty
     * input list.
     */
    public static List<ComboItem> getComboItems(IFormView view) {
        List<Map<String, String>> orgItems = new ArrayList<>();
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(view);
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgResult, true);
        if( null != col) {
            col.stream().forEach(v->{
                Map<String, String> item = new HashMap<>(16);
                item.put("id", v.getString("id"));
                item.put("number", v.getString("number"));
                item.put("name", v.getString("name"));
                item.put("parentid", v.getString("parentid"));
                item.put("status", v.getString("status"));
                item.put("longnumber", v.getString("longnumber"));
                orgItems.add(item);
            });
        }
        return OrgUtils.getComboItems(orgItems);
    }
}
