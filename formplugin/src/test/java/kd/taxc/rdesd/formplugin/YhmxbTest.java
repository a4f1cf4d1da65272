/*
 * Tests the rdesd_yhmxb_query_list list and the rdesd_yhmxb_declare page on top of an audited
 * ledger for this year. The constructor runs the wizard's save and sets the draft to status "C",
 * so every test starts with one draft and its ledgers; audit flips that status to test refusals.
 * config() adds fetch rules that bind report cells to keys, enables the declared projects, and
 * adds assets, deduction rates and a registration date. Tests then read the page model, the
 * request data and page cache of the embedded declarepanel page, and the dialogs opened by cell
 * clicks.
 */
package kd.taxc.rdesd.formplugin;

import static kd.taxc.rdesd.formplugin.Data.date;
import static kd.taxc.rdesd.formplugin.LedgerData.END;
import static kd.taxc.rdesd.formplugin.LedgerData.START;
import static kd.taxc.rdesd.formplugin.LedgerData.YEAR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.formplugin.declare.DeclareNewPlugin;
import standin.FormView;
import standin.Forms;

/**
 * 研发费用加计扣除优惠明细表申报（列表 rdesd_yhmxb_query_list、编辑页面 rdesd_yhmxb_declare），在已审核的今年辅助账上。
 */
class YhmxbTest {

    /**
     * Template id used both as templateid on declarations and as the template of every fetch rule.
     */
    private static final long TEMPLATE = 1800000000000000103L;
    /**
     * Report cell keys in the form "item#column", used as cell ids and as fetch keys.
     */
    private static final String XMSL = "yhmxb_bnkxsyffyjjkcxmsl#yhmxb_xmsl";
    private static final String FYH = "yhmxb_bnfyhje#yhmxb_je";
    private static final String ZBH = "yhmxb_bnzbhje#yhmxb_je";
    private static final String XCWX = "yhmxb_bnxcwxzctxe#yhmxb_je";
    private static final String YQND = "yhmxb_yqndxcwxzcbntxe#yhmxb_je";
    private static final String JJKCBL = "yhmxb_jjkcbl#yhmxb_je";
    private static final Date Q3 = date(YEAR + "-09-30");

    private final LedgerData data = new LedgerData();

    /**
     * Runs before each test, after the LedgerData field is initialised, so the ledger is built
     * from that data.
     */
    YhmxbTest() {
        Forms.open("rdesd_fzz_create").operate("save");
        audit("C");
    }

    /**
     * queryOne without a filter assumes the constructor's single draft row.
     */
    private static void audit(String status) {
        update("rdesd_draft_main", QueryServiceHelper.queryOne("rdesd_draft_main", "id", null).getLong("id"), "billstatus", status);
    }

