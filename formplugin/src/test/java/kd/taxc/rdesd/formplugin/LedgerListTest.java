/*
 * Opens the ledger list with its two exports, and the expense ledger list, on the rows LedgerData
 * saves. Before that, the constructor stores one ledger through the wizard and adds a second
 * taxpayer org with a prior-year draft. List checks read filter defaults, combo items, cells and
 * notifications from the opened FormView, and export checks open the produced workbook with POI.
 * Each test changes stored rows before it opens the list, so the list shows the changed data.
 */
package kd.taxc.rdesd.formplugin;

import static kd.taxc.rdesd.formplugin.Data.date;
import static kd.taxc.rdesd.formplugin.Data.id;
import static kd.taxc.rdesd.formplugin.LedgerData.YEAR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import standin.FormView;
import standin.Forms;
import standin.LocalFiles;

/**
 * 辅助账列表、汇总表与明细表导出、费用明细账列表，经页面宿主打开（数据是保存过的今年辅助账）。
 */
class LedgerListTest {

    /**
     * Field initializers run before the constructor body, so this data exists when the wizard is
     * saved below.
     */
    private final LedgerData data = new LedgerData();
    private final long draft;
    private final long other;

    LedgerListTest() {
        // Saving the untouched wizard stores the current-year ledger; at this point it is the only
        // draft, so an unfiltered queryOne finds it.
        Forms.open("rdesd_fzz_create").operate("save");
        draft = QueryServiceHelper.queryOne("rdesd_draft_main", "id", null).getLong("id");
        other = id("bos_org", "number", "B01", "name", "分公司", "enable", "1");
        Data.save("bastax_taxorg", "id", other, "org", other, "istaxpayer", "1", "status", "1");
        // B-1 belongs to the other org and covers January to September of the previous year.
        id("rdesd_draft_main", "billno", "B-1", "billstatus", "A", "taxorg", other, "startdate", date((YEAR - 1) + "-01-01"),
                "enddate", date((YEAR - 1) + "-09-30"), "version", "dsyj");
    }

    private static List<String> cells(FormView list, String column) {
        List<String> values = new ArrayList<>();
        // String.valueOf turns a null cell into the text null.
        list.getListCells(column).forEach(value -> values.add(String.valueOf(value)));
        return values;
    }

    /** 组织过滤缺省为当前组织、可选有权限的组织；期间过滤为起止区间；期间列显示起-止；新增与超链接打开向导 */
    @Test
    void ledgerListFiltersShowsPeriodsAndOpensTheWizard() {
        FormView list = Forms.openList("rdesd_draft_main");
        // The org filter defaults to the request org and offers both taxpayer orgs.
        assertEquals(List.of(String.valueOf(data.org)), list.getFilterColumns().get("taxorg.name").getDefaultValues());
        List<String> orgs = new ArrayList<>();
        list.getFilterColumns().get("taxorg.name").getComboItems().forEach(item -> orgs.add(item.getCaption().getLocaleValue()));
        assertEquals(List.of("研发公司", "分公司"), orgs);
        // By default only the current org's draft shows, its period rendered as start-end in
        // Chinese date form.
        assertEquals(List.of(YEAR + "年01月01日-" + YEAR + "年12月31日"), cells(list, "startdate"));

        // Clearing the org filter and choosing all of last year finds B-1. A range ending at the
        // close of June does not find it, because B-1's end at the close of September lies past
        // the range.
        list.filter("taxorg.name");
        list.filter("startdate", date((YEAR - 1) + "-01-01"), date((YEAR - 1) + "-12-31"));
        assertEquals(List.of("B-1"), cells(list, "billno"));
        list.filter("startdate", date((YEAR - 1) + "-01-01"), date((YEAR - 1) + "-06-30"));
        assertEquals(List.of(), cells(list, "billno"));

        // New opens the wizard with null org and period params; the TreeMap sorts the params so
        // the string comparison does not depend on map order.
        list.operate("new");
        assertEquals("rdesd_fzz_create {orgid=null, skssqq=null, skssqz=null}", list.lastShown().getFormShowParameter().getFormId() + " "
                + new java.util.TreeMap<>(list.lastShown().getFormShowParameter().getCustomParams()));
        // Hyperlinking the saved draft reopens the wizard for that org and period end, flagged
        // isHyperLinkClick Y, with step one in VIEW status.
        list.hyperlink("billno", draft);
        FormView wizard = list.lastShown();
        assertEquals(data.org + " " + YEAR + "-12-31 Y", wizard.getFormShowParameter().getCustomParam("orgid") + " "
                + wizard.getFormShowParameter().getCustomParam("skssqz") + " " + wizard.getFormShowParameter().getCustomParam("isHyperLinkClick"));
        assertEquals("rdesd_fzzbz_page1 VIEW", wizard.getContainer("tabcontent").getFormShowParameter().getFormId() + " "
                + wizard.getContainer("tabcontent").getFormShowParameter().getCustomParam("OperationStatus"));
    }

