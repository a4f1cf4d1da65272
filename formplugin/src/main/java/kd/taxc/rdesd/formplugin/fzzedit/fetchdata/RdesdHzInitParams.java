/*
 * Builds the string parameter map for the summary declaration sheet. It copies the organisation
 * and period from the request, then adds header values and subtotal cells from the header that
 * FzzEditUtils.queryHzTable returns, then overlays the request's business map. In EDIT mode it
 * also rewrites the fyh subtotals and applies permitted edits from a JSON map. Later steps
 * overwrite earlier ones that use the same key.
 */
package kd.taxc.rdesd.formplugin.fzzedit.fetchdata;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.taxc.bdtaxr.common.declare.initparam.InitParams;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.rdesd.formplugin.fzzedit.FzzEditUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

public class RdesdHzInitParams implements InitParams {

    private static final String START_DATE = "startDate";
    private static final String END_DATE = "endDate";


    /**
     * These field parts are combined with TYPES and the suffix xj to form 52 subtotal keys; for
     * example, zbh + jjkc + xj gives zbhjjkcxj.
     */
    public static final List<String> FILEDS = Arrays.asList("jjkc", "ryrg", "zjtr", "zjfy", "wxzctx", "xcpsjf", "qwxxj", "qt", "xeqt", "jnjg"
            , "jwjg", "wtjwjg", "xehjw");

    public static final List<String> TYPES = Arrays.asList("zbh", "fyh", "qtsx", "jehj");

    /**
     * Only these keys may be taken over from QTSX_DeclareUpdateMap; entries with any other key are
     * dropped.
     */
    public static final List<String> EDIT_CELLS = Arrays.asList("qtsxryrgxj", "qtsxzjtrxj", "qtsxzjfyxj",
            "qtsxwxzctxxj", "qtsxxcpsjfxj", "qtsxqtxj", "qtsxjnjgxj", "qtsxwtjwjgxj"
    );



    @Override
    public Map<String, String> buildBizParam(DeclareRequestModel requestModel) {
        Map<String, String> param = new HashMap<>(8);
        // The organisation id and the period bounds are each stored under two key spellings.
        param.put("orgId", requestModel.getOrgId().toString());
        param.put("orgid", requestModel.getOrgId().toString());
        param.put(START_DATE, requestModel.getSkssqq());
        param.put(END_DATE, requestModel.getSkssqz());
        param.put("skssqq", requestModel.getSkssqq());
        param.put("skssqz", requestModel.getSkssqz());
        ImmutablePair<DynamicObject, List<DynamicObject>> hzTable = FzzEditUtils.queryHzTable(requestModel.getOrgId().toString(), requestModel.getSkssqq(), requestModel.getSkssqz(),
                OperationStatus.EDIT.name().equalsIgnoreCase(requestModel.getOperation()));
        DynamicObject hzInfo = hzTable.getLeft();
        // Without a header record, the taxpayer fields, the period and all subtotal keys are left
        // out of the map.
        if (hzInfo != null) {
            param.put("nsrsbh", hzInfo.getString("nsrsbh"));
            param.put("nsrmc", hzInfo.getString("nsrmc"));
            param.put("period", requestModel.getSkssqq() + "--" + requestModel.getSkssqz());
            for (String filed : FILEDS) {
                for (String type : TYPES) {
                    String key = type + filed + "xj";
                    param.put(key, hzInfo.getString(key));
                }
            }
        }
        // Business-map values overwrite any entry set above that has the same key.
        param.putAll(requestModel.getBusinessMap());
        if (OperationStatus.EDIT.name().equalsIgnoreCase(requestModel.getOperation())) {
            // fyh 小计减去 qtsx 小计
            if (hzInfo != null) {
                for (String filed : FILEDS) {
                        String key = "fyh" + filed + "xj";
                        // Example: fyhjjkcxj 100 and qtsxjjkcxj 30 give "70", which replaces any
                        // fyhjjkcxj value that came from the business map.
                        BigDecimal subtract = hzInfo.getBigDecimal("fyh" + filed + "xj").subtract(hzInfo.getBigDecimal("qtsx" + filed + "xj"));
                        param.put(key, subtract.toString());
                }
            }
            if (requestModel.getBusinessMap().containsKey("QTSX_DeclareUpdateMap")) {
                String declareUpdateMapStr = requestModel.getBusinessMap().get("QTSX_DeclareUpdateMap");
                // A null or empty string gives an empty map, so no cells change.
                Map<String, String> declareUpdateMap = StringUtils.isEmpty(declareUpdateMapStr) ? new HashMap<>(8) : SerializationUtils.fromJsonString(declareUpdateMapStr, Map.class);
                for (Map.Entry<String, String> entry : declareUpdateMap.entrySet()) {
                    // Keys are split on '#', and a third part must exist; for example,
                    // a#b#qtsxqtxj yields qtsxqtxj. A key with fewer parts throws.
                    String key = entry.getKey().split("#")[2];
                    if (EDIT_CELLS.contains(key)) {
                        param.put(key, entry.getValue());
                    }
                }
            }

        }
        return param;
    }
}
