/*
 * Drives the rdesd_fzz_create wizard through Forms.open and checks the visible outcome: model
 * values, the step page in the tabcontent container, the visible buttons and the notifications.
 * Between operations the tests read and change stored rows directly with the query, load, save and
 * delete helpers. The tests expect the temporary `_tp` ledger tables to hold rows once the wizard
 * is open, expect recalc to rebuild them, and expect save to copy them to the saved tables under a
 * single rdesd_draft_main row. The private helpers turn wizard state into strings and lists so
 * that each assertion compares one value.
 */
package kd.taxc.rdesd.formplugin;

import static kd.taxc.rdesd.formplugin.Data.date;
import static kd.taxc.rdesd.formplugin.LedgerData.END;
import static kd.taxc.rdesd.formplugin.LedgerData.START;
import static kd.taxc.rdesd.formplugin.LedgerData.YEAR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.FormView;
import standin.Forms;

/**
 * 研发辅助账分步编制（rdesd_fzz_create），经页面宿主打开。
 */
class WizardTest {

    /**
     * JUnit creates a new test instance for each test method, so every test gets its own
     * LedgerData; its org, project, declared-project and salary ids are the expected values below.
     */
    private final LedgerData data = new LedgerData();

    /**
     * Holds the draft number that the wizard puts in its model; the opening test expects twelve
     * digits.
     */
    private static String draftNumber(FormView wizard) {
        return (String) wizard.getModel().getValue("draftnumber");
    }

    /**
     * Both parts come from the show parameter of the form in tabcontent, so the result names the
     * step page shown now and its mode, for example "rdesd_fzzbz_page1 EDIT".
     */
    private static String step(FormView wizard) {
        return wizard.getContainer("tabcontent").getFormShowParameter().getFormId() + " "
                + wizard.getContainer("tabcontent").getFormShowParameter().getCustomParam("OperationStatus");
    }

    /**
     * The keys are checked in this fixed order, so the result is always in this order whatever the
     * layout, and List.of comparisons depend on it.
     */
    private static List<String> visibleButtons(FormView wizard) {
        List<String> visible = new ArrayList<>();
        for (String key : new String[]{"save", "edit", "recalc", "cancel_edit", "close", "forward", "next"}) {
            if (wizard.isVisible(key)) {
                visible.add(key);
            }
        }
        return visible;
    }

    /**
     * Reads the entry rows of the step page in tabcontent, not of the wizard itself, as "base
     * project number/declared project number", for example "XM01/SB01", in entry order.
     */
    private static List<String> projects(FormView wizard) {
        List<String> numbers = new ArrayList<>();
        wizard.getContainer("tabcontent").getModel().getEntryEntity("entryentity")
                .forEach(row -> numbers.add(row.getString("baseprojectnumber") + "/" + row.getString("sbxmxxnumber")));
        return numbers;
    }

    /** 打开：当前税务组织、今年、年度汇算、编码规则给的底稿号，第一步在 tabcontent 中 */
    @Test
    void opensOnTheCurrentTaxOrgAndThisYear() {
        FormView wizard = Forms.open("rdesd_fzz_create");

        assertEquals(data.org, ((DynamicObject) wizard.getModel().getValue("orgid")).getLong("id"));
        assertEquals(START + " " + END + " hsqj", wizard.getModel().getValue("skssqq") + " " + wizard.getModel().getValue("skssqz") + " "
                + wizard.getModel().getValue("version"));
        assertTrue(draftNumber(wizard).matches("\\d{12}"));
        assertEquals("rdesd_fzzbz_page1 EDIT", step(wizard));
        assertEquals(String.valueOf(data.org), wizard.getContainer("tabcontent").getFormShowParameter().getCustomParam("orgid"));
        // On the first step save and forward are hidden; only recalc, cancel_edit and next show.
        assertEquals(List.of("recalc", "cancel_edit", "next"), visibleButtons(wizard));
        assertEquals("process", wizard.getControlMetadata("step1").get("status"));
        assertEquals(List.of(), wizard.getNotifications());

        // Opens the wizard a second time as a hyperlink would, with isHyperLinkClick "Y" and a
        // period that ends on -09-30; the wizard is expected to take this period, choose version
        // dsyj and pass skssqz on to the step page as text.
        FormShowParameter link = new FormShowParameter();
        link.setFormId("rdesd_fzz_create");
        link.setCustomParam("isHyperLinkClick", "Y");
        link.setCustomParam("orgid", String.valueOf(data.org));
        link.setCustomParam("skssqq", YEAR + "-01-01");
        link.setCustomParam("skssqz", YEAR + "-09-30");
        FormView linked = Forms.open(link);
        assertEquals(date(YEAR + "-09-30") + " dsyj", linked.getModel().getValue("skssqz") + " " + linked.getModel().getValue("version"));
        assertEquals(YEAR + "-09-30", linked.getContainer("tabcontent").getFormShowParameter().getCustomParam("skssqz"));
    }

