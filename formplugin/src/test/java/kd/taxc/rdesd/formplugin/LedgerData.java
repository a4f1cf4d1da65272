/*
 * Builds one year of ledger source data in its constructor, through Data's save helpers. It clears
 * the store and the permitted orgs, then saves the taxpayer org and puts it in the request
 * context. Next come two declared projects, each tied to an R&D project, a salary cost type, and
 * one gathering rule and one apportionment rule over the voucher data source. Last are three March
 * vouchers and the March work hours. The ids stay in final fields for the tests, and voucher can
 * add more vouchers later. The org id feeds every later row, and the declared ids must exist
 * before the R&D projects point at them.
 */
package kd.taxc.rdesd.formplugin;

import static kd.taxc.rdesd.formplugin.Data.date;
import static kd.taxc.rdesd.formplugin.Data.id;
import static kd.taxc.rdesd.formplugin.Data.save;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import standin.Store;

/**
 * 辅助账的测试数据（今年）：一个纳税人税务组织，两个已审核、可加计扣除、已关联申报项目的研发项目，
 * 一条按凭证类型“记”归集人员人工（工资薪金）的取数规则，一条把 0003 号凭证按研发工时分摊的分摊规则，
 * 3 月 10、15、20 日的三张凭证（0001 属项目一 1000，0002 属项目二 500，0003 不属项目 800）与 3 月工时（项目一 30、项目二 10）。
 */
class LedgerData {

    static final long LABOUR = 1479576621030630400L;
    /**
     * YEAR is read from the clock when the class loads, so START and END cover the current
     * calendar year.
     */
    static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);
    static final Date START = date(YEAR + "-01-01");
    static final Date END = date(YEAR + "-12-31");

    final long org;
    final long project1;
    final long project2;
    final long declared1;
    final long declared2;
    final long salary;
    final long source;

    LedgerData() {
        // Other tests restrict the permitted orgs and then set them back to null; this resets the
        // setting before any data is built.
        Store.clear();
        PermissionUtils.setPermittedOrgs(null);
        DynamicObject orgRow = save("bos_org", "number", "A01", "name", "研发公司", "enable", "1");
        org = orgRow.getLong("id");
        save("bastax_taxorg", "id", org, "org", org, "istaxpayer", "1", "status", "1", "unifiedsocialcode", "91330100MA27XXXX1X",
                "taxpayer", "研发公司");
        // Pages opened afterwards run with this org in the request context; LedgerListTest expects
        // it as the default org filter.
        RequestContext.get().setOrgId(org);
        // SB01 and SB02 differ only in number, name and eprojectstatus (0 versus 1);
        // DeclareStepTest expects only SB02 under the capitalised node.
        declared1 = id("rdesd_sbxmxx", "number", "SB01", "name", "新材料", "org", org, "status", "C", "eprojectstatus", "0");
        declared2 = id("rdesd_sbxmxx", "number", "SB02", "name", "新工艺", "org", org, "status", "C", "eprojectstatus", "1");
        project1 = project("YF01", "XM01", declared1);
        project2 = project("YF02", "XM02", declared2);
        // Salary is a leaf cost type under the fixed LABOUR parent id.
        salary = id("rdesd_cost_type", "number", "0101", "longnumber", "01.0101", "name", "工资薪金", "parent", LABOUR, "isleaf", true,
                "status", "C", "enable", "1");
        // The data source row's name is the voucher entity's id, and both rules' entries point at
        // this row.
        source = id("tctb_custom_datasource", "name", "tdm_recording_voucher_new");
        // The gathering rule filters on voucher type 记 and books its matches to salary with pay
        // type cost. The apportionment rule matches only voucher 0003 and splits it by the same
        // share type the work hours carry, grouped by tax org.
        DynamicObject gathering = rule("rdesd_rule_fygjlx", source, "[{\"field\":\"vouchertype\",\"op\":\"=\",\"value\":\"记\"}]");
        gathering.getDynamicObjectCollection("entryentity").get(0).set("costtype", salary);
        gathering.getDynamicObjectCollection("entryentity").get(0).set("paytype", "cost");
        DynamicObject apportion = rule("rdesd_rule_fyftgz", source, "[{\"field\":\"vouchercode\",\"op\":\"=\",\"value\":\"0003\"}]");
        apportion.getDynamicObjectCollection("entryentity").get(0).set("groupdime", "taxorg");
        apportion.getDynamicObjectCollection("entryentity").get(0).set("sharetype", 1579822450672404480L);
        // rule saves nothing itself, so both rules are saved together only after their entry
        // fields are set.
        SaveServiceHelper.save(new DynamicObject[]{gathering, apportion});
        voucher("0001", "XM01", 1000, "10");
        voucher("0002", "XM02", 500, "15");
        // Voucher 0003 has no project, so it reaches projects only through apportionment. Hours of
        // 30 and 10 split its 800 into 600 and 200.
        voucher("0003", null, 800, "20");
        for (Object[] hours : new Object[][]{{project1, 30}, {project2, 10}}) {
            // Each hours row covers all of March for person E1 and carries the apportionment
            // rule's share type.
            save("tdm_rd_workhours_detail", "startdate", date(YEAR + "-03-01"), "enddate", date(YEAR + "-03-31"), "taxorg", org,
                    "personno", "E1", "devproject", hours[0], "workhours", new BigDecimal((Integer) hours[1]), "sharetype", 1579822450672404480L);
        }
    }

    /**
     * Saves a tax project numbered baseProject and then an enabled R&D project that links to it
     * and to the declared project, starting at START; it returns the R&D project's id.
     */
    private long project(String number, String baseProject, long declared) {
        long base = id("bastax_taxproject", "number", baseProject, "name", "项目" + baseProject, "taxorg", org);
        return id("rdesd_yfxmxx", "number", number, "name", "研发" + number, "org", org, "baseproject", base, "sbxmxx", declared,
                "status", "C", "enable", "1", "sfkjjkc", "1", "xmle", "zzyf", "start", START);
    }

    /**
     * Builds an unsaved, enabled private rule for the test org with one entry row that reads
     * source under condition, a JSON list of field filters. The caller sets the rest of the entry
     * and saves it.
     */
    DynamicObject rule(String entity, long source, String condition) {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject(entity);
        rule.set("number", entity);
        rule.set("org", org);
        rule.set("enable", true);
        rule.set("ruletype", "private");
        DynamicObjectCollection entries = rule.getDynamicObjectCollection("entryentity");
        DynamicObject entry = new DynamicObject(entries.getDynamicObjectType());
        entry.set("table", source);
        entry.set("conditionjson", condition);
        entries.add(entry);
        return rule;
    }

    /**
     * A null project gives a voucher without one; otherwise the tax project with that number must
     * already exist, since the first match is taken. The saved voucher is a single 记 row in March
     * of YEAR, with debit and balance equal to the amount and a zero credit.
     */
    void voucher(String code, String project, int debit, String day) {
        Object projectId = project == null ? null : BusinessDataServiceHelper.load("bastax_taxproject", "id",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("number", "=", project)})[0].getPkValue();
        save("tdm_recording_voucher_new", "org", org, "accountyear", String.valueOf(YEAR), "accountperiod", "03", "project", projectId,
                "voucherdate", date(YEAR + "-03-" + day), "vouchercode", code, "voucherrow", "1", "vouchertype", "记",
                "voucherremark", "研发支出" + code, "debitlocalcurrency", new BigDecimal(debit), "creditlocalcurrency", BigDecimal.ZERO,
                "balance", new BigDecimal(debit));
    }
}
