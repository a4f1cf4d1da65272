/*
 * Builds the test data for the apportion tests. The constructor clears the Store and saves two
 * orgs, a cost center, a share type, two projects, a data source and two allocation rules: one
 * private to org, and one owned by otherOrg and shared to org. Instance methods then add monthly
 * work-hour and weight rows, vouchers and expense lines for that same org and cost center. All of
 * them go through the static save helper, which creates an entity with the platform's new-object
 * call, sets field pairs and saves it. The ids kept in the final fields let tests link and filter
 * the records they add.
 */
package kd.taxc.rdesd.business.apportion;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import standin.Store;

/**
 * 测试数据：用平台的新建、保存调用放入一个研发公司（2024 年第一季度）的分摊规则、工时、分摊明细、凭证和待分摊费用行。
 */
class ApportionData {

    /**
     * Share type id put on the private rule and on every work-hours row, so the rows and the rule
     * carry the same value; unlike workload, the constructor does not create it.
     */
    static final long WORK_HOURS = 1579822450672404480L;
    /**
     * First-quarter bounds, used as the tax period of every expense line and as the period the
     * tests pass to the business classes.
     */
    static final Date START = date("2024-01-01");
    static final Date END = date("2024-03-31");

    final long org;
    final long otherOrg;
    final long costCenter;
    final long workload;
    final long project1;
    final long project2;
    final long dataSource;
    final long privateRule;
    final long sharedRule;

    ApportionData() {
        // Runs before any save, and JUnit makes a new test instance, and with it a new
        // ApportionData, for each test method, so each test starts from a cleared Store.
        Store.clear();
        org = save("bos_org", "number", "A01", "name", "研发公司").getLong("id");
        otherOrg = save("bos_org", "number", "B01", "name", "集团").getLong("id");
        costCenter = save("bos_costcenter", "number", "C01", "name", "研发中心").getLong("id");
        workload = save("rdesd_share_type", "number", "GZL", "name", "工作量").getLong("id");
        project1 = save("rdesd_yfxmxx", "number", "P1", "name", "项目一", "org", org).getLong("id");
        project2 = save("rdesd_yfxmxx", "number", "P2", "name", "项目二", "org", org).getLong("id");
        dataSource = save("tctb_custom_datasource", "name", "tdm_recording_voucher_new").getLong("id");
        // 本组织的私有规则：按税务组织、研发工时分摊记字凭证
        privateRule = rule(org, "private", true, "taxorg", WORK_HOURS, "[{\"field\":\"vouchertype\",\"op\":\"=\",\"value\":\"记\"}]");
        // 集团的公共规则经共享方案分给本组织：按成本中心、工作量分摊 0002 号凭证
        sharedRule = rule(otherOrg, "public", true, "costcenter", workload, "[{\"field\":\"vouchercode\",\"op\":\"=\",\"value\":\"0002\"}]");
        // Without this sharing row the public rule belongs to otherOrg only; the tests delete
        // sharing rows or use another type to show that the rule is then not taken.
        share(org, sharedRule, "fyftgz");
    }

    /**
     * Saves one rule header with a single entry row and returns its id; the number is "R" plus the
     * group dimension, so rules with the same dimension get the same number. conditionJson may be
     * null, as the staff-number rules in the tests pass it.
     */
    long rule(long ruleOrg, String ruleType, boolean enable, String groupDime, long shareType, String conditionJson) {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("rdesd_rule_fyftgz");
        rule.set("number", "R" + groupDime);
        rule.set("org", ruleOrg);
        rule.set("ruletype", ruleType);
        rule.set("enable", enable);
        DynamicObjectCollection entries = rule.getDynamicObjectCollection("entryentity");
        // The entry row is built from the collection's own row type, so it fits the rule's entry
        // schema before it is added.
        DynamicObject entry = new DynamicObject(entries.getDynamicObjectType());
        entry.set("groupdime", groupDime);
        entry.set("sharetype", shareType);
        entry.set("table", dataSource);
        entry.set("conditionjson", conditionJson);
        entries.add(entry);
        SaveServiceHelper.save(new DynamicObject[]{rule});
        // The id is read after the save, from the same object that was saved.
        return rule.getLong("id");
    }

