/*
 * Checks ApportionRatioBusiness.generateApportionRatio for the first quarter: each test adds work
 * hours, weights and expense lines through ApportionData, runs the generation for data.org, then
 * reads back the ratio rows and the left-tree rows. ratios() renders each ratio row as group key,
 * month, project and weight/total=ratio. tree() renders each tree entry as dimension and share
 * type, so whole result sets are compared as lists.
 */
package kd.taxc.rdesd.business.apportion;

import static kd.taxc.rdesd.business.apportion.ApportionData.END;
import static kd.taxc.rdesd.business.apportion.ApportionData.START;
import static kd.taxc.rdesd.business.apportion.ApportionData.WORK_HOURS;
import static kd.taxc.rdesd.business.apportion.ApportionData.date;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

class ApportionRatioBusinessTest {

    /**
     * A new instance per test method, so each test gets freshly cleared data with both default
     * rules.
     */
    private final ApportionData data = new ApportionData();

    /** 私有规则按税务组织、研发工时，共享规则按成本中心、工作量，两个月两个项目 */
    @Test
    void generatesMonthlyRatiosAndTreeForPrivateAndSharedRules() {
        // January work hours: project1 has 20+10=30 and project2 has 10, of 40 in total, giving
        // 0.75 and 0.25; February has 5 and 15 of 20, giving 0.25 and 0.75.
        data.workHours("2024-01", "E1", data.project1, 20);
        data.workHours("2024-01", "E2", data.project1, 10);
        data.workHours("2024-01", "E2", data.project2, 10);
        data.workHours("2024-02", "E1", data.project1, 5);
        data.workHours("2024-02", "E2", data.project2, 15);
        // Weights exist only for January, so the cost-center group yields January rows alone: 1/4
        // and 3/4.
        data.apportionWeight("2024-01", data.project1, 1);
        data.apportionWeight("2024-01", data.project2, 3);
        // At least one line to apportion is needed, or only the tree is written, as the third test
        // shows.
        data.line(data.voucher(data.org, "01", "0001"), "2024-01-15", 1000);

        new ApportionRatioBusiness().generateApportionRatio(data.org, START, END);

        assertEquals(List.of(
                        "taxorg_" + WORK_HOURS + " 2024-01-01..2024-01-31 " + data.project1 + " 30/40=0.7500000000",
                        "taxorg_" + WORK_HOURS + " 2024-01-01..2024-01-31 " + data.project2 + " 10/40=0.2500000000",
                        "taxorg_" + WORK_HOURS + " 2024-02-01..2024-02-29 " + data.project1 + " 5/20=0.2500000000",
                        "taxorg_" + WORK_HOURS + " 2024-02-01..2024-02-29 " + data.project2 + " 15/20=0.7500000000",
                        "costcenter_" + data.workload + " 2024-01-01..2024-01-31 " + data.project1 + " 1/4=0.2500000000",
                        "costcenter_" + data.workload + " 2024-01-01..2024-01-31 " + data.project2 + " 3/4=0.7500000000"),
                ratios());
        // One tree entry per group dimension, sorted by dimension name, so costcenter precedes
        // taxorg.
        assertEquals(List.of("costcenter " + data.workload, "taxorg " + WORK_HOURS), tree());
    }

    /** 某月工时合计为零时该月比例为零，别的月份照常生成 */
    @Test
    void monthWithZeroTotalGetsZeroRatios() {
        data.workHours("2024-01", "E1", data.project1, 20);
        // Zero hours still give February rows, with 0/0 shown as ratio 0, and the run does not
        // fail.
        data.workHours("2024-02", "E1", data.project1, 0);
        data.workHours("2024-02", "E2", data.project2, 0);
        data.line(data.voucher(data.org, "01", "0001"), "2024-01-15", 1000);

        new ApportionRatioBusiness().generateApportionRatio(data.org, START, END);

        assertEquals(List.of(
                        "taxorg_" + WORK_HOURS + " 2024-01-01..2024-01-31 " + data.project1 + " 20/20=1.0000000000",
                        "taxorg_" + WORK_HOURS + " 2024-02-01..2024-02-29 " + data.project1 + " 0/0=0",
                        "taxorg_" + WORK_HOURS + " 2024-02-01..2024-02-29 " + data.project2 + " 0/0=0"),
                ratios());
    }

    /** 本期只有已关联基础项目或不需分摊的行时，只写左侧树 */
    @Test
    void writesOnlyTheTreeWithoutLinesToApportion() {
        data.workHours("2024-01", "E1", data.project1, 20);
        // One line gets a base project and the other is marked withinallocate "0"; both are saved
        // again so the stored rows carry the changes.
        DynamicObject assigned = data.line(data.voucher(data.org, "01", "0001"), "2024-01-15", 1000);
        assigned.set("baseproject", ApportionData.save("bastax_taxproject", "number", "BP1").getLong("id"));
        DynamicObject notToApportion = data.line(data.voucher(data.org, "01", "0002"), "2024-01-16", 500);
        notToApportion.set("withinallocate", "0");
        SaveServiceHelper.save(new DynamicObject[]{assigned, notToApportion});

        new ApportionRatioBusiness().generateApportionRatio(data.org, START, END);

        // No ratio rows at all, yet the tree still lists both rule dimensions.
        assertEquals(List.of(), ratios());
        assertEquals(List.of("costcenter " + data.workload, "taxorg " + WORK_HOURS), tree());
    }

