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
            ImmutablePair<DynamicObject, List<DynamicObject>> hzTable = FzzEditUtils.queryHzTable(orgid, skssqq, skssqz, "EDIT".equalsIgnoreCase(operationStatus));
            List<DynamicObject> hcEntity = hzTable.getRight();
            for (DynamicObject dynamicObject : hcEntity) {
                HashMap<String, Object> capitalMap = new HashMap<>();
                capitalMap.put("rdesd_fzz_hz_entity#xmbh", dynamicObject.get("xmbh"));
                capitalMap.put("rdesd_fzz_hz_entity#xmmc", dynamicObject.get("xmmc"));
                capitalMap.put("rdesd_fzz_hz_entity#wcqk", dynamicObject.get("wcqk"));
                capitalMap.put("rdesd_fzz_hz_entity#zclx", dynamicObject.get("zclx"));
                capitalMap.put("rdesd_fzz_hz_entity#jjkc", dynamicObject.get("jjkc"));
                capitalMap.put("rdesd_fzz_hz_entity#ryrg", dynamicObject.get("ryrg"));
                capitalMap.put("rdesd_fzz_hz_entity#zjtr", dynamicObject.get("zjtr"));
                capitalMap.put("rdesd_fzz_hz_entity#zjfy", dynamicObject.get("zjfy"));
                capitalMap.put("rdesd_fzz_hz_entity#wxzctx", dynamicObject.get("wxzctx"));
                capitalMap.put("rdesd_fzz_hz_entity#xcpsjf", dynamicObject.get("xcpsjf"));
                capitalMap.put("rdesd_fzz_hz_entity#qwxxj", dynamicObject.get("qwxxj"));
                capitalMap.put("rdesd_fzz_hz_entity#qt", dynamicObject.get("qt"));
                capitalMap.put("rdesd_fzz_hz_entity#xeqt", dynamicObject.get("xeqt"));
                capitalMap.put("rdesd_fzz_hz_entity#jnjg", dynamicObject.get("jnjg"));
                capitalMap.put("rdesd_fzz_hz_entity#jwjg", dynamicObject.get("jwjg"));
                capitalMap.put("rdesd_fzz_hz_entity#wtjwjg", dynamicObject.get("wtjwjg"));
                capitalMap.put("rdesd_fzz_hz_entity#xehjw", dynamicObject.get("xehjw"));
                list.add(capitalMap);
            }
        } catch (Exception e) {
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error("加载辅助账数据出现异常:" + exceptionStackTraceMessage);
        }
        return list;
    }
}
