/*
 * Checks wizard steps 2 to 4 of rdesd_fzz_create, built on a LedgerData fixture created per test
 * instance. step() clicks a step and returns the page hosted in the wizard's tabcontent container.
 * rows() flattens an entry into comparable strings. The tests cover the collected voucher rows,
 * expense-tree filtering, the edit path that rewrites temporary ledger tables, the
 * duplicate-voucher notice, the ratio tree, and apportion results reached with next.
 */
package kd.taxc.rdesd.formplugin;

import static kd.taxc.rdesd.formplugin.Data.date;
import static kd.taxc.rdesd.formplugin.Data.id;
import static kd.taxc.rdesd.formplugin.LedgerData.YEAR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.FormView;
import standin.Forms;

/**
 * 向导第 2 至 4 步：费用归集、分摊比例、费用分摊，经向导打开。
 */
class StepsTest {

    /**
     * Ledger fixture built anew for every test, giving the org, projects, data source, cost types
     * and vouchers 0001 to 0003.
     */
    private final LedgerData data = new LedgerData();

    /**
     * The page is read from tabcontent only after the click, because the click is what loads that
     * step's page.
     */
    private static FormView step(FormView wizard, String step) {
        wizard.click(step);
        return wizard.getContainer("tabcontent");
    }

    /**
     * Joins the fields of each row with spaces. Base data shows as its number, decimals at scale 2
     * (800 becomes "800.00"), and anything else as String.valueOf, so a missing value reads
     * "null". setScale(2) without a rounding mode needs values with at most two decimals.
     */
    private static List<String> rows(FormView page, String entry, String... fields) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : page.getModel().getEntryEntity(entry)) {
            StringBuilder text = new StringBuilder();
            for (String field : fields) {
                Object value = row.get(field);
                text.append(text.length() == 0 ? "" : " ").append(value instanceof DynamicObject ? ((DynamicObject) value).getString("number")
                        : value instanceof BigDecimal ? ((BigDecimal) value).setScale(2).toPlainString() : value);
            }
            rows.add(text.toString());
        }
        return rows;
    }

    /** 第二步：归集的行（新凭证在前），费用类型树过滤，编辑时选基础项目改写该行与分摊结果、临时账并标记未保存 */
    @Test
    void expenseStepListsFiltersAndEditsBaseProjects() {
        FormView wizard = Forms.open("rdesd_fzz_create");
        FormView expenses = step(wizard, "step2");
        // Rows come newest voucher first. Only 0003 is marked for allocation, and it has no base
        // project yet.
        assertEquals(List.of("0003 800.00 1 0 null", "0002 500.00 0 0 XM02", "0001 1000.00 0 0 XM01"),
                rows(expenses, "entryentity", "vouchercode", "amount", "allocatestatus", "repeatstatus", "baseproject"));
        // A tree node with no matching rows empties the entry, and the LABOUR node brings all
        // three back.
        expenses.clickNode("expensetree", "1479593300000000000");
        assertEquals(List.of(), rows(expenses, "entryentity", "vouchercode"));
        expenses.clickNode("expensetree", String.valueOf(LedgerData.LABOUR));
        assertEquals(3, expenses.getModel().getEntryRowCount("entryentity"));

        // Setting XM01 on row 0 (voucher 0003) clears its allocate status and writes the project
        // and declared project into the temporary detail line. It also empties the temporary
        // results. The summary for SB01 becomes 1800, consistent with 1000 from 0001 plus 800 from
        // 0003, both now on XM01.
        long base = BusinessDataServiceHelper.load("bastax_taxproject", "id", new QFilter[]{new QFilter("number", "=", "XM01")})[0].getLong("id");
        assertEquals(2, expenses.openF7("baseproject", 0).getListRows().size());
        expenses.set("baseproject", base, 0);

        assertEquals("0", expenses.getModel().getValue("allocatestatus", 0));
        DynamicObject line = QueryServiceHelper.queryOne("rdesd_fzzmx_wft_tp", "yfxmxx,sbxm",
                new QFilter[]{new QFilter("vouchercode", "=", "0003")});
        assertEquals(data.project1 + " " + data.declared1, line.getLong("yfxmxx") + " " + line.getLong("sbxm"));
        assertEquals(0, QueryServiceHelper.query("rdesd_fzz_ftjg_tp", "id", null).size());
        assertEquals("1800", QueryServiceHelper.queryOne("rdesd_fzz_hz_entity_tp", "ryrg", new QFilter[]{new QFilter("xmbh", "=", "SB01")})
                .getBigDecimal("ryrg").stripTrailingZeros().toPlainString());
        // The edit counts as an unsaved change, so cancelling asks for confirmation, and Yes
        // closes the wizard.
        wizard.operate("cancel_edit");
        assertTrue(wizard.getConfirmMessage().startsWith("检测到您有更改内容"));
        wizard.answer(MessageBoxResult.Yes);
        assertTrue(wizard.isClosed());
    }

    /** 编辑保存过的辅助账时点树节点：只重列存的行，不改写行、不算改动 */
    @Test
    void expenseStepTreeClickInEditChangesNothing() {
        // Save, next and edit open step 2 on a saved ledger. A tree click there only relists the
        // stored rows with their statuses, and cancel_edit puts the page back in VIEW.
        FormView wizard = Forms.open("rdesd_fzz_create");
        wizard.operate("save");
        wizard.operate("next");
        wizard.operate("edit");
        FormView expenses = wizard.getContainer("tabcontent");

        expenses.clickNode("expensetree", String.valueOf(LedgerData.LABOUR));
        assertEquals(List.of("0003 1", "0002 0", "0001 0"), rows(expenses, "entryentity", "vouchercode", "allocatestatus"));
        wizard.operate("cancel_edit");
        assertEquals("VIEW", wizard.getContainer("tabcontent").getFormShowParameter().getCustomParam("OperationStatus"));
    }

    /** 重复归集的凭证给出提示 */
    @Test
    void expenseStepNoticesDuplicateVouchers() {
        // A second collection rule also picks voucher 0001, this time under the salary cost type.
        // Voucher 0001 is therefore collected twice, and both of its rows get repeatstatus 1 plus
        // the confirm text naming the voucher.
        DynamicObject second = data.rule("rdesd_rule_fygjlx", data.source, "[{\"field\":\"vouchercode\",\"op\":\"=\",\"value\":\"0001\"}]");
        second.getDynamicObjectCollection("entryentity").get(0).set("costtype", data.salary);
        SaveServiceHelper.save(new DynamicObject[]{second});
        FormView wizard = Forms.open("rdesd_fzz_create");

        FormView expenses = step(wizard, "step2");

        assertEquals("研发公司|" + YEAR + "-03-10|记|0001号|1行 凭证数据重复，请修改对应凭证的费用归集规则\r\n", expenses.getConfirmMessage());
        assertEquals(List.of("0003 0", "0002 0", "0001 1", "0001 1"), rows(expenses, "entryentity", "vouchercode", "repeatstatus"));
    }

    /** 第三步：分组维度下列分摊类型，先显示第一个分摊类型的比例，点分组维度列出其下全部 */
    @Test
    void ratioStepShowsGroupsAndShareTypes() {
        // An apportion rule groups by tax org with the workload share type, and a March detail
        // gives project 2 weight 1 under it. The ratio tree then has one group node with two share
        // type children.
        long workload = id("rdesd_share_type", "number", "GZL", "name", "工作量");
        DynamicObject rule = data.rule("rdesd_rule_fyftgz", data.source, "[]");
        rule.getDynamicObjectCollection("entryentity").get(0).set("groupdime", "taxorg");
        rule.getDynamicObjectCollection("entryentity").get(0).set("sharetype", workload);
        SaveServiceHelper.save(new DynamicObject[]{rule});
        Data.save("tdm_pro_apportion_detail", "startdate", date(YEAR + "-03-01"), "enddate", date(YEAR + "-03-31"), "taxorg", data.org,
                "devproject", data.project2, "weight", BigDecimal.ONE, "sharetype", workload);
        FormView wizard = Forms.open("rdesd_fzz_create");
        wizard.operate("next");
        wizard.operate("next");
        FormView ratios = wizard.getContainer("tabcontent");

        TreeView tree = ratios.getControl("expensetree");
        assertEquals("分组维度：税务组织", tree.getNodes().get(0).getText());
        assertEquals(List.of("分摊类型：工作量", "分摊类型：研发工时"),
                tree.getNodes().get(0).getChildren().stream().map(TreeNode::getText).sorted().toList());
        // Which share type gets focus first is not fixed, so the expected rows follow the focused
        // node id. Clicking the group node lists the ratios of both types.
        String first = tree.getFocused().getId();
        assertTrue(rows(ratios, "entryentity", "groupdime").stream().allMatch("taxorg"::equals));
        assertEquals(first.endsWith("_" + workload) ? List.of("YF02 1.00") : List.of("YF01 0.75", "YF02 0.25"),
                rows(ratios, "entryentity", "devproject", "shareratio"));
        ratios.clickNode("expensetree", "taxorg");
        assertEquals(List.of("YF01 0.75", "YF02 0.25", "YF02 1.00"), rows(ratios, "entryentity", "devproject", "shareratio")
                .stream().sorted().toList());
    }

    /** 第四步：待分摊的行，树过滤；结果页签列出分摊结果 */
    @Test
    void apportionStepListsLinesAndResults() {
        // Step 2 is opened before moving on with next. Step 4 then lists only voucher 0003, the
        // row marked for allocation.
        FormView wizard = Forms.open("rdesd_fzz_create");
        step(wizard, "step2");
        wizard.operate("next");
        wizard.operate("next");
        FormView apportion = wizard.getContainer("tabcontent");

        assertEquals(List.of("0003 800.00"), rows(apportion, "entryentity", "vouchercode", "amount"));
        apportion.clickNode("expensetree", "1479593300000000000");
        assertEquals(0, apportion.getModel().getEntryRowCount("entryentity"));
        // The results split 800 by the ratios: 800 × 0.75 = 600 and 800 × 0.25 = 200. Going back
        // to the original tab relists its row even after the tree filter emptied it.
        apportion.selectTab("tabap", "tabpage_result");
        assertEquals(List.of("0003 YF01 0.75 600.00", "0003 YF02 0.25 200.00"),
                rows(apportion, "entryentity_result", "vouchercode1", "devproject", "shareratio", "balancelocalcurrency").stream().sorted().toList());
        apportion.selectTab("tabap", "tabpage_original");
        assertEquals(1, apportion.getModel().getEntryRowCount("entryentity"));
    }
}
