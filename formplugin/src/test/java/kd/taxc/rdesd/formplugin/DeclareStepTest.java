/*
 * Moves the ledger-creation wizard forward to its fifth step and reads the declaration pages there
 * against the rows LedgerData saves. The checks cover the summary ledger, the detail-ledger
 * headers under the project tree, the per-project voucher ledger and the drill-down dialog. Page
 * contents come from the declaration page's declareData cache, a map keyed entity#row#field, which
 * rows and info turn into space-joined strings for comparison. JUnit makes a new instance for each
 * test, so every test builds its own data and opens its own wizard.
 */
package kd.taxc.rdesd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.bdtaxr.formplugin.declare.DeclareNewPlugin;
import standin.FormView;
import standin.Forms;

/**
 * 向导第五步（rdesd_fzzbz_page5）：辅助账汇总表、明细表与联查，编辑状态下重算后经下一步到达。
 */
class DeclareStepTest {

    /**
     * Its constructor clears the store and saves the organisation, projects, rules, vouchers and
     * work hours that every expected figure here is derived from.
     */
    private final LedgerData data = new LedgerData();

    /**
     * Starting from step one, four next operations land on step five (1 + 4), whose page the
     * wizard's tabcontent container then holds.
     */
    private static FormView step5(FormView wizard) {
        for (int i = 0; i < 4; i++) {
            wizard.operate("next");
        }
        return wizard.getContainer("tabcontent");
    }

    /** 第五步容器里的页面（汇总表 rdesd_hzb_declare 或明细表列表 rdesd_mxb）里的申报页面 */
    private static FormView declarePage(FormView page) {
        return page.getContainer("flexpanelap");
    }

    /**
     * The cached DeclareResponseModel's data map holds every cell of the declaration page as text
     * under entity#row#field.
     */
    private static Map<String, String> cells(FormView declarePage) {
        return TreeUtils.getCache(declarePage.getPageCache(), "declareData", DeclareResponseModel.class).getData();
    }

    /** 动态行各行的这些字段 */
    private static List<String> rows(Map<String, String> cells, String entity, String... fields) {
        List<String> rows = new ArrayList<>();
        // Rows are numbered from 1 and read until a row lacks the first field, so a gap in
        // numbering ends the list; a missing later field joins in as the text null.
        for (int row = 1; cells.containsKey(entity + "#" + row + "#" + fields[0]); row++) {
            List<String> values = new ArrayList<>();
            for (String field : fields) {
                values.add(cells.get(entity + "#" + row + "#" + field));
            }
            rows.add(String.join(" ", values));
        }
        return rows;
    }

    /**
     * Reads only row 1, for single-row entities such as the summary or ledger header.
     */
    private static String info(Map<String, String> cells, String entity, String... fields) {
        List<String> values = new ArrayList<>();
        for (String field : fields) {
            values.add(cells.get(entity + "#1#" + field));
        }
        return String.join(" ", values);
    }

    /** 汇总表：纳税人、所属期、各费用项的小计与每个申报项目一行；编辑的其他事项随保存写入汇总表 */
    @Test
    void summaryLedgerAndOtherItemsEditReachTheSave() {
        FormView wizard = Forms.open("rdesd_fzz_create");
        // declarePage is applied twice: step five's flexpanelap holds the summary page, and that
        // page's own flexpanelap holds the declaration page with the cells.
        FormView declare = declarePage(declarePage(step5(wizard)));
        Map<String, String> cells = cells(declare);

        // The request handed to the declaration page must carry the test organisation's id as
        // orgId.
        assertTrue(declare.getFormShowParameter().getCustomParam("declareRequestData").toString().contains("\"orgId\":" + data.org));
        // The expensed labour of 2300.00 is 1000 from voucher 0001, 500 from voucher 0002, and all
        // 800 of voucher 0003 once it is apportioned.
        assertEquals(LedgerData.YEAR + "-01-01--" + LedgerData.YEAR + "-12-31 91330100MA27XXXX1X 研发公司 0 2300.00 0 2300.00",
                info(cells, "rdesd_fzz_hz_info", "period", "nsrsbh", "nsrmc", "zbhryrgxj", "fyhryrgxj", "qtsxryrgxj", "jehjryrgxj"));
        // The expected order puts SB02 first. SB01 gets 1000 plus 30/40 of 800, which is 1600.
        // SB02 gets 500 plus 10/40 of 800, which is 700.
        assertEquals(List.of("SB02 新工艺 费用化 700.00 700.00", "SB01 新材料 费用化 1600.00 1600.00"),
                rows(cells, "rdesd_fzz_hz_entity", "xmbh", "xmmc", "zclx", "ryrg", "jjkc"));

        // After the other-items subtotal is set to 100 and the wizard is saved, fyhryrgxj and
        // jehjryrgxj must both read 2400.00, that is 2300 + 100.
        declare.getPlugin(DeclareNewPlugin.class).editCell("rdesd_fzz_hz_info#1#qtsxryrgxj", "100");
        wizard.operate("save");

        // 保存后第五步以查看状态重开，汇总表取自正式表
        assertEquals("100 2400.00 2400.00", info(cells(declarePage(declarePage(wizard.getContainer("tabcontent")))), "rdesd_fzz_hz_info",
                "qtsxryrgxj", "fyhryrgxj", "jehjryrgxj"));
    }

