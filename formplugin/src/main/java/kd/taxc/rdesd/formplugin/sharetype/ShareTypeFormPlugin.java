/*
 * Makes the share type form read-only for users without permission on the current org. After data
 * binding it fetches the orgs where the current user holds the given permission item on
 * rdesd_share_type; unless that covers all orgs or includes the request's org, the save button is
 * hidden and number, name, enable and ispreset are disabled.
 */
package kd.taxc.rdesd.formplugin.sharetype;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;

public class ShareTypeFormPlugin extends AbstractFormPlugin {
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String ENABLE = "enable";
    private static final String SAVE = "save";
    private static final String ISPRESET = "ispreset";
    private static final String RDESD = "rdesd";
    private static final String RDESD_SHARE_TYPE = "rdesd_share_type";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        long currUserId = RequestContext.get().getCurrUserId();
        long orgId = RequestContext.get().getOrgId();
        HasPermOrgResult allPermOrgsByUserId = PermissionUtils.getAllPermOrgsByUserId(RDESD, RDESD_SHARE_TYPE, "4715a0df000000ac", currUserId);
        // Either all-org permission or the current org in the permitted list keeps the form
        // editable.
        if (!allPermOrgsByUserId.hasAllOrgPerm() && !allPermOrgsByUserId.getHasPermOrgs().contains(orgId)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{SAVE});
            this.getView().setEnable(Boolean.FALSE, new String[]{NUMBER, NAME, ENABLE, ISPRESET});
        }

    }
}