    /** 期间与版本：前三季度换为预缴版本；不合报表期限、清空日期都被拒绝；换组织被许可检查拒绝 */
    @Test
    void periodVersionAndOrgChanges() {
        FormView wizard = Forms.open("rdesd_fzz_create");
        // Moving the end date to the end of the third quarter switches the version to dsyj and
        // forwards the new date to the step page.
        wizard.set("skssqz", date(YEAR + "-09-30"));
        assertEquals("dsyj", wizard.getModel().getValue("version"));
        assertEquals(YEAR + "-09-30", wizard.getContainer("tabcontent").getFormShowParameter().getCustomParam("skssqz"));

        // The three changes that follow are each refused. Notifications pile up in order, so the
        // list below holds all four messages: one from the end date, one from the cleared start
        // date, and two from the org change (licence, then empty org).
        wizard.set("skssqz", date(YEAR + "-06-30"));
        wizard.set("skssqq", null);
        wizard.set("orgid", Data.id("bos_org", "number", "B01", "name", "分公司"));

        assertEquals(List.of("error: 所属期起、止不满足报表期限要求，请修改", "error: 所属税期起不存在", "error: 没有应用“rdesd”的许可，不能选用该组织。", "error: 组织不能为空"), wizard.getNotifications());
        // A refused org leaves the field empty; the previous org is not restored.
        assertNull(wizard.getModel().getValue("orgid"));
    }

    /** 下一步、上一步与步骤点击；编辑中不能跳步；没有研发项目时拒绝 */
    @Test
    void navigatesBetweenSteps() {
        FormView wizard = Forms.open("rdesd_fzz_create");
        // From page1, next opens page2 still in EDIT, where save and forward become visible.
        wizard.operate("next");
        assertEquals("rdesd_fzzbz_page2 EDIT", step(wizard));
        assertEquals(List.of("save", "recalc", "cancel_edit", "forward", "next"), visibleButtons(wizard));
        // step4 is two steps ahead; while editing the wizard stays on page2.
        wizard.click("step4");
        assertEquals("rdesd_fzzbz_page2 EDIT", step(wizard));
        // After a step3 click and one forward, the wizard is expected back on page2.
        wizard.click("step3");
        wizard.operate("forward");
        assertEquals("rdesd_fzzbz_page2 EDIT", step(wizard));
        // Clicking an earlier step is allowed while editing.
        wizard.click("step1");
        assertEquals("rdesd_fzzbz_page1 EDIT", step(wizard));

        // Disabling both projects leaves no project for the period, so next is refused and the
        // wizard stays on page1.
        for (long project : new long[]{data.project1, data.project2}) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle(project, "rdesd_yfxmxx");
            row.set("enable", "0");
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
        wizard.operate("next");
        assertEquals("rdesd_fzzbz_page1 EDIT", step(wizard));
        assertEquals(List.of("error: 研发项目信息为空，无需编制辅助账。"), wizard.getNotifications());
    }