    /** 第五步树节点（3 费用化、4 资本化）下的明细表表头 */
    private static List<String> headers(FormView step5, String node) {
        // Each detail-header row is reduced to project number, pay type and the integer part of
        // its total labour; intValue drops any fraction.
        step5.clickNode("projecttree", node);
        List<String> projects = new ArrayList<>();
        step5.getContainer("flexpanelap").getModel().getEntryEntity("entryentity").forEach(row -> projects.add(row.getString("xmbh") + " "
                + row.getString("zclx") + " " + row.getBigDecimal("jehjryrgxj").intValue()));
        return projects;
    }

    /** 明细表：费用化节点列出各申报项目的明细表表头，点项目编号打开该项目的辅助账及其凭证行 */
    @Test
    void detailLedgersListProjectsAndOpenTheirVoucherLines() {
        FormView step5 = step5(Forms.open("rdesd_fzz_create"));
        // Under the expensed node SB01 comes before SB02, the reverse of the summary rows.
        assertEquals(List.of("SB01 费用化 1600", "SB02 费用化 700"), headers(step5, "3"));
        FormView list = step5.getContainer("flexpanelap");

        // Hyperlinking row 0's number opens SB01's ledger, whose caption is expected to be the
        // project number followed by 辅助账.
        list.hyperlink("entryentity", "xmbh", 0);
        FormView ledger = list.lastShown();
        Map<String, String> cells = cells(declarePage(ledger));
        assertEquals("SB01 辅助账 SB01 新材料 1600.00", ledger.getFormShowParameter().getCaption() + " "
                + info(cells, "rdesd_fzz_zc_info", "xmbh", "xmmc", "ryrgxj"));
        // Voucher 0001 is expected as 1000 and the apportioned 0003 as 600.00, its 3/4 share of
        // 800. Voucher 0002 belongs to SB02 and does not appear.
        assertEquals(List.of(LedgerData.YEAR + "-03-10 0001 研发支出0001 1000", LedgerData.YEAR + "-03-20 0003 研发支出0003 600.00"),
                rows(cells, "rdesd_fzz_zc_entity", "voucherdate", "vouchercode", "voucherremark", "ryrg"));

        // The gathering rule books everything with pay type cost, so the capitalised node lists
        // nothing.
        assertEquals(List.of(), headers(step5, "4"));
    }

    /** 资本化支出：只有已完成的申报项目列资本化表头，未完成的不列 */
    @Test
    void capitalHeadersOnlyForFinishedProjects() {
        // Loading without a filter returns the only gathering rule LedgerData saves. Its entry is
        // switched to capital, and of the two declared projects only SB02, the one with
        // eprojectstatus 1, is expected under node 4.
        DynamicObject rule = BusinessDataServiceHelper.load("rdesd_rule_fygjlx", "id", null)[0];
        rule.getDynamicObjectCollection("entryentity").get(0).set("paytype", "capital");
        SaveServiceHelper.save(new DynamicObject[]{rule});

        assertEquals(List.of("SB02 资本化 700"), headers(step5(Forms.open("rdesd_fzz_create")), "4"));
    }