    /** 汇总表导出：按模板填好的 xlsx（文本字段为文本，金额为数字），文件名为 组织_年_版本_汇总表；没选、选了两条、没有模板都被拒绝 */
    @Test
    void summaryExportFillsTheTemplate() throws Exception {
        // An 18-digit tax code and the project number 0012 are read back with getStringCellValue,
        // which POI rejects on numeric cells, so both must be written as text with the leading
        // zeros kept.
        DynamicObject info = BusinessDataServiceHelper.load("rdesd_fzz_hz_info", "nsrsbh", null)[0];
        info.set("nsrsbh", "913301001234567891");
        DynamicObject project = BusinessDataServiceHelper.load("rdesd_fzz_hz_entity", "xmbh", new QFilter[]{new QFilter("xmbh", "=", "SB02")})[0];
        project.set("xmbh", "0012");
        SaveServiceHelper.save(new DynamicObject[]{info, project});
        FormView list = Forms.openList("rdesd_draft_main");
        list.selectRows(draft);
        list.operate("fzzhzbdc");
        String url = list.getUrls().get(0);
        // The URL may end in either the percent-encoded file name, with spaces as %20, or the raw
        // name.
        assertTrue(url.endsWith("/" + java.net.URLEncoder.encode("研发公司_" + YEAR + "_年度汇算清缴_汇总表", "UTF-8").replace("+", "%20") + ".xlsx")
                || url.endsWith("研发公司_" + YEAR + "_年度汇算清缴_汇总表.xlsx"), url);
        // This URL is a file URI and is opened directly as a path.
        try (InputStream in = Files.newInputStream(Paths.get(URI.create(url))); XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            assertEquals("913301001234567891", sheet.getRow(1).getCell(1).getStringCellValue());
            List<String> projects = new ArrayList<>();
            // The two project rows sit at zero-based rows 3 and 4, with labour in column 5.
            // Sorting removes any dependence on row order.
            for (int i = 3; i <= 4; i++) {
                Row row = sheet.getRow(i);
                projects.add(row.getCell(0).getStringCellValue() + " " + (int) row.getCell(5).getNumericCellValue());
            }
            assertEquals(List.of("0012 700", "SB01 1600"), projects.stream().sorted().toList());
        }

        // Three refusals, in order: nothing selected, two drafts selected, and a selected draft
        // once template HZB001 is deleted. Each refusal adds one notification.
        list.selectRows();
        list.operate("fzzhzbdc");
        list.selectRows(draft, QueryServiceHelper.queryOne("rdesd_draft_main", "id", new QFilter[]{new QFilter("billno", "=", "B-1")}).getPkValue());
        list.operate("fzzhzbdc");
        DeleteServiceHelper.delete("bdtaxr_template_main", new QFilter[]{new QFilter("number", "=", "HZB001")});
        list.selectRows(draft);
        list.operate("fzzhzbdc");
        assertEquals(List.of("error: 请先选择需要导出的记录", "tip: 暂不支持导出多份辅助账报表，请选择一条记录再操作导出",
                "error: 导出失败，模板不存在"), list.getNotifications());
    }

