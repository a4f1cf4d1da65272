/*
 * Supplies list rows built from the entries that FzzEditUtils.queryHzTable returns for one
 * organisation and tax period. The extend parameters give the organisation and the period bounds,
 * and operationStatus decides whether the edit-mode data is read. Each entry becomes one map whose
 * keys are the field names prefixed with rdesd_fzz_hz_entity#. Any failure is logged, and the rows
 * built up to that point are returned.
 */
package kd.taxc.rdesd.formplugin.fzzedit.fetchdata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.rdesd.formplugin.fzzedit.FzzEditUtils;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class FzzHcDetailFetchDataPlugin extends AbstractDynamicListBasePlugin {

    private static final Log logger = LogFactory.getLog(FzzHcDetailFetchDataPlugin.class);

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        List<Map<String, Object>> list = new ArrayList<>();
        try {
            Map<String, Object> extendParams = bussinessParamsVo.getExtendParams();
            String orgid = (String) extendParams.get("orgid");
            String skssqz = (String) extendParams.get("skssqz");
            String skssqq = (String) extendParams.get("skssqq");
            String operationStatus = (String) extendParams.get("operationStatus");
            // Period start skssqq is passed before end skssqz. The flag is true only for
            // operationStatus EDIT, in any letter case; null or any other value reads the non-edit
            // data.
            ImmutablePair<DynamicObject, List<DynamicObject>> hzTable = FzzEditUtils.queryHzTable(orgid, skssqq, skssqz, "EDIT".equalsIgnoreCase(operationStatus));
            // Only the entry list feeds the rows; the header object on the left side of the pair
            // is not read here.
            List<DynamicObject> hzEntries = hzTable.getRight();
            for (DynamicObject dynamicObject : hzEntries) {
                HashMap<String, Object> rowMap = new HashMap<>();
                // Each key is the entity name, '#', and the field name, so xmbh becomes
                // rdesd_fzz_hz_entity#xmbh. All 17 fields are copied as they are, null values
                // included.
                rowMap.put("rdesd_fzz_hz_entity#xmbh", dynamicObject.get("xmbh"));
                rowMap.put("rdesd_fzz_hz_entity#xmmc", dynamicObject.get("xmmc"));
                rowMap.put("rdesd_fzz_hz_entity#wcqk", dynamicObject.get("wcqk"));
                rowMap.put("rdesd_fzz_hz_entity#zclx", dynamicObject.get("zclx"));
                rowMap.put("rdesd_fzz_hz_entity#jjkc", dynamicObject.get("jjkc"));
                rowMap.put("rdesd_fzz_hz_entity#ryrg", dynamicObject.get("ryrg"));
                rowMap.put("rdesd_fzz_hz_entity#zjtr", dynamicObject.get("zjtr"));
                rowMap.put("rdesd_fzz_hz_entity#zjfy", dynamicObject.get("zjfy"));
                rowMap.put("rdesd_fzz_hz_entity#wxzctx", dynamicObject.get("wxzctx"));
                rowMap.put("rdesd_fzz_hz_entity#xcpsjf", dynamicObject.get("xcpsjf"));
                rowMap.put("rdesd_fzz_hz_entity#qwxxj", dynamicObject.get("qwxxj"));
                rowMap.put("rdesd_fzz_hz_entity#qt", dynamicObject.get("qt"));
                rowMap.put("rdesd_fzz_hz_entity#xeqt", dynamicObject.get("xeqt"));
                rowMap.put("rdesd_fzz_hz_entity#jnjg", dynamicObject.get("jnjg"));
                rowMap.put("rdesd_fzz_hz_entity#jwjg", dynamicObject.get("jwjg"));
                rowMap.put("rdesd_fzz_hz_entity#wtjwjg", dynamicObject.get("wtjwjg"));
                rowMap.put("rdesd_fzz_hz_entity#xehjw", dynamicObject.get("xehjw"));
                list.add(rowMap);
            }
        } catch (Exception e) {
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error("加载辅助账数据出现异常:" + exceptionStackTraceMessage);
        }
        return list;
    }
}