    /** 凭证记在税务组织关联的核算组织：明细表、汇总表与联查仍按税务组织取到 */
    @Test
    void vouchersOfARelatedAccountingOrgReachTheLedgers() {
        // Moves every voucher to a new org related to the tax org and gives the voucher data
        // source an orgstate role on its org field, so the ledgers must reach the vouchers through
        // that relation.
        long accounting = Data.id("bos_org", "number", "H01", "name", "核算公司", "enable", "1");
        Data.save("tctb_taxorg_relation", "taxorg", data.org, "org", accounting);
        DynamicObject source = BusinessDataServiceHelper.loadSingle(data.source, "tctb_custom_datasource");
        DynamicObjectCollection roles = source.getDynamicObjectCollection("fieldentity");
        DynamicObject role = new DynamicObject(roles.getDynamicObjectType());
        role.set("role", "orgstate");
        role.set("field", "org");
        roles.add(role);
        DynamicObject[] vouchers = BusinessDataServiceHelper.load("tdm_recording_voucher_new", "org", null);
        Arrays.stream(vouchers).forEach(voucher -> voucher.set("org", accounting));
        SaveServiceHelper.save(vouchers);
        SaveServiceHelper.save(new DynamicObject[]{source});
        FormView step5 = step5(Forms.open("rdesd_fzz_create"));
        FormView declare = declarePage(declarePage(step5));

        assertEquals(List.of("SB02 700.00", "SB01 1600.00"), rows(cells(declare), "rdesd_fzz_hz_entity", "xmbh", "ryrg"));
        // Summary row 2 is SB01, so its drill-down is expected to list its two vouchers, 0001 and
        // 0003.
        declare.getPlugin(DeclareNewPlugin.class).clickDetail("rdesd_fzz_hz_entity#2#ryrg");
        assertEquals(2, declare.lastShown().getModel().getEntryRowCount("entryentity"));
        assertEquals(List.of("SB01 费用化 1600", "SB02 费用化 700"), headers(step5, "3"));
    }

    /** 查看状态的汇总表各行取保存的辅助账：编辑中记了新凭证、重算后取消编辑，仍是保存的数 */
    @Test
    void summaryRowsInViewAreTheSavedOnes() {
        // Saves and then edits. A new 1000 voucher for XM01 and a recalculation change the working
        // figures, but cancelling the edit must still show the saved 700.00 and 1600.00.
        FormView wizard = Forms.open("rdesd_fzz_create");
        wizard.operate("save");
        wizard.operate("edit");
        data.voucher("0004", "XM01", 1000, "25");
        wizard.operate("recalc");
        wizard.operate("cancel_edit");

        assertEquals(List.of("SB02 700.00", "SB01 1600.00"),
                rows(cells(declarePage(declarePage(step5(wizard)))), "rdesd_fzz_hz_entity", "xmbh", "ryrg"));
    }

    /** 汇总表单元格的联查：列出该申报项目该费用项的已分摊凭证 */
    @Test
    void summaryCellDetailListsTheApportionedVouchers() {
        FormView declare = declarePage(declarePage(step5(Forms.open("rdesd_fzz_create"))));
        // Row 2's labour cell belongs to SB01.
        declare.getPlugin(DeclareNewPlugin.class).clickDetail("rdesd_fzz_hz_entity#2#ryrg");

        FormView dialog = declare.lastShown();
        List<String> vouchers = new ArrayList<>();
        // Each dialog row is reduced to voucher code, date, integer balance and whether its
        // declared project is SB01.
        dialog.getModel().getEntryEntity("entryentity").forEach(row -> vouchers.add(row.getString("vouchercode") + " "
                + row.getString("voucherdate") + " " + row.getBigDecimal("balancelocalcurrency").intValue() + " "
                + (row.getLong("sbxm") == data.declared1)));
        assertEquals("rdesd_fzz_detail_dialog 辅助明细台账", dialog.getFormShowParameter().getFormId() + " "
                + dialog.getFormShowParameter().getCaption());
        // Both SB01 vouchers appear, and the balance of 0003 is its apportioned 600, not its full
        // 800.
        assertEquals(List.of("0001 " + LedgerData.YEAR + "-03-10 1000 true", "0003 " + LedgerData.YEAR + "-03-20 600 true"), vouchers);
    }
}