    /** 重算：归集凭证、分摊比例、分摊、已分摊明细、明细账与汇总账的临时表 */
    @Test
    void recalculatesTheTemporaryLedgers() {
        FormView wizard = Forms.open("rdesd_fzz_create");
        // Limits the wft and ftjg queries to the current tax org.
        QFilter[] period = {new QFilter("taxorg", "=", data.org)};
        // Changes the code of any one temporary line to "改过"; the expected list after recalc has
        // only 0001 to 0003, so recalc rebuilds the table instead of keeping the edit.
        DynamicObject line = QueryServiceHelper.queryOne("rdesd_fzzmx_wft_tp", "id", null);
        DynamicObject row = BusinessDataServiceHelper.loadSingle(line.getPkValue(), "rdesd_fzzmx_wft_tp");
        row.set("vouchercode", "改过");
        SaveServiceHelper.save(new DynamicObject[]{row});

        wizard.operate("recalc");

        List<String> lines = new ArrayList<>();
        for (DynamicObject wft : QueryServiceHelper.query("rdesd_fzzmx_wft_tp",
                "vouchercode,yfxmxx,sbxm,cost,precost,withinallocate,repeatstatus,balancelocalcurrency", period, "vouchercode")) {
            // One string per line: voucher code, project id, declared project id, whether the cost
            // is the salary cost type, precost, withinallocate and repeatstatus joined, and the
            // balance as an int.
            lines.add(wft.getString("vouchercode") + " " + wft.getLong("yfxmxx") + " " + wft.getLong("sbxm") + " " + (wft.getLong("cost") == data.salary)
                    + " " + wft.getLong("precost") + " " + wft.getString("withinallocate") + wft.getString("repeatstatus") + " "
                    + wft.getBigDecimal("balancelocalcurrency").intValue());
        }
        // Vouchers 0001 and 0002 belong to a project each. Voucher 0003 has no project (ids 0),
        // carries flags "10" and its 800 is shared out below.
        assertEquals(List.of("0001 " + data.project1 + " " + data.declared1 + " true " + LedgerData.LABOUR + " 00 1000",
                "0002 " + data.project2 + " " + data.declared2 + " true " + LedgerData.LABOUR + " 00 500",
                "0003 0 0 true " + LedgerData.LABOUR + " 10 800"), lines);
        // The two shares, ordered by project, add up to voucher 0003: 600 + 200 = 800.
        assertEquals(List.of("600.00", "200.00"), column("rdesd_fzz_ftjg_tp", "balancelocalcurrency", period, "yfxmxx"));
        // Per project: 1000 + 600 = 1600 and 500 + 200 = 700.
        assertEquals(List.of("1600.00", "700.00"), column("rdesd_fzz_zc_info_tp", "ryrgxj", new QFilter[]{new QFilter("org", "=", data.org)}, "xmbh"));
        assertEquals(List.of("1600.00", "700.00"), column("rdesd_fzz_hz_entity_tp", "ryrg", null, "xmbh"));
        DynamicObject summary = QueryServiceHelper.queryOne("rdesd_fzz_hz_info_tp", "fyhryrgxj,jehjqwxxjxj,jehjjjkcxj,nsrsbh", null);
        // 1600 + 700 = 2300 appears in all three summary fields.
        assertEquals("2300 2300 2300 91330100MA27XXXX1X", summary.getBigDecimal("fyhryrgxj").intValue() + " "
                + summary.getBigDecimal("jehjqwxxjxj").intValue() + " " + summary.getBigDecimal("jehjjjkcxj").intValue() + " "
                + summary.getString("nsrsbh"));
        // recalc leaves the wizard on page1 in EDIT.
        assertEquals("rdesd_fzzbz_page1 EDIT", step(wizard));
    }

