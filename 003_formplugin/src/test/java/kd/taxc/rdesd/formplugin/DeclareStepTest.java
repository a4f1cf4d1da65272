package kd.taxc.rdesd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.bdtaxr.formplugin.declare.DeclareNewPlugin;
import standin.FormView;
import standin.Forms;

/**
 * 向导第五步（rdesd_fzzbz_page5）：辅助账汇总表、明细表与联查，编辑状态下重算后经下一步到达。
 */
class DeclareStepTest {

    private final LedgerData data = new LedgerData();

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

    private static Map<String, String> cells(FormView declarePage) {
        return TreeUtils.getCache(declarePage.getPageCache(), "declareData", DeclareResponseModel.class).getData();
    }

    /** 动态行各行的这些字段 */
    private static List<String> rows(Map<String, String> cells, String entity, String... fields) {
        List<String> rows = new ArrayList<>();
        for (int row = 1; cells.containsKey(entity + "#" + row + "#" + fields[0]); row++) {
            List<String> values = new ArrayList<>();
            for (String field : fields) {
                values.add(cells.get(entity + "#" + row + "#" + field));
            }
            rows.add(String.join(" ", values));
        }
        return rows;
    }

    private static String info(Map<String, String> cells, String entity, String... fields) {
        List<String> values = new ArrayList<>();
        for (String field : fields) {
            values.add(cells.get(entity + "#1#" + field));
        }
        return String.join(" ", values);
    }

    /** J29 汇总表：纳税人、所属期、各费用项的小计与每个申报项目一行；编辑的其他事项随保存写入汇总表 */
    @Test
    void summaryLedgerAndOtherItemsEditReachTheSave() {
        FormView wizard = Forms.open("rdesd_fzz_create");
        FormView declare = declarePage(declarePage(step5(wizard)));
        Map<String, String> cells = cells(declare);

        assertTrue(declare.getFormShowParameter().getCustomParam("declareRequestData").toString().contains("\"orgId\":" + data.org));
        assertEquals(LedgerData.YEAR + "-01-01--" + LedgerData.YEAR + "-12-31 91330100MA27XXXX1X 研发公司 0 2300.00 0 2300.00",
                info(cells, "rdesd_fzz_hz_info", "period", "nsrsbh", "nsrmc", "zbhryrgxj", "fyhryrgxj", "qtsxryrgxj", "jehjryrgxj"));
        assertEquals(List.of("SB02 新工艺 费用化 700.00 700.00", "SB01 新材料 费用化 1600.00 1600.00"),
                rows(cells, "rdesd_fzz_hz_entity", "xmbh", "xmmc", "zclx", "ryrg", "jjkc"));

        declare.getPlugin(DeclareNewPlugin.class).editCell("rdesd_fzz_hz_info#1#qtsxryrgxj", "100");
        wizard.operate("save");

        // 保存后第五步以查看状态重开，汇总表取自正式表
        assertEquals("100 2400.00 2400.00", info(cells(declarePage(declarePage(wizard.getContainer("tabcontent")))), "rdesd_fzz_hz_info",
                "qtsxryrgxj", "fyhryrgxj", "jehjryrgxj"));
    }

    /** J30 明细表：费用化节点列出各申报项目的明细表表头，点项目编号打开该项目的辅助账及其凭证行 */
    @Test
    void detailLedgersListProjectsAndOpenTheirVoucherLines() {
        FormView step5 = step5(Forms.open("rdesd_fzz_create"));
        step5.clickNode("projecttree", "3");
        FormView list = step5.getContainer("flexpanelap");
        List<String> projects = new ArrayList<>();
        list.getModel().getEntryEntity("entryentity").forEach(row -> projects.add(row.getString("xmbh") + " "
                + row.getString("zclx") + " " + row.getBigDecimal("jehjryrgxj").intValue()));
        assertEquals(List.of("SB01 费用化 1600", "SB02 费用化 700"), projects);

        list.hyperlink("entryentity", "xmbh", 0);
        FormView ledger = list.lastShown();
        Map<String, String> cells = cells(declarePage(ledger));
        assertEquals("SB01 辅助账 SB01 新材料 1600.00", ledger.getFormShowParameter().getCaption() + " "
                + info(cells, "rdesd_fzz_zc_info", "xmbh", "xmmc", "ryrgxj"));
        assertEquals(List.of(LedgerData.YEAR + "-03-10 0001 研发支出0001 1000", LedgerData.YEAR + "-03-20 0003 研发支出0003 600.00"),
                rows(cells, "rdesd_fzz_zc_entity", "voucherdate", "vouchercode", "voucherremark", "ryrg"));

        step5.clickNode("projecttree", "4");
        assertEquals(0, step5.getContainer("flexpanelap").getModel().getEntryEntity("entryentity").size());
    }

    /** J31 汇总表单元格的联查：列出该申报项目该费用项的已分摊凭证 */
    @Test
    void summaryCellDetailListsTheApportionedVouchers() {
        FormView declare = declarePage(declarePage(step5(Forms.open("rdesd_fzz_create"))));
        declare.getPlugin(DeclareNewPlugin.class).clickDetail("rdesd_fzz_hz_entity#2#ryrg");

        FormView dialog = declare.lastShown();
        List<String> vouchers = new ArrayList<>();
        dialog.getModel().getEntryEntity("entryentity").forEach(row -> vouchers.add(row.getString("vouchercode") + " "
                + row.getString("voucherdate") + " " + row.getBigDecimal("balancelocalcurrency").intValue() + " "
                + (row.getLong("sbxm") == data.declared1)));
        assertEquals("rdesd_fzz_detail_dialog 辅助明细台账", dialog.getFormShowParameter().getFormId() + " "
                + dialog.getFormShowParameter().getCaption());
        assertEquals(List.of("0001 " + LedgerData.YEAR + "-03-10 1000 true", "0003 " + LedgerData.YEAR + "-03-20 600 true"), vouchers);
    }
}