    /** 明细表导出：每个项目一页（项目名称重复时页名前加项目编号），每个费用化 / 资本化表头一块；每块六行以上的凭证也能导出；
     * 金额带分；没有明细数据被拒绝 */
    @Test
    void detailExportWritesABlockPerHeader() throws Exception {
        // Five 10-amount lines go under SB01's expensed header, and six go under a new capital
        // header CAP. SB02 is renamed to SB01's name to force the duplicate sheet name.
        DynamicObject header = QueryServiceHelper.queryOne("rdesd_fzz_zc_info", "sbbid,xmmc", new QFilter[]{new QFilter("xmbh", "=", "SB01")});
        for (int i = 0; i < 5; i++) {
            Data.save("rdesd_fzz_zc_entity", "sbbid", header.getString("sbbid"), "voucherdate", YEAR + "-04-0" + (i + 1), "ryrg", BigDecimal.TEN);
        }
        Data.save("rdesd_fzz_zc_info", "org", data.org, "skssqq", LedgerData.START, "skssqz", LedgerData.END, "sbbid", "CAP", "xmbh", "SB01",
                "xmmc", header.getString("xmmc"), "paytype", "capital", "ryrgxj", new BigDecimal("60.50"));
        DynamicObject other = BusinessDataServiceHelper.load("rdesd_fzz_zc_info", "id", new QFilter[]{new QFilter("xmbh", "=", "SB02")})[0];
        other.set("xmmc", header.getString("xmmc"));
        SaveServiceHelper.save(new DynamicObject[]{other});
        for (int i = 0; i < 6; i++) {
            Data.save("rdesd_fzz_zc_entity", "sbbid", "CAP", "voucherdate", YEAR + "-05-0" + (i + 1), "ryrg", BigDecimal.TEN);
        }
        FormView list = Forms.openList("rdesd_draft_main");
        list.selectRows(draft);
        list.operate("fzzmxbdc");

        String url = list.getUrls().get(0);
        // This export returns a download URL whose path parameter is resolved to a local file.
        assertTrue(url.startsWith("http://localhost/ierp/attachment/download.do?path="), url);
        try (InputStream in = Files.newInputStream(LocalFiles.resolve(url.substring(url.indexOf("path=") + 5)));
             XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            assertEquals(List.of(header.getString("xmmc"), "SB02" + header.getString("xmmc")),
                    List.of(workbook.getSheetName(0), workbook.getSheetName(1)));
            List<String> totals = new ArrayList<>();
            // Each 合计金额 row's column 6 holds one block's total. Six lines of 10 would sum to 60,
            // yet 60.5 is expected, so the totals come from each header's ryrgxj, as does the 1600
            // despite the five added lines.
            for (Row row : workbook.getSheet(header.getString("xmmc"))) {
                if (row.getCell(0) != null && "合计金额".equals(row.getCell(0).getStringCellValue())) {
                    totals.add(row.getCell(6).getNumericCellValue() + "");
                }
            }
            assertEquals(List.of("1600.0", "60.5"), totals);
        }

        // With every detail header deleted, exporting the same selection is refused.
        DeleteServiceHelper.delete("rdesd_fzz_zc_info", null);
        list.operate("fzzmxbdc");
        assertEquals(List.of("error: 辅助账明细数据不存在，请先维护辅助账明细数据。"), list.getNotifications());
    }

    /** 费用明细账列表：只列汇算版本与有权限组织的行，给出费用、上级费用、项目、申报项目的可选项 */
    @Test
    void expenseLedgerListKeepsToAnnualRowsOfPermittedOrgs() {
        // Adds one expense row in version dsyj. The list still has four rows, all hsqj, so the new
        // row must not be shown.
        Data.save("rdesd_fzzmx_yft", "taxorg", data.org, "version", "dsyj", "cost", data.salary, "precost", LedgerData.LABOUR,
                "sbxm", data.declared1);
        FormView list = Forms.openList("rdesd_fzzmx_yft");
        assertEquals(4, list.getListRows().size());
        assertTrue(list.getListRows().stream().allMatch(row -> "hsqj".equals(row.getString("version"))));
        List<String> costs = new ArrayList<>();
        for (String field : new String[]{"cost.name", "precost.name", "baseproject.name", "sbxm.name"}) {
            List<ComboItem> items = list.getFilterColumns().get(field).getComboItems();
            // Captions are de-duplicated and sorted for each filter, and a null caption shows as
            // the text null.
            costs.add(field + "=" + items.stream().map(item -> String.valueOf(item.getCaption().getLocaleValue())).distinct().sorted().toList());
        }
        assertEquals(List.of("cost.name=[工资薪金]", "precost.name=[人员人工费用]", "baseproject.name=[null, 项目XM01, 项目XM02]",
                "sbxm.name=[新工艺, 新材料]"), costs);

        // Permitting only the other org must empty the list; the setting is then set back to null.
        PermissionUtils.setPermittedOrgs(List.of(other));
        assertEquals(0, Forms.openList("rdesd_fzzmx_yft").getListRows().size());
        PermissionUtils.setPermittedOrgs(null);
    }
}