    /** 重算时对上的研发项目没有基础项目（凭证的成本中心只对应它，或它是唯一的项目）：不属项目的凭证照常归集，不关联项目 */
    @Test
    void recalculatesWhenTheMatchedProjectHasNoBaseProject() {
        // Sets up a project without a base project: the rule's collecttype becomes "1", project2
        // loses its base project and gets cost center C01, and voucher 0003 is moved to that cost
        // center. The three rows are saved in one call.
        long costCenter = Data.id("bos_costcenter", "number", "C01");
        DynamicObject rule = BusinessDataServiceHelper.load("rdesd_rule_fygjlx", "id,collecttype", null)[0];
        rule.set("collecttype", "1");
        DynamicObject project = BusinessDataServiceHelper.loadSingle(data.project2, "rdesd_yfxmxx");
        project.set("baseproject", null);
        project.set("gjysz", costCenter);
        DynamicObject voucher = BusinessDataServiceHelper.load("tdm_recording_voucher_new", "id,costcenter",
                new QFilter[]{new QFilter("vouchercode", "=", "0003")})[0];
        voucher.set("costcenter", costCenter);
        SaveServiceHelper.save(new DynamicObject[]{rule, project, voucher});
        QFilter[] line = {new QFilter("vouchercode", "=", "0003")};

        FormView wizard = Forms.open("rdesd_fzz_create");
        // Right after opening, the line of voucher 0003 is still collected but has no project (0).
        assertEquals(0L, QueryServiceHelper.queryOne("rdesd_fzzmx_wft_tp", "yfxmxx", line).getLong("yfxmxx"));

        // Deleting project1 leaves project2 as the only project, and clearing the temporary
        // details makes recalc rebuild them; voucher 0003 must still stay unlinked.
        DeleteServiceHelper.delete("rdesd_yfxmxx", new QFilter[]{new QFilter("id", "=", data.project1)});
        DeleteServiceHelper.delete("rdesd_fzzmx_wft_tp", null);
        wizard.operate("recalc");
        assertEquals(0L, QueryServiceHelper.queryOne("rdesd_fzzmx_wft_tp", "yfxmxx", line).getLong("yfxmxx"));
    }

    /** 保存：第一步快照、临时表复制到正式表、底稿只建一次，转为查看 */
    @Test
    void savesTheLedgersAndTheDraftOnce() {
        FormView wizard = Forms.open("rdesd_fzz_create");
        // Saves on page1 (the project snapshot), moves to page2, switches to edit and saves again.
        wizard.operate("save");
        wizard.operate("next");
        wizard.operate("edit");
        wizard.operate("save");

        // The draft takes its bill number from the wizard model, status A, the version and the tax
        // org.
        DynamicObject draft = QueryServiceHelper.queryOne("rdesd_draft_main", "billno,billstatus,version,taxorg", null);
        assertEquals(draftNumber(wizard) + " A hsqj " + data.org, draft.getString("billno") + " " + draft.getString("billstatus") + " "
                + draft.getString("version") + " " + draft.getLong("taxorg"));
        // Two saves still leave a single draft row.
        assertEquals(1, QueryServiceHelper.query("rdesd_draft_main", "id", null).size());
        // One snapshot row for each of the two projects shown on step one.
        assertEquals(2, QueryServiceHelper.query("rdesd_fzz_xm", "id", null).size());
        for (String table : new String[]{"rdesd_fzzmx_wft", "rdesd_fzz_ftbl", "rdesd_fzz_ftjg", "rdesd_fzzmx_yft", "rdesd_fzz_zc_info",
                "rdesd_fzz_zc_entity", "rdesd_fzz_hz_info", "rdesd_fzz_hz_entity"}) {
            // Each saved table must have as many rows as its `_tp` copy; the table name is the
            // assertion message, so a failure names the table.
            assertEquals(QueryServiceHelper.query(table + "_tp", "id", null).size(), QueryServiceHelper.query(table, "id", null).size(), table);
        }
        // After save the wizard is on page2 in VIEW, where edit and close replace save, recalc and
        // cancel_edit.
        assertEquals("rdesd_fzzbz_page2 VIEW", step(wizard));
        assertEquals(List.of("edit", "close", "forward", "next"), visibleButtons(wizard));
        // One success message for each save.
        assertEquals(List.of("success: 保存成功", "success: 保存成功"), wizard.getNotifications());
    }