    /**
     * Loads, changes one field and saves, returning the saved row.
     */
    private static DynamicObject update(String entity, long id, String field, Object value) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, entity);
        row.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }

    /** 报表项 cell 取规则 name 的公式 {P[key]} */
    private static void fetch(String cell, Object name, String key) {
        // String.valueOf lets a long id, such as the salary cost type, serve as the rule name.
        long rule = Data.id("tpo_rule_fetch", "name", String.valueOf(name), "formula", "{P[" + key + "]}", "datatype", "number");
        Data.save("tpo_template_rule_fetch", "template", TEMPLATE, "reportitem", Data.id("tpo_report_item", "number", cell), "formula", rule);
    }

    /** 取数配置、可用的申报项目、研发资产与税会差异、加计扣除率、登记时间 */
    private void config() {
        // The labour cell's rule is named by the salary cost type id and reads key ryrg.
        fetch("yhmxb_ryrgfy#yhmxb_je", data.salary, "ryrg");
        // For these five cells the rule name and the key are the cell key itself.
        for (String cell : new String[]{XMSL, FYH, XCWX, YQND, JJKCBL}) {
            fetch(cell, cell, cell);
        }
        // These cells reuse other cells' keys, so they get the same fetched values.
        fetch("yhmxb_yxkcdyffydjtssrhdje#yhmxb_je", "yxkc", FYH);
        fetch("yhmxb_jdnxsyfhdzjxccp#yhmxb_je", "jdnx", XCWX);
        fetch("yhmxb_bnyffyjjkcze#yhmxb_je", "jjkcze", "ryrg");
        update("rdesd_sbxmxx", data.declared1, "enable", "1");
        update("rdesd_sbxmxx", data.declared2, "enable", "1");
        Data.save("tctb_taxorg_relation", "taxorg", data.org, "org", data.org, "relationtype", "10");
        // One asset is registered this year with 120 and one last year with 80; refresh expects
        // 120 under XCWX and 80 under YQND, so the asset's start year decides the cell.
        Object[][] assets = {{YEAR + "-03-01", YEAR + "-03-31", 120}, {(YEAR - 1) + "-03-01", (YEAR - 1) + "-12-31", 80}};
        for (Object[] asset : assets) {
            long id = Data.id("tdm_asset_data", "taxorg", data.org, "startdate", date((String) asset[0]), "rdaddition", "1", "enable", "1");
            Data.save("tccit_tax_acce_diff", "org", data.org, "assetdata", id, "swjsbnzjtxe", new BigDecimal((Integer) asset[2]),
                    "postingdate", date((String) asset[1]), "accountingperiod", date(YEAR + "-12-01"));
        }
        // The rate is 75 up to March 31 and 100 from April 1 with no end; the expected weighted
        // rate is (75 × 3 + 100 × 9) / 12 = 93.75.
        DynamicObject rate = Data.save("tctb_deduction_rate", "taxorg", data.org, "org", data.org);
        for (Object[] entry : new Object[][]{{75, START, date(YEAR + "-03-31")}, {100, date(YEAR + "-04-01"), null}}) {
            DynamicObject row = new DynamicObject(rate.getDynamicObjectCollection("entryentity").getDynamicObjectType());
            row.set("rate", new BigDecimal((Integer) entry[0]));
            row.set("datestart", entry[1]);
            row.set("dateend", entry[2]);
            rate.getDynamicObjectCollection("entryentity").add(row);
        }
        SaveServiceHelper.save(new DynamicObject[]{rate});
        update("bastax_taxorg", data.org, "registertime", date(YEAR + "-06-15"));
    }

    /**
     * Reference values print as their id, dates through DateUtils.format and anything else through
     * String.valueOf, so a null prints "null".
     */
    private static String values(FormView view, String... fields) {
        List<String> values = new ArrayList<>();
        for (String field : fields) {
            Object value = view.getModel().getValue(field);
            values.add(value instanceof DynamicObject ? ((DynamicObject) value).getString("id")
                    : value instanceof Date ? DateUtils.format((Date) value) : String.valueOf(value));
        }
        return String.join(" ", values);
    }

    /** 列表只列优惠明细表的申报，打开行时带上它的版本 */
    @Test
    void listShowsTheDeclarationsAndOpensARowWithItsVersion() {
        // Only the row with templatetype rdesd_yhmx appears in the list; the row with type "other"
        // must be left out.
        long row = Data.id("tpo_declare_main_tsd", "org", data.org, "skssqq", START, "skssqz", Q3, "templatetype", "rdesd_yhmx",
                "accountsettype", "dsyj", "billno", "YH0001", "templateid", TEMPLATE);
        Data.save("tpo_declare_main_tsd", "org", data.org, "skssqq", START, "skssqz", END, "templatetype", "other", "billno", "X1");
        FormView list = Forms.openList("rdesd_yhmxb_query_list");
        assertEquals(List.of("YH0001"), list.getListRows().stream().map(r -> r.getString("billno")).toList());

        // The declare page opens with the row's values; version dsyj comes from the row's
        // accountsettype.
        list.hyperlink("billno", row);
        FormView edit = list.lastShown();
        assertEquals("rdesd_yhmxb_declare " + data.org + " dsyj YH0001 " + YEAR + "-01-01 " + YEAR + "-09-30",
                edit.getFormShowParameter().getFormId() + " " + values(edit, "org", "version", "billno", "skssqq", "skssqz"));
    }

    /** 打开在最近审核的辅助账上；没有时拒绝；换组织被组织检查拒绝；换版本改所属期，没有辅助账时提示 */
    @Test
    void opensOnTheLatestAuditedLedgerAndFollowsOrgAndVersion() {
        audit("A");
        // Without an audited draft, opening the page throws KDBizException instead of opening.
        assertEquals("无可用辅助账信息", assertThrows(KDBizException.class, () -> Forms.open("rdesd_yhmxb_declare")).getMessage());
        audit("C");
        FormView edit = Forms.open("rdesd_yhmxb_declare");
        // Opens on the audited full-year ledger, as the hsqj version, with a twelve-digit bill
        // number.
        assertEquals(data.org + " hsqj " + YEAR + "-01-01 " + YEAR + "-12-31", values(edit, "org", "version", "skssqq", "skssqz"));
        assertEquals(true, values(edit, "billno").matches("\\d{12}"));

        // The org change is refused by the licence check, so org keeps data.org. Version dsyj
        // moves the period to the third quarter, for which no ledger exists, so a warning follows.
        edit.set("org", Data.id("bos_org", "number", "B01", "name", "分公司"));
        edit.set("version", "dsyj");
        assertEquals(data.org + " " + YEAR + "-01-01 " + YEAR + "-09-30", values(edit, "org", "skssqq", "skssqz"));
        assertEquals(List.of("error: 应用“rdesd”的许可不可用，不能使用。",
                "error: 研发公司 " + YEAR + "-01-01 " + YEAR + "-09-30辅助账未创建，请先编制辅助账"), edit.getNotifications());
        edit.set("version", "hsqj");
        assertEquals(YEAR + "-01-01 " + YEAR + "-12-31", values(edit, "skssqq", "skssqz"));
        // Going back to hsqj restores the full year without a third notification.
        assertEquals(2, edit.getNotifications().size());
    }

    /** 重新取数：各费用项的已分摊金额、项目数、汇总表的加计扣除小计、资产摊销、加权的加计扣除率；模板参数 */
    @Test
    void refreshFetchesFromTheLedgersAndInitParams() {
        config();
        // A third-quarter dsyj declaration that the page is expected to report as yjsbbId.
        long q3 = Data.id("tpo_declare_main_tsd", "org", data.org, "templateid", TEMPLATE, "skssqq", START, "skssqz", Q3,
                "accountsettype", "dsyj", "templatetype", "rdesd_yhmx");
        FormView page = Forms.open("rdesd_yhmxb_declare").getContainer("declarepanel");

        // The fetched values arrive as the JSON custom param declareRequestData, read back through
        // DeclareRequestModel's business map.
        Map<String, String> fetched = SerializationUtils.fromJsonString((String) page.getFormShowParameter()
                .getCustomParam("declareRequestData"), DeclareRequestModel.class).getBusinessMap();
        List<String> values = new ArrayList<>();
        for (String key : new String[]{"accountsettype", "ryrg", XMSL, FYH, ZBH, XCWX, YQND, JJKCBL}) {
            values.add(fetched.get(key));
        }
        // 2300.00 is the ledger total for labour and for FYH, 2 is the number of projects, ZBH has
        // nothing, 120 and 80 come from the assets and 93.75 is the weighted rate.
        assertEquals(List.of("hsqj", "2300.00", "2", "2300.00", "0.00", "120", "80", "93.75"), values);
        Map<String, String> params = TreeUtils.getCache(page.getPageCache(), "declareParams", Map.class);
        assertEquals("hsqj " + q3 + " 0.43", params.get("version") + " " + params.get("yjsbbId") + " " + params.get("calculationRatio"));
        // 所属期起当天登记：从所属期起算，12 个月
        update("bastax_taxorg", data.org, "registertime", START);
        page = Forms.open("rdesd_yhmxb_declare").getContainer("declarepanel");
        assertEquals("0.25", TreeUtils.getCache(page.getPageCache(), "declareParams", Map.class).get("calculationRatio"));
    }

    /** 表格的值带到项目数、可加计扣除金额、加计金额；保存要已审核的辅助账，汇算清缴还要加计扣除比例及计算方法 */
    @Test
    void staticDataAndSaveChecks() {
        config();
        FormView edit = Forms.open("rdesd_yhmxb_declare");
        // The page model is expected to carry the project count and the two amounts from the
        // report.
        assertEquals("2 2180.00 2300.00", values(edit, "xmzs", "kjjkcje", "jjje"));

        // Save is refused with no audited ledger; then, with the ledger audited, it is refused
        // because the ratio method cell is empty; after the cell is filled it succeeds.
        audit("A");
        edit.operate("save");
        audit("C");
        edit.operate("save");
        edit.getContainer("declarepanel").getPlugin(DeclareNewPlugin.class).editCell("yhmxb_jjkcbljff#yhmxb_jczl", "1");
        edit.operate("save");

        assertEquals(List.of("error: 研发公司 " + YEAR + "-01-01 " + YEAR + "-12-31辅助账未创建，请先编制辅助账",
                "error: 加计扣除比例及计算方法不能为空", "success: 保存成功"), edit.getNotifications());
        // The saved declaration keeps the page's bill number, the hsqj version, the template and
        // the org.
        DynamicObject main = QueryServiceHelper.queryOne("tpo_declare_main_tsd", "billno,accountsettype,templateid,org", null);
        assertEquals(values(edit, "billno") + " hsqj " + TEMPLATE + " " + data.org, main.getString("billno") + " "
                + main.getString("accountsettype") + " " + main.getLong("templateid") + " " + main.getLong("org"));
    }

    /** 单元格联查：费用项的已分摊凭证，汇总的两个单元格为辅助账汇总 */
    @Test
    void drillDownOpensTheCostItemOrSummaryDialog() {
        config();
        FormView page = Forms.open("rdesd_yhmxb_declare").getContainer("declarepanel");
        // Clicking the labour cell opens the voucher dialog for the salary cost type.
        page.getPlugin(DeclareNewPlugin.class).clickDetail("yhmxb_ryrgfy#yhmxb_je");
        FormView costs = page.lastShown();
        List<String> vouchers = new ArrayList<>();
        costs.getModel().getEntryEntity("entryentity").forEach(row -> vouchers.add(row.getString("vouchercode") + " "
                + row.getBigDecimal("balancelocalcurrency").intValue()));
        assertEquals("rdesd_yhmxb_xzqs_dialog " + data.salary, costs.getFormShowParameter().getFormId() + " "
                + costs.getFormShowParameter().getCustomParam("costid"));
        // Sorted because the dialog's row order is not asserted. Voucher 0003 appears twice as its
        // two shares, 200 + 600 = 800, and the total is 1000 + 500 + 800 = 2300.
        vouchers.sort(null);
        assertEquals(List.of("0001 1000", "0002 500", "0003 200", "0003 600"), vouchers);

        // The ZBH cell opens the ledger summary dialog for the full period instead of the voucher
        // list.
        page.getPlugin(DeclareNewPlugin.class).clickDetail(ZBH);
        FormView summary = page.lastShown();
        DynamicObject row = summary.getModel().getEntryEntity("entryentity").get(0);
        assertEquals("rdesd_yhmxb_fzzhz_dialog 2300.00 0.00", summary.getFormShowParameter().getFormId() + " "
                + row.getBigDecimal("fyhjjkcxj") + " " + row.getBigDecimal("zbhjjkcxj"));
        assertEquals(List.of(START, END), List.of(row.get("skssqq"), row.get("skssqz")));
        // 没有取数公式的单元格不开对话框
        page.getPlugin(DeclareNewPlugin.class).clickDetail("yhmxb_zjtrfy#yhmxb_je");
        // lastShown still returns the summary dialog, proving that nothing new opened.
        assertEquals(summary, page.lastShown());
    }
}
