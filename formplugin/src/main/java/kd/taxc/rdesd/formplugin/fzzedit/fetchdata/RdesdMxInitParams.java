/*
 * Builds the string parameter map for the detail declaration sheet from the single record that
 * matches the request's sbbid. The record is read from rdesd_fzz_zc_info_tp when the operation is
 * EDIT and from rdesd_fzz_zc_info otherwise.
 */
package kd.taxc.rdesd.formplugin.fzzedit.fetchdata;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.initparam.InitParams;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public class RdesdMxInitParams implements InitParams {

    @Override
    public Map<String, String> buildBizParam(DeclareRequestModel requestModel) {
        Map<String, String> param = new HashMap<>(8);
        // sbbid comes from the request's extend parameters and is cast to String, so a non-String
        // value throws here.
        String sbbid = (String) requestModel.getExtendParams().get("sbbid");
        String operation = requestModel.getOperation();
        // The operation is compared with EDIT ignoring case; a null operation gives false.
        boolean isTp = OperationStatus.EDIT.name().equalsIgnoreCase(operation);
        String tableName = isTp ? "rdesd_fzz_zc_info_tp" : "rdesd_fzz_zc_info";
        QFilter filter = new QFilter("sbbid", "=", sbbid);

        // queryOne returns a single record or null; when nothing matches, the method returns an
        // empty map.
        DynamicObject mxInfo = QueryServiceHelper.queryOne(tableName, "id,xmbh,xmmc,wcqk,zclx,kjpzjzxj,sfgdxj,ryrgxj,zjtrxj,zjfyxj,wxzctxxj,xcpsjfxj,qtxj,jnjgxj,wtjwjgxj", new QFilter[]{filter});
        if(mxInfo != null){
            // Keys keep the rdesd_fzz_zc_info# prefix whichever table was read. All 14 values are
            // stored as strings through getString.
            param.put("rdesd_fzz_zc_info#xmbh", mxInfo.getString("xmbh"));
            param.put("rdesd_fzz_zc_info#xmmc", mxInfo.getString("xmmc"));
            param.put("rdesd_fzz_zc_info#wcqk", mxInfo.getString("wcqk"));
            param.put("rdesd_fzz_zc_info#zclx", mxInfo.getString("zclx"));
            param.put("rdesd_fzz_zc_info#kjpzjzxj", mxInfo.getString("kjpzjzxj"));
            param.put("rdesd_fzz_zc_info#sfgdxj", mxInfo.getString("sfgdxj"));
            param.put("rdesd_fzz_zc_info#ryrgxj", mxInfo.getString("ryrgxj"));
            param.put("rdesd_fzz_zc_info#zjtrxj", mxInfo.getString("zjtrxj"));
            param.put("rdesd_fzz_zc_info#zjfyxj", mxInfo.getString("zjfyxj"));
            param.put("rdesd_fzz_zc_info#wxzctxxj", mxInfo.getString("wxzctxxj"));
            param.put("rdesd_fzz_zc_info#xcpsjfxj", mxInfo.getString("xcpsjfxj"));
            param.put("rdesd_fzz_zc_info#qtxj", mxInfo.getString("qtxj"));
            param.put("rdesd_fzz_zc_info#jnjgxj", mxInfo.getString("jnjgxj"));
            param.put("rdesd_fzz_zc_info#wtjwjgxj", mxInfo.getString("wtjwjgxj"));
        }
        return param;
    }
}