    /** 保存的拒绝：没有研发项目、底稿已提交、已有别的底稿号 */
    @Test
    void saveRefusals() {
        FormView wizard = Forms.open("rdesd_fzz_create");
        // Another draft for the same org and period, in status A, makes the first save fail as a
        // duplicate.
        DynamicObject other = Data.save("rdesd_draft_main", "billno", "OTHER", "billstatus", "A", "taxorg", data.org, "startdate", START,
                "enddate", END);
        wizard.operate("save");
        // With that draft in status B, the second save fails as already submitted.
        other.set("billstatus", "B");
        SaveServiceHelper.save(new DynamicObject[]{other});
        wizard.operate("save");
        // With both projects marked sfkjjkc "2", the third save reports no project information
        // even though the submitted draft is still there, so the project check is reached first.
        for (long project : new long[]{data.project1, data.project2}) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle(project, "rdesd_yfxmxx");
            row.set("sfkjjkc", "2");
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
        wizard.operate("save");

        assertEquals(List.of("error: 该组织对应所属期的报表已生成,不允许重复生成。", "error: 申报表已经提交或已审核,不允许修改保存。",
                "error: 研发项目信息为空，无需编制辅助账。"), wizard.getNotifications());
        // Every save was refused, so no snapshot rows were written.
        assertEquals(0, QueryServiceHelper.query("rdesd_fzz_xm", "id", null).size());
    }

    /** 编辑、取消编辑、关闭；第一步：编辑时取研发项目，查看时取保存的快照 */
    @Test
    void editCancelCloseAndStepOneProjects() {
        FormView wizard = Forms.open("rdesd_fzz_create");
        // In edit mode step one lists the projects from the live project data.
        assertEquals(List.of("XM01/SB01", "XM02/SB02"), projects(wizard));
        wizard.operate("save");
        // After the snapshot, project2 is relinked to declared1 (SB01).
        DynamicObject project = BusinessDataServiceHelper.loadSingle(data.project2, "rdesd_yfxmxx");
        project.set("sbxmxx", data.declared1);
        SaveServiceHelper.save(new DynamicObject[]{project});
        wizard.operate("next");
        wizard.operate("forward");
        assertEquals("rdesd_fzzbz_page1 VIEW", step(wizard));
        // In VIEW the page shows the saved snapshot, with project2 still on SB02 and in the
        // snapshot's order, not the live data.
        assertEquals(List.of("XM02/SB02", "XM01/SB01"), projects(wizard));

        // Deleting the saved details shows that entering edit refills the temporary table from the
        // saved one: the `_tp` table ends up empty.
        DeleteServiceHelper.delete("rdesd_fzzmx_wft", null);
        wizard.operate("next");
        wizard.operate("edit");
        assertEquals("rdesd_fzzbz_page2 EDIT", step(wizard));
        assertEquals(0, QueryServiceHelper.query("rdesd_fzzmx_wft_tp", "id", null).size());
        wizard.operate("forward");
        // Back in edit mode step one again reads live data, so project2 now shows SB01.
        assertEquals(List.of("XM01/SB01", "XM02/SB01"), projects(wizard));
        wizard.operate("cancel_edit");
        assertEquals("rdesd_fzzbz_page1 VIEW", step(wizard));
        wizard.operate("close");
        assertTrue(wizard.isClosed());

        // With no draft left, a new wizard has nothing to return to, so cancel_edit closes it.
        DeleteServiceHelper.delete("rdesd_draft_main", null);
        FormView fresh = Forms.open("rdesd_fzz_create");
        fresh.operate("cancel_edit");
        assertTrue(fresh.isClosed());
    }

    /**
     * Selects orderBy together with the field so the sort column is in the query. Values are
     * formatted with setScale(2); a value with more than two decimals would throw, because no
     * rounding mode is given. For example 600 becomes "600.00".
     */
    private static List<String> column(String entity, String field, QFilter[] filters, String orderBy) {
        List<String> values = new ArrayList<>();
        QueryServiceHelper.query(entity, field + "," + orderBy, filters, orderBy)
                .forEach(row -> values.add(row.getBigDecimal(field).setScale(2).toPlainString()));
        return values;
    }
}
