package kd.taxc.tctb.mservice;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 税务基础替身：税务基础应用（tctb）的组织校验服务，经 DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgCheckService", ...) 调用，
 * 查自内存库（表见 OrgService）。
 * <ul>
 * <li>checkRelation：核算组织在关系表 tctb_taxorg_relation 里归了某个税务组织即为 true；关系表没有期间，日期不起作用。</li>
 * <li>orgEnable：组织不能用时拒绝，原因依次为组织不存在、组织已禁用（enable 不是 "1"）、不是税务组织（没有 bastax_taxorg 行）、
 * 税务组织未启用（status 不是 "1"）。是否纳税主体不在此校验。</li>
 * </ul>
 * 拒绝时答 {code: "true", failInfo: 原因}，needMsg 为 false 时不带原因；通过时答 {code: "false"}。
 */
public class OrgCheckService {

    public Boolean checkRelation(Long accountOrg, Date startDate, Date endDate) {
        return QueryServiceHelper.exists(OrgService.RELATION, new QFilter[]{new QFilter("org", "=", accountOrg)});
    }

    public Map<String, String> orgEnable(Long orgId, boolean needMsg) {
        DynamicObject org = QueryServiceHelper.queryOne(OrgService.ORG, "name,enable", new QFilter[]{new QFilter("id", "=", orgId)});
        if (org == null) {
            return answer(String.format("组织不存在：%s。", orgId), needMsg);
        }
        String name = org.getString("name");
        if (!"1".equals(org.getString("enable"))) {
            return answer(String.format("组织“%s”已禁用。", name), needMsg);
        }
        DynamicObject taxOrg = QueryServiceHelper.queryOne(OrgService.TAX_ORG, "status", new QFilter[]{new QFilter("org", "=", orgId)});
        if (taxOrg == null) {
            return answer(String.format("“%s”不是税务组织。", name), needMsg);
        }
        if (!"1".equals(taxOrg.getString("status"))) {
            return answer(String.format("税务组织“%s”未启用。", name), needMsg);
        }
        return answer(null, needMsg);
    }

    /** 校验的答复：有原因即拒绝 */
    static Map<String, String> answer(String reason, boolean needMsg) {
        Map<String, String> result = new HashMap<>();
        result.put("code", String.valueOf(reason != null));
        if (reason != null && needMsg) {
            result.put("failInfo", reason);
        }
        return result;
    }
}
