package kd.taxc.bdtaxr.common.taxdeclare.engine;

/**
 * 税务基础替身：取数引擎的参数（组织与所属期，日期为 yyyy-MM-dd 文本）。
 */
public class EngineModel {

    private final String orgId;
    private final String startDate;
    private final String endDate;

    public EngineModel(String orgId, String startDate, String endDate) {
        this.orgId = orgId;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }
}
