/*
 * Builds the business parameters for this declaration form. When the request's business map names
 * an account-set type, it adds that type, a reduction ratio from the organisation's registration
 * time within the period, and, for "hsqj" requests, the matching "dsyj" declaration main ID from
 * the TSD001 table. Missing records fall back to "0" for the ID and "0.0" for the ratio.
 */
package kd.taxc.rdesd.formplugin.yhmxb;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.initparam.InitParams;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class YhmxbInitParams implements InitParams {
    @Override
    public Map<String, String> buildBizParam(DeclareRequestModel requestModel) {
        // Only keys are added below, and only when accountsettype is present, so otherwise
        // version, calculationRatio and yjsbbId are absent.
        Map<String, String>param=InitParams.super.buildBizParam(requestModel);
        if (!ObjectUtils.isEmpty(requestModel.getBusinessMap()) && !ObjectUtils.isEmpty(requestModel.getBusinessMap().get("accountsettype"))) {
            String version = requestModel.getBusinessMap().get("accountsettype");
            param.put("version", version);
            // 核算申报时关联预缴申报的申报主表ID
            String yjSbbId = "0";
            if("hsqj".equals(version)){
                Date skssqq = DateUtils.stringToDate(requestModel.getSkssqq());
                // The end date comes from the month eight months after the period start, e.g. a
                // January start uses September's last day; getSbbId needs both dates to match.
                Date skssqz = DateUtils.getDayFirst(DateUtils.getLastDateOfMonth(DateUtils.addMonth(skssqq, 8)));
                // 根据组织、模板和所属期查询预缴申报主表ID
                yjSbbId = getSbbId(requestModel.getOrgId(), requestModel.getTemplateId(), "dsyj", skssqq, skssqz);
            }
            // 按登记时间计算减免比例
            String calculationRatio = getCalculationRatioByBusinessRegiTime(requestModel.getOrgId(), DateUtils.stringToDate(requestModel.getSkssqq()), DateUtils.stringToDate(requestModel.getSkssqz()));
            param.put("calculationRatio", calculationRatio);
            param.put("yjsbbId", yjSbbId);
        }
        return param;
    }

    /**
     * 根据组织、模板、账套类型和所属期查询申报主表ID
     * @param orgId 组织ID
     * @param templateId 模板ID
     * @param version 账套类型
     * @param startDate 开始时间
     * @param endDate 结束时间
     * @return 申报主表ID，未找到时为"0"
     */
    private String getSbbId(Long orgId, Long templateId, String version, Date startDate, Date endDate) {
        // Both period dates are compared for equality, so the stored record must have exactly
        // these start and end dates.
        QFilter declareMainFilter = new QFilter("org", "=", orgId)
                .and(new QFilter("templateid", "=", templateId))
                .and(new QFilter("skssqq", "=", startDate))
                .and(new QFilter("skssqz", "=", endDate))
                .and(new QFilter("accountsettype", "=", version));
        DynamicObject preMain = QueryServiceHelper.queryOne(MultiTableEnum.TSD001.getDeclareMainTable(), "id", new QFilter[] {declareMainFilter});
        // With no row the caller keeps the "0" sentinel.
        return preMain == null ? "0" : preMain.getString("id");
    }

    private String getCalculationRatioByBusinessRegiTime(Long orgId, Date skssqq, Date skssqz) {
        // Stays zero when there is no organisation record, no registration time, or registration
        // on or after the period end.
        BigDecimal result = BigDecimal.ZERO;
        DynamicObject orgInfo = this.getOrgInfoById(orgId);
        if (null != orgInfo) {
            Date registertime = orgInfo.getDate("registertime");
            if (ObjectUtils.isEmpty(registertime)) {
                return String.valueOf(result.doubleValue());
            }
            Date datestart = null;
            // 登记时间不晚于所属期起，从所属期起开始计算
            if (!registertime.after(skssqq)) {
                datestart = skssqq;
            }
            // Registration at skssqz or later leaves datestart null and the ratio zero.
            if (registertime.after(skssqq) && registertime.before(skssqz)) {
                datestart = registertime;
            }
            if (!ObjectUtils.isEmpty(datestart)) {
                // 计算减免月份
                int monthly = DateUtils.getMonthOfDate(DateUtils.getLastDateOfYear(skssqq)) - DateUtils.getMonthOfDate(datestart) + 1;
                // 超过三个月时按 3/月数 计算比例
                if (monthly > 3) {
                    // Months run from datestart's month to December of the start year: March gives
                    // 12-3+1=10, so 3/10 = 0.30 at scale 2, rounding mode 4 (half up); September
                    // gives 4 and 0.75.
                    result = BigDecimal.valueOf(3L).divide(BigDecimal.valueOf(monthly),2,4);
                } else {
                    // Three months or fewer (October onward) gives the full ratio of 1.
                    result = BigDecimal.ONE;
                }
            }
        }
        // doubleValue drops the scale, so 0.30 is sent as "0.3" and ONE as "1.0".
        return String.valueOf(result.doubleValue());
    }
    // 获取主表企业信息
    private DynamicObject getOrgInfoById(Long orgId) {
        TaxResult<List<DynamicObject>> listTaxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgIdsAndIsTaxpayer(Collections.singletonList(orgId));
        if (listTaxResult.isSuccess() && !ObjectUtils.isEmpty(listTaxResult.getData())) {
            // Only the first record is used; a failed or empty result yields null, which the ratio
            // treats as zero.
            return listTaxResult.getData().get(0);
        }
        return null;
    }
}
