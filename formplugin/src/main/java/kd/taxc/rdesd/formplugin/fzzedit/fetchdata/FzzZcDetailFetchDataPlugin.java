/*
 * Supplies list rows for every record that shares one sbbid. The records come from
 * rdesd_fzz_zc_entity, or from rdesd_fzz_zc_entity_tp when operationStatus is EDIT. Each record
 * becomes a map keyed by rdesd_fzz_zc_entity# plus the field name. Failures are logged, and the
 * rows built so far are returned.
 */
package kd.taxc.rdesd.formplugin.fzzedit.fetchdata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

public class FzzZcDetailFetchDataPlugin extends AbstractDynamicListBasePlugin {

    private static final Log logger = LogFactory.getLog(FzzZcDetailFetchDataPlugin.class);

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        List<Map<String, Object>> list = new ArrayList<>();
        try {
            Map<String, Object> extendParams = bussinessParamsVo.getExtendParams();
            String operationStatus = (String) extendParams.get("operationStatus");
            String sbbid = (String) extendParams.get("sbbid");
            // The match ignores case; a null status or any other value selects the non-tp table.
            boolean isTp = "EDIT".equalsIgnoreCase(operationStatus);
            String tableName = isTp ? "rdesd_fzz_zc_entity_tp" : "rdesd_fzz_zc_entity";
            // The sbbid equality is the only condition, so every record with that sbbid is
            // returned. A null sbbid is put into the filter as it is.
            QFilter filter = new QFilter("sbbid", "=", sbbid);
            DynamicObjectCollection zcEntities = QueryServiceHelper.query(tableName, "id,ewblxh,voucherdate,vouchertype,vouchercode,voucherremark,kjpzjz,sfgd,ryrg,zjtr,zjfy,wxzctx,xcpsjf,qt,jnjg,wtjwjg", new QFilter[]{filter});
            for (DynamicObject dynamicObject : zcEntities) {
                HashMap<String, Object> map = new HashMap<>();
                // The prefix stays rdesd_fzz_zc_entity# even for rows read from the tp table, so
                // both sources produce maps with the same keys. Fourteen of the selected fields
                // are copied.
                map.put("rdesd_fzz_zc_entity#voucherdate", dynamicObject.get("voucherdate"));
                map.put("rdesd_fzz_zc_entity#vouchertype", dynamicObject.get("vouchertype"));
                map.put("rdesd_fzz_zc_entity#vouchercode", dynamicObject.get("vouchercode"));
                map.put("rdesd_fzz_zc_entity#voucherremark", dynamicObject.get("voucherremark"));
                map.put("rdesd_fzz_zc_entity#kjpzjz", dynamicObject.get("kjpzjz"));
                map.put("rdesd_fzz_zc_entity#sfgd", dynamicObject.get("sfgd"));
                map.put("rdesd_fzz_zc_entity#ryrg", dynamicObject.get("ryrg"));
                map.put("rdesd_fzz_zc_entity#zjtr", dynamicObject.get("zjtr"));
                map.put("rdesd_fzz_zc_entity#zjfy", dynamicObject.get("zjfy"));
                map.put("rdesd_fzz_zc_entity#wxzctx", dynamicObject.get("wxzctx"));
                map.put("rdesd_fzz_zc_entity#xcpsjf", dynamicObject.get("xcpsjf"));
                map.put("rdesd_fzz_zc_entity#qt", dynamicObject.get("qt"));
                map.put("rdesd_fzz_zc_entity#jnjg", dynamicObject.get("jnjg"));
                map.put("rdesd_fzz_zc_entity#wtjwjg", dynamicObject.get("wtjwjg"));
                list.add(map);
            }
        } catch (Exception e) {
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error("加载辅助账数据出现异常:" + exceptionStackTraceMessage);
        }
        return list;
    }


}
