/*
 * Checks CostApportionBusiness against ratios generated in setup. For each expense line a rule
 * matches, there is one result row per project holding the line's debit and balance times that
 * project's ratio for the line's month and the rule's group. results() reads rows back for org and
 * the quarter, ordered by line id, project and ratio, so each test compares whole lists. Besides
 * full generation, the tests cover updateCostApportion on one edited line, empty inputs, and how a
 * data source's org field selects vouchers of related account orgs.
 */
package kd.taxc.rdesd.business.apportion;

import static kd.taxc.rdesd.business.apportion.ApportionData.END;
import static kd.taxc.rdesd.business.apportion.ApportionData.START;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CostApportionBusinessTest {

    private final ApportionData data = new ApportionData();
    private DynamicObject line1;
    private DynamicObject line2;

    /** 1 月工时 P1:P2 = 3:1，工作量 1:3；0001 号凭证只合私有规则，0002 号两条规则都合 */
    @BeforeEach
    void ratios() {
        // January ratios: work hours of 30:10 give 0.75/0.25 for the private rule's tax-org group,
        // and weights of 1:3 give 0.25/0.75 for the shared rule's cost-center group.
        data.workHours("2024-01", "E1", data.project1, 30);
        data.workHours("2024-01", "E2", data.project2, 10);
        data.apportionWeight("2024-01", data.project1, 1);
        data.apportionWeight("2024-01", data.project2, 3);
        // Both vouchers are type 记, so both lines meet the private rule; only line2's voucher code
        // 0002 also meets the shared rule.
        line1 = data.line(data.voucher(data.org, "01", "0001"), "2024-01-15", 1000);
        line2 = data.line(data.voucher(data.org, "01", "0002"), "2024-01-20", 200);
        new ApportionRatioBusiness().generateApportionRatio(data.org, START, END);
    }

    @Test
    void apportionsEachMatchedLineByTheRatiosOfItsMonthAndGroup() {
        new CostApportionBusiness().generateCostApportion(data.org, START, END);

        // line1 (1000) is split by one rule into 750 and 250 with repeatstatus 0; line2 (200) is
        // split by both rules into four rows, where 0.25 and 0.75 of 200 give 50 and 150 per
        // project, with repeatstatus 1.
        assertEquals(List.of(
                line1.getLong("id") + " " + data.project1 + " 0.7500000000 750.00 750.00 0",
                line1.getLong("id") + " " + data.project2 + " 0.2500000000 250.00 250.00 0",
                line2.getLong("id") + " " + data.project1 + " 0.2500000000 50.00 50.00 1",
                line2.getLong("id") + " " + data.project1 + " 0.7500000000 150.00 150.00 1",
                line2.getLong("id") + " " + data.project2 + " 0.2500000000 50.00 50.00 1",
                line2.getLong("id") + " " + data.project2 + " 0.7500000000 150.00 150.00 1"), results());
    }

    @Test
    void updateAddsOrRemovesTheResultsOfOneEditedLine() {
        CostApportionBusiness business = new CostApportionBusiness();
        business.generateCostApportion(data.org, START, END);

        // A base project takes line1 out of apportioning, so its two rows go and line2's four
        // remain.
        line1.set("baseproject", ApportionData.save("bastax_taxproject", "number", "BP1").getLong("id"));
        update(business, line1);
        assertEquals(4, results().size());

        // Clearing the base project brings line1's two rows back, 6 in all.
        line1.set("baseproject", null);
        update(business, line1);
        assertEquals(6, results().size());

        // With withinallocate "0", line2's four rows go and only line1's remain.
        line2.set("withinallocate", "0");
        update(business, line2);
        assertEquals(List.of(line1.getLong("id") + " " + data.project1 + " 0.7500000000 750.00 750.00 0",
                line1.getLong("id") + " " + data.project2 + " 0.2500000000 250.00 250.00 0"), results());
    }

    /** 没有待分摊行或没有比例时不生成，且删掉本期旧结果 */
    @Test
    void writesNothingWithoutLinesOrRatios() {
        CostApportionBusiness business = new CostApportionBusiness();
        business.generateCostApportion(data.org, START, END);
        // With all ratios deleted, a rerun writes nothing and also removes the results of the
        // first run.
        DeleteServiceHelper.delete("rdesd_fzz_ftbl_tp", null);
        business.generateCostApportion(data.org, START, END);
        assertEquals(List.of(), results());

        new ApportionRatioBusiness().generateApportionRatio(data.org, START, END);
        // Ratios are back but no lines remain, so the rerun again leaves no results.
        DeleteServiceHelper.delete("rdesd_fzzmx_wft_tp", null);
        business.generateCostApportion(data.org, START, END);
        assertEquals(List.of(), results());
    }

    /** 数据源配了组织字段时按税务组织与核算组织的关系取凭证；期间以外、年度以外的凭证不取 */
    @Test
    void takesVouchersOfTheRelatedAccountOrgsWithinThePeriod() {
        // The org field makes the data source take vouchers of account orgs related to the tax
        // org, here otherOrg only; the setup lines are deleted.
        orgField(data.dataSource);
        ApportionData.save("tctb_taxorg_relation", "taxorg", data.org, "org", data.otherOrg);
        DeleteServiceHelper.delete("rdesd_fzzmx_wft_tp", null);
        // Of these four lines only the first qualifies: org's own voucher is not from a related
        // account org, period 04 is outside the quarter, and the last voucher is moved to 2023.
        DynamicObject related = data.line(data.voucher(data.otherOrg, "01", "0001"), "2024-01-15", 100);
        data.line(data.voucher(data.org, "01", "0001"), "2024-01-15", 100);
        data.line(data.voucher(data.otherOrg, "04", "0001"), "2024-01-15", 100);
        DynamicObject lastYear = BusinessDataServiceHelper.loadSingle(data.voucher(data.otherOrg, "01", "0001"), "tdm_recording_voucher_new");
        lastYear.set("accountyear", "2023");
        SaveServiceHelper.save(new DynamicObject[]{lastYear});
        data.line(lastYear.getLong("id"), "2024-01-15", 100);

        new CostApportionBusiness().generateCostApportion(data.org, START, END);

        // Only the private rule applies to code 0001, so 100 is split 75/25.
        assertEquals(List.of(related.getLong("id") + " " + data.project1 + " 0.7500000000 75.00 75.00 0",
                related.getLong("id") + " " + data.project2 + " 0.2500000000 25.00 25.00 0"), results());
    }

    /** 每条规则按它自己的数据源取账簿组织：共享规则的数据源配了组织字段，取关联核算组织的凭证，私有规则仍取本组织的 */
    @Test
    void eachRuleTakesTheAccountOrgsOfItsOwnDataSource() {
        // A second data source with the org field is set on the shared rule only; the private rule
        // keeps the original source.
        long relatedSource = ApportionData.save("tctb_custom_datasource", "name", "tdm_recording_voucher_new").getLong("id");
        orgField(relatedSource);
        DynamicObject shared = BusinessDataServiceHelper.loadSingle(data.sharedRule, "rdesd_rule_fyftgz");
        shared.getDynamicObjectCollection("entryentity").get(0).set("table", relatedSource);
        SaveServiceHelper.save(new DynamicObject[]{shared});
        ApportionData.save("tctb_taxorg_relation", "taxorg", data.org, "org", data.otherOrg);
        DynamicObject related = data.line(data.voucher(data.otherOrg, "01", "0002"), "2024-01-20", 400);

        new CostApportionBusiness().generateCostApportion(data.org, START, END);

        // line2's org voucher no longer meets the shared rule, whose source now reads otherOrg's
        // vouchers, so each line is split by one rule with repeatstatus 0: line2 becomes 150/50 by
        // hours, and related (400) becomes 100/300 by weights.
        assertEquals(List.of(
                line1.getLong("id") + " " + data.project1 + " 0.7500000000 750.00 750.00 0",
                line1.getLong("id") + " " + data.project2 + " 0.2500000000 250.00 250.00 0",
                line2.getLong("id") + " " + data.project1 + " 0.7500000000 150.00 150.00 0",
                line2.getLong("id") + " " + data.project2 + " 0.2500000000 50.00 50.00 0",
                related.getLong("id") + " " + data.project1 + " 0.2500000000 100.00 100.00 0",
                related.getLong("id") + " " + data.project2 + " 0.7500000000 300.00 300.00 0"), results());
    }

    /**
     * Adds one field row with role orgstate pointing at the voucher entity's org field, then saves
     * the data source.
     */
    private void orgField(long dataSourceId) {
        DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(dataSourceId, "tctb_custom_datasource");
        DynamicObjectCollection roles = dataSource.getDynamicObjectCollection("fieldentity");
        DynamicObject role = new DynamicObject(roles.getDynamicObjectType());
        role.set("role", "orgstate");
        role.set("field", "tdm_recording_voucher_new.org");
        roles.add(role);
        SaveServiceHelper.save(new DynamicObject[]{dataSource});
    }

    /**
     * Saves the edited line first, then passes a fresh load of it, so the business code sees the
     * stored state.
     */
    private void update(CostApportionBusiness business, DynamicObject line) {
        SaveServiceHelper.save(new DynamicObject[]{line});
        business.updateCostApportion(data.org, START, END, BusinessDataServiceHelper.loadSingle(line.getLong("id"), "rdesd_fzzmx_wft_tp"));
    }

    /**
     * Amounts print with their stored scale, e.g. 750.00.
     */
    private List<String> results() {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("rdesd_fzz_ftjg_tp",
                "gjfyid,yfxmxx,shareratio,debitlocalcurrency,balancelocalcurrency,repeatstatus",
                new QFilter[]{new QFilter("taxorg", "=", data.org), new QFilter("skssqq", "=", START), new QFilter("skssqz", "=", END)},
                "gjfyid,yfxmxx,shareratio")) {
            rows.add(row.getLong("gjfyid") + " " + row.getLong("yfxmxx") + " " + row.getBigDecimal("shareratio") + " "
                    + row.getBigDecimal("debitlocalcurrency") + " " + row.getBigDecimal("balancelocalcurrency") + " " + row.getString("repeatstatus"));
        }
        return rows;
    }
}