    /** 按员工分组时按工号、姓名汇总，比例的分母是该员工当月的工时 */
    @Test
    void staffNumberGroupsByPersonAndKeepsName() {
        // An extra private rule grouped by staff number, with no condition.
        data.rule(data.org, "private", true, "staffnumber", WORK_HOURS, null);
        // E7 has 6+2=8 hours, so 6/8=0.75 and 2/8=0.25; E8 works only on project2, so 4/4=1.
        data.workHours("2024-03", "E7", data.project1, 6);
        data.workHours("2024-03", "E7", data.project2, 2);
        data.workHours("2024-03", "E8", data.project2, 4);
        data.line(data.voucher(data.org, "03", "0001"), "2024-03-15", 1000);

        new ApportionRatioBusiness().generateApportionRatio(data.org, START, END);

        List<String> staff = new ArrayList<>();
        // Filtered on groupdime alone, so only the staff-number rule's rows are read, ordered by
        // person, then project.
        for (DynamicObject row : QueryServiceHelper.query("rdesd_fzz_ftbl_tp", "personno,personname,devproject,shareratio",
                new QFilter[]{new QFilter("groupdime", "=", "staffnumber")}, "personno,devproject")) {
            staff.add(row.getString("personno") + " " + row.getString("personname") + " " + row.getLong("devproject") + " " + row.getBigDecimal("shareratio"));
        }
        assertEquals(List.of("E7 员工E7 " + data.project1 + " 0.7500000000", "E7 员工E7 " + data.project2 + " 0.2500000000",
                "E8 员工E8 " + data.project2 + " 1.0000000000"), staff);
    }

    /** 停用的私有规则、别的组织的私有规则、共享给别的组织或非分摊类型的规则都不取；重算先删掉本期旧数据 */
    @Test
    void ignoresRulesNotInForceForTheOrgAndReplacesOldRows() {
        // Deleting all sharing rows takes the default shared rule out of org's reach; the default
        // private rule is deleted below, so no default rule remains.
        DeleteServiceHelper.delete("rdesd_rule_sharing", null);
        // Each added rule fails one condition: it is disabled, owned by otherOrg, shared to
        // otherOrg, or shared to org with type fygjlx instead of fyftgz.
        data.rule(data.org, "private", false, "staffnumber", WORK_HOURS, null);
        data.rule(data.otherOrg, "private", true, "staffnumber", WORK_HOURS, null);
        DeleteServiceHelper.delete("rdesd_rule_fyftgz", new QFilter[]{new QFilter("id", "=", data.privateRule)});
        data.share(data.otherOrg, data.rule(data.otherOrg, "public", true, "staffnumber", WORK_HOURS, null), "fyftgz");
        data.share(data.org, data.rule(data.otherOrg, "public", true, "staffnumber", WORK_HOURS, null), "fygjlx");
        data.workHours("2024-01", "E1", data.project1, 20);
        data.line(data.voucher(data.org, "01", "0001"), "2024-01-15", 1000);
        // Stale rows for this org and period; they must be gone afterwards, which shows that a run
        // replaces the period's old ratio and tree rows.
        ApportionData.save("rdesd_fzz_ftbl_tp", "taxorg", data.org, "startdate", date("2024-01-01"), "enddate", date("2024-01-31"));
        ApportionData.save("rdesd_fzz_ftbl_lefttree", "taxorg", data.org, "startdate", START, "enddate", END, "groupdime", "taxorg");

        new ApportionRatioBusiness().generateApportionRatio(data.org, START, END);

        assertEquals(List.of(), ratios());
        assertEquals(List.of(), tree());
    }

    /**
     * Weight and total go through stripTrailingZeros, so 30 prints as 30 whatever the stored
     * scale, while shareratio prints with its stored scale, e.g. 0.7500000000. Rows are ordered by
     * group key descending, so taxorg_ keys come before costcenter_ keys.
     */
    private List<String> ratios() {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("rdesd_fzz_ftbl_tp",
                "groupkey,startdate,enddate,devproject,weight,weightsum,shareratio", new QFilter[]{new QFilter("taxorg", "=", data.org)},
                "groupkey desc,startdate,devproject")) {
            rows.add(row.getString("groupkey") + " " + DateUtils.format(row.getDate("startdate"), "yyyy-MM-dd") + ".."
                    + DateUtils.format(row.getDate("enddate"), "yyyy-MM-dd") + " " + row.getLong("devproject") + " "
                    + row.getBigDecimal("weight").stripTrailingZeros().toPlainString() + "/"
                    + row.getBigDecimal("weightsum").stripTrailingZeros().toPlainString() + "=" + row.getBigDecimal("shareratio"));
        }
        return rows;
    }

    /**
     * Reads the tree sub-entries with sharetype aliased, giving one string per entry row for org
     * and the quarter.
     */
    private List<String> tree() {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("rdesd_fzz_ftbl_lefttree", "groupdime,entryentity.sharetype as sharetype",
                new QFilter[]{new QFilter("taxorg", "=", data.org), new QFilter("startdate", "=", START), new QFilter("enddate", "=", END)},
                "groupdime")) {
            rows.add(row.getString("groupdime") + " " + row.getLong("sharetype"));
        }
        return rows;
    }
}