    /**
     * Saves a sharing record with one plan holding one target org row and one rule row; each call
     * makes a new sharing record rather than extending an earlier one.
     */
    void share(long toOrg, long ruleId, String type) {
        DynamicObject sharing = BusinessDataServiceHelper.newDynamicObject("rdesd_rule_sharing");
        DynamicObjectCollection plans = sharing.getDynamicObjectCollection("planentity");
        DynamicObject plan = new DynamicObject(plans.getDynamicObjectType());
        DynamicObjectCollection orgs = plan.getDynamicObjectCollection("orgentity");
        DynamicObject orgRow = new DynamicObject(orgs.getDynamicObjectType());
        orgRow.set("orgid", toOrg);
        orgs.add(orgRow);
        DynamicObjectCollection rules = plan.getDynamicObjectCollection("ruleentity");
        DynamicObject ruleRow = new DynamicObject(rules.getDynamicObjectType());
        ruleRow.set("ruleid", ruleId);
        ruleRow.set("type", type);
        rules.add(ruleRow);
        plans.add(plan);
        SaveServiceHelper.save(new DynamicObject[]{sharing});
    }

    /** 研发工时明细（按月） */
    void workHours(String month, String personNo, long project, int hours) {
        // The row's period always runs from day 1 to day 28 of the month given as yyyy-MM, yet the
        // tests' ratio rows still cover the whole calendar month, e.g. 2024-02-01..2024-02-29.
        save("tdm_rd_workhours_detail", "startdate", date(month + "-01"), "enddate", date(month + "-28"), "taxorg", org,
                "costcenter", costCenter, "personno", personNo, "personname", "员工" + personNo, "devproject", project,
                "workhours", new BigDecimal(hours), "sharetype", WORK_HOURS);
    }

    /** 分摊明细（按月） */
    void apportionWeight(String month, long project, int weight) {
        // Weight rows use the workload share type and the same org and cost center, so they feed
        // the shared rule's cost-center grouping.
        save("tdm_pro_apportion_detail", "startdate", date(month + "-01"), "enddate", date(month + "-28"), "taxorg", org,
                "costcenter", costCenter, "devproject", project, "weight", new BigDecimal(weight), "sharetype", workload);
    }

    /**
     * Every voucher is type 记 in year 2024, so each one meets the private rule's condition; only
     * the code decides whether the shared rule's 0002 condition also holds.
     */
    long voucher(long voucherOrg, String period, String code) {
        return save("tdm_recording_voucher_new", "org", voucherOrg, "accountyear", "2024", "accountperiod", period,
                "vouchercode", code, "vouchertype", "记").getLong("id");
    }

    /** 本期待分摊（需分摊、未关联基础项目）的费用明细行 */
    DynamicObject line(long voucher, String voucherDate, int debit) {
        // withinallocate "1" and no baseproject make this a line to apportion; the balance starts
        // equal to the debit, and sourceid points the line back to its voucher.
        return save("rdesd_fzzmx_wft_tp", "taxorg", org, "org", org, "skssqq", START, "skssqz", END, "withinallocate", "1",
                "sourceid", voucher, "voucherdate", date(voucherDate), "vouchercode", "V" + voucher, "costcenter", costCenter,
                "debitlocalcurrency", new BigDecimal(debit), "balancelocalcurrency", new BigDecimal(debit), "table", dataSource);
    }

    /**
     * values alternate field name and value, e.g. save("bos_org", "number", "A01") sets number to
     * A01; an odd count throws ArrayIndexOutOfBoundsException and a non-String name throws
     * ClassCastException.
     */
    static DynamicObject save(String entity, Object... values) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    /**
     * Parses yyyy-MM-dd text, e.g. "2024-03-31".
     */
    static Date date(String text) {
        return DateUtils.stringToDate(text, "yyyy-MM-dd");
    }
}
