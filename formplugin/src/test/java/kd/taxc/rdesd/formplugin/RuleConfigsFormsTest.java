/*
 * Checks the rule configuration centre and the rule sharing plan forms, each opened through the
 * Forms page host. The fixture is a group G with three child tax orgs that differ only in taxpayer
 * flag and tax-org status. Each test creates its rules with rule(), sets the request org and opens
 * a form. It drives the form with clicks, field sets, operations and answers, then checks entry
 * rows, notifications, shown child forms and the stored records. storedPlans() saves a sharing
 * record directly and returns the view the sharing form shows when it opens. The two refresh and
 * delete tests both start from that view.
 */
package kd.taxc.rdesd.formplugin;

import static kd.taxc.rdesd.formplugin.Data.date;
import static kd.taxc.rdesd.formplugin.Data.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.rdesd.formplugin.costcollectset.CostRuleConfigsPlugin;
import standin.FormView;
import standin.Forms;
import standin.Store;

/**
 * 规则配置中心（rdesd_rule_configs）与共享方案（rdesd_rule_sharing、rdesd_select_rule），经页面宿主打开。
 * 集团 G 下：研发公司 A（纳税主体）、分公司 N（非纳税主体）、停用公司 X（税务组织未启用）。
 */
class RuleConfigsFormsTest {

    /**
     * Ids of the four bos_org records. g is the root with parent 0, and a, n and x are its
     * children, in that order in the tree.
     */
    private final long g;
    private final long a;
    private final long n;
    private final long x;

    RuleConfigsFormsTest() {
        // The Store is cleared and permissions are unrestricted before any org is created. JUnit
        // builds a new instance per test, so every test starts from exactly these four orgs and no
        // rules.
        Store.clear();
        PermissionUtils.setPermittedOrgs(null);
        // The last two arguments are taxpayer and status. N ("0" taxpayer) and X ("0" status) are
        // the two orgs the centre refuses to switch to, with the errors asserted in the first
        // test.
        g = taxOrg("G", "集团", 0L, "1", "1");
        a = taxOrg("A", "研发公司", g, "1", "1");
        n = taxOrg("N", "分公司", g, "0", "1");
        x = taxOrg("X", "停用公司", g, "1", "0");
    }

    /**
     * Writes a bos_org row and a bastax_taxorg row pointing to it. It returns the bos_org id,
     * which is what forms, filters and tree nodes use.
     */
    private static long taxOrg(String number, String name, long parent, String taxpayer, String status) {
        long org = id("bos_org", "number", number, "name", name, "enable", "1", "parent", parent);
        id("bastax_taxorg", "org", org, "istaxpayer", taxpayer, "status", status);
        return org;
    }

    /**
     * Every rule gets the same modify time and the name 规则 plus its number, so a card reads
     * predictably. For example, GJ01 becomes "GJ01 规则GJ01 2024-03-01 true".
     */
    private static long rule(String entity, long org, String ruletype, String number, boolean enable) {
        return id(entity, "org", org, "ruletype", ruletype, "number", number, "name", "规则" + number, "enable", enable,
                "modifytime", date("2024-03-01"));
    }

    /**
     * The ruletype custom param "private" limits the centre to private rules. That is why A's
     * public GJ02 never shows up as a card.
     */
    private static FormView openCentre() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("rdesd_rule_configs");
        parameter.setCustomParam("ruletype", "private");
        return Forms.open(parameter);
    }

    /** 规则卡片：编码 名称 修改日期 启用 */
    private static List<String> cards(FormView view, String tab, String numberField) {
        // Turns each row of the tab's entry into "number name date enable". The number field is
        // passed separately because the fygjlx tab calls it "taxname" while the fyftgz tab uses
        // "fyftgz_taxname".
        List<String> cards = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity(tab + "entity")) {
            cards.add(row.getString(numberField) + " " + row.getString(tab + "rulename") + " "
                    + DateUtils.format(row.getDate(tab + "modifydate"), "yyyy-MM-dd") + " " + row.getBoolean(tab + "enable"));
        }
        return cards;
    }

    private static List<String> numbers(List<DynamicObject> rows) {
        List<String> numbers = new ArrayList<>();
        rows.forEach(row -> numbers.add(row.getString("number")));
        return numbers;
    }

    /**
     * Builds the selection a list picker returns on close, one row per primary key. closeWith uses
     * it to simulate choosing shared orgs.
     */
    private static ListSelectedRowCollection chosen(Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        return rows;
    }

    /** 集团 G 已存的共享方案：方案GJ01、方案GJ02 各共享同编码的公共规则；打开即进入它 */
    private FormView storedPlans() {
        // One sharing record for G with two plan rows. Each row holds a single fygjlx rule entry
        // pointing to a public G rule whose number matches the plan (GJ01, GJ02).
        DynamicObject sharing = BusinessDataServiceHelper.newDynamicObject("rdesd_rule_sharing");
        sharing.set("org", g);
        DynamicObjectCollection plans = sharing.getDynamicObjectCollection("planentity");
        for (String number : new String[]{"GJ01", "GJ02"}) {
            DynamicObject plan = new DynamicObject(plans.getDynamicObjectType());
            plan.set("name", "方案" + number);
            DynamicObjectCollection rules = plan.getDynamicObjectCollection("ruleentity");
            DynamicObject rule = new DynamicObject(rules.getDynamicObjectType());
            rule.set("type", "fygjlx");
            rule.set("ruleid", rule("rdesd_rule_fygjlx", g, "public", number, true));
            rules.add(rule);
            plans.add(plan);
        }
        SaveServiceHelper.save(new DynamicObject[]{sharing});
        // The request org is set only after saving, so the form loads G's stored record. Opening
        // with stored plans shows a plan view, and that shown view is what the tests drive.
        RequestContext.get().setOrgId(g);
        return Forms.open("rdesd_rule_sharing").lastShown();
    }

    private static List<String> planNames() {
        List<String> names = new ArrayList<>();
        // The query runs over all sharing records and yields one name per plan row. After a
        // delete, its length shows how many plans were actually kept.
        QueryServiceHelper.query("rdesd_rule_sharing", "planentity.name", null).forEach(row -> names.add(row.getString("planentity.name")));
        return names;
    }

    private static List<String> sharedOrgs(FormView sharing) {
        List<String> orgs = new ArrayList<>();
        // Reads the shared org numbers of the plan currently shown, in row order.
        sharing.getModel().getEntryEntity("orgentity").forEach(row -> orgs.add(row.getString("orgid.number")));
        return orgs;
    }

    /** 默认组织的私有规则按页签列出；非纳税主体与校验不过的组织不切换；打开、新增规则后刷新；搜索；刷新树；许可拒绝 */
    @Test
    void ruleCentreListsOrgRulesOpensRulesSearchesAndRefreshes() {
        // A has one private and one public fygjlx rule, G has a private one, and A has a disabled
        // private fyftgz rule. Only A's private rules should appear, and disabled ones still get a
        // card.
        long gj01 = rule("rdesd_rule_fygjlx", a, "private", "GJ01", true);
        rule("rdesd_rule_fygjlx", a, "public", "GJ02", true);
        rule("rdesd_rule_fygjlx", g, "private", "GJ03", true);
        long ft01 = rule("rdesd_rule_fyftgz", a, "private", "FT01", false);
        RequestContext.get().setOrgId(a);
        FormView centre = openCentre();
        TreeView tree = centre.getControl("treeviewap");
        // The tree lists N and X under G even though focusing them is refused.
        assertEquals("[集团[研发公司, 分公司, 停用公司]]", tree.getNodes().toString());
        assertEquals(String.valueOf(a), tree.getFocused().getId());
        assertEquals(List.of("GJ01 规则GJ01 2024-03-01 true"), cards(centre, "fygjlx", "taxname"));
        centre.selectTab("tabap", "fyftgzruletab");
        assertEquals(List.of("FT01 规则FT01 2024-03-01 false"), cards(centre, "fyftgz", "fyftgz_taxname"));
        centre.selectTab("tabap", "fygjlxruletab");

        // Each refused click adds its own error, and focus stays on A.
        centre.clickNode("treeviewap", String.valueOf(n));
        centre.clickNode("treeviewap", String.valueOf(x));
        assertEquals(List.of("error: “分公司”组织为非纳税主体。", "error: 税务组织“停用公司”未启用。"), centre.getNotifications());
        assertEquals(String.valueOf(a), tree.getFocused().getId());

        // The add button opens a new fygjlx bill for A with ruletype private. After it is saved
        // and closed, the centre reloads, so the tab holds two cards: GJ01 and the new GJ04.
        centre.click("fygjlxruleadd");
        FormView added = centre.lastShown();
        assertEquals("rdesd_rule_fygjlx ADDNEW 费用归集规则 " + a + " private", added.getFormShowParameter().getFormId() + " "
                + ((BillShowParameter) added.getFormShowParameter()).getBillStatus() + " " + added.getFormShowParameter().getCaption() + " "
                + added.getFormShowParameter().getCustomParam("orgid") + " " + added.getModel().getValue("ruletype"));
        added.set("number", "GJ04");
        added.set("modifytime", date("2024-04-01"));
        added.operate("save");
        added.close();
        assertEquals(2, centre.getModel().getEntryRowCount("fygjlxentity"));

        // Selecting a row and clicking its image opens that rule in EDIT. The "addnewrule" custom
        // event opens a new bill of the current tab's type. Clicking the card panel on the fygjlx
        // tab opens GJ01.
        centre.selectTab("tabap", "fyftgzruletab");
        centre.selectEntryRows("fyftgzentity", 0);
        centre.click("fyftgz_image");
        BillShowParameter opened = (BillShowParameter) centre.lastShown().getFormShowParameter();
        assertEquals("rdesd_rule_fyftgz EDIT " + ft01, opened.getFormId() + " " + opened.getBillStatus() + " " + opened.getPkId());
        centre.getPlugin(CostRuleConfigsPlugin.class).customEvent(new CustomEventArgs(centre, "addnewrule"));
        assertEquals("rdesd_rule_fyftgz", centre.lastShown().getFormShowParameter().getFormId());
        centre.selectTab("tabap", "fygjlxruletab");
        centre.selectEntryRows("fygjlxentity", 0);
        centre.click("cardflexpanelap1");
        assertEquals(gj01, ((BillShowParameter) centre.lastShown().getFormShowParameter()).getPkId());

        // A search that matches an org name focuses that org and lists its private rules. A miss
        // adds a tip as the third notification, after the two earlier errors.
        centre.search("entitysearchap", "集团");
        assertEquals(String.valueOf(g), tree.getFocused().getId());
        assertEquals(List.of("GJ03 规则GJ03 2024-03-01 true"), cards(centre, "fygjlx", "taxname"));
        centre.search("entitysearchap", "不存在");
        assertEquals("tip: 暂无相关数据。", centre.getNotifications().get(2));

        // B is created after the tree was built, so it appears only through the toolbar refresh.
        // The refresh keeps the focus on G.
        long b = taxOrg("B", "新公司", g, "1", "1");
        centre.clickItem("toolbarap", "refresh");
        assertNotNull(tree.find(String.valueOf(b)));
        assertEquals(String.valueOf(g), tree.getFocused().getId());

        // Opening the centre as N already yields the non-taxpayer error. Clicking add then adds
        // the license error and shows no form.
        RequestContext.get().setOrgId(n);
        FormView refused = openCentre();
        refused.click("fygjlxruleadd");
        assertEquals(List.of("error: “分公司”组织为非纳税主体。", "error: 应用“rdesd”的许可不可用，不能使用。"), refused.getNotifications());
        assertTrue(refused.getShownForms().isEmpty());
    }

    /** 新方案：加方案、经组织列表加被共享组织、选公共规则（未选拒绝、再开时已选）、保存；删组织先确认；再打开即该组织的方案，换组织换方案 */
    @Test
    void sharingPlanTakesOrgsAndPublicRulesAndReopensForTheOrg() {
        // G has an enabled public GJ01, a disabled public GJ02, a private GJ03 and a public FT01.
        // The selection lists must offer only GJ01 and FT01.
        long gj01 = rule("rdesd_rule_fygjlx", g, "public", "GJ01", true);
        rule("rdesd_rule_fygjlx", g, "public", "GJ02", false);
        rule("rdesd_rule_fygjlx", g, "private", "GJ03", true);
        long ft01 = rule("rdesd_rule_fyftgz", g, "public", "FT01", true);
        RequestContext.get().setOrgId(g);
        FormView sharing = Forms.open("rdesd_rule_sharing");
        assertEquals(g, ((DynamicObject) sharing.getModel().getValue("org")).getLong("id"));
        // With no plans, the no-data panel shows and the plan entry is hidden until a plan is
        // created.
        assertTrue(sharing.isVisible("flexnodata"));
        assertFalse(sharing.isVisible("planentity"));

        // Creating a plan adds a row. Setting planname writes into that row's name (row 0), and
        // the plan entry becomes visible.
        sharing.click("labelcreate");
        sharing.set("planname", "研发共享");
        assertEquals("研发共享", sharing.getModel().getValue("name", 0));
        assertTrue(sharing.isVisible("planentity"));
        sharing.click("label_addorg");
        ListShowParameter picker = (ListShowParameter) sharing.lastShown().getFormShowParameter();
        assertEquals("bos_org 选择被共享组织", picker.getBillFormId() + " " + picker.getCaption());
        // The org picker lists every org of the fixture, including the refused N and X. Its result
        // fills orgentity in the order chosen.
        assertEquals(List.of("G", "A", "N", "X"), numbers(sharing.lastShown().getListRows()));
        sharing.lastShown().closeWith(chosen(a, n));
        assertEquals(List.of("A", "N"), sharedOrgs(sharing));
        assertTrue(sharing.isVisible("label_moreorg"));

        sharing.operate("editrule");
        FormView select = sharing.lastShown();
        assertEquals(List.of("GJ01"), numbers(select.getListRows("fygjlxlist")));
        assertEquals(List.of("FT01"), numbers(select.getListRows("fyftgzlist")));
        // OK with nothing selected keeps the selection form open with an error. After rows are
        // chosen, the sharing form's own lists show them, and reopening the selection marks them
        // selected again.
        select.click("btnok");
        assertEquals(List.of("error: 请选择至少一条规则。"), select.getNotifications());
        select.selectListRows("fygjlxlist", gj01);
        select.selectListRows("fyftgzlist", ft01);
        select.click("btnok");
        assertEquals(List.of("GJ01"), numbers(sharing.getListRows("fygjlxlist")));
        assertEquals(List.of("FT01"), numbers(sharing.getListRows("fyftgzlist")));
        sharing.operate("editrule");
        assertEquals(gj01, ((BillList) sharing.lastShown().getControl("fygjlxlist")).getSelectedRows().get(0).getPrimaryKeyValue());

        // Saving writes the plan with its rule and its shared orgs, checked here through FT01 and
        // N in one query.
        sharing.operate("save");
        assertTrue(QueryServiceHelper.exists("rdesd_rule_sharing", new QFilter[]{new QFilter("org", "=", g),
                new QFilter("planentity.ruleentity.ruleid", "=", ft01), new QFilter("planentity.orgentity.orgid", "=", n)}));

        // Deleting the selected org row (N) asks for confirmation first. The row stays until the
        // answer is Yes.
        sharing.selectEntryRows("orgentity", 1);
        sharing.operate("deleteorg");
        assertEquals("是否将“分公司”从“研发共享”规则中剔除？", sharing.getConfirmMessage());
        assertEquals(List.of("A", "N"), sharedOrgs(sharing));
        sharing.answer(MessageBoxResult.Yes);
        assertEquals(List.of("A"), sharedOrgs(sharing));

        // With a stored plan for G, opening the sharing form shows a plan view and closes itself.
        // Changing the plan view's org to A does the same for A, which has no plans.
        FormView reopened = Forms.open("rdesd_rule_sharing");
        FormView plan = reopened.lastShown();
        assertTrue(reopened.isClosed());
        assertEquals("研发共享", plan.getModel().getValue("planname"));
        assertEquals(List.of("GJ01"), numbers(plan.getListRows("fygjlxlist")));
        plan.set("org", a);
        FormView other = plan.lastShown();
        assertTrue(plan.isClosed());
        assertEquals(a, ((DynamicObject) other.getModel().getValue("org")).getLong("id"));
        assertEquals(0, other.getModel().getEntryRowCount("planentity"));
    }

    /** 保存的拒绝：没有方案、被共享组织为空、共享规则为空、方案名称重复；换卡片与页签时刷新规则列表 */
    @Test
    void sharingPlanSaveRefusalsAndCardAndTabSwitching() {
        // A run of saves that each fail on a different rule. The refusals come in order: no plan
        // at all, a plan with no shared org, a plan with no rule, and a second plan reusing the
        // name "方案". Nothing is stored.
        long gj01 = rule("rdesd_rule_fygjlx", g, "public", "GJ01", true);
        long ft01 = rule("rdesd_rule_fyftgz", g, "public", "FT01", true);
        RequestContext.get().setOrgId(g);
        FormView sharing = Forms.open("rdesd_rule_sharing");
        sharing.operate("save");
        sharing.click("labelcreate");
        sharing.set("planname", "方案");
        sharing.operate("save");
        sharing.click("label_addorg");
        sharing.lastShown().closeWith(chosen(a));
        sharing.operate("save");
        sharing.operate("editrule");
        sharing.lastShown().selectListRows("fygjlxlist", gj01);
        sharing.lastShown().click("btnok");
        sharing.click("labelcreate");
        sharing.set("planname", "方案");
        sharing.operate("save");
        assertEquals(List.of("error: 当前数据为空。", "error: 方案（方案）配置有误，被共享组织为空，请至少选择一个被共享组织。",
                "error: 方案（方案）配置有误，共享规则为空，请至少选择一条共享规则。", "error: 方案名称（方案）重复，请设置不同的方案名称。"),
                sharing.getNotifications());
        assertFalse(QueryServiceHelper.exists("rdesd_rule_sharing", new QFilter[]{new QFilter("org", "=", g)}));

        // The current plan is the second, duplicate-named one. Renaming it and giving it N and
        // FT01 lets the save pass: no fifth notification is added, and both plans are stored.
        sharing.set("planname", "方案二");
        sharing.click("label_addorg");
        sharing.lastShown().closeWith(chosen(n));
        sharing.operate("editrule");
        sharing.lastShown().selectListRows("fyftgzlist", ft01);
        sharing.lastShown().click("btnok");
        sharing.operate("save");
        assertEquals(4, sharing.getNotifications().size());
        assertEquals(2, QueryServiceHelper.query("rdesd_rule_sharing", "planentity.name", new QFilter[]{new QFilter("org", "=", g)}).size());

        // Selecting a card loads that plan's name and rule lists. Switching to the fyftgz tab
        // shows plan 0 has none. Selecting plan 1 refreshes the current tab's list to FT01.
        sharing.selectEntryRows("planentity", 0);
        assertEquals("方案", sharing.getModel().getValue("planname"));
        assertEquals(List.of("GJ01"), numbers(sharing.getListRows("fygjlxlist")));
        sharing.selectTab("tabap", "fyftgztab");
        assertEquals(List.of(), numbers(sharing.getListRows("fyftgzlist")));
        sharing.selectEntryRows("planentity", 1);
        assertEquals(List.of("FT01"), numbers(sharing.getListRows("fyftgzlist")));
    }

    /** 删方案：删去选中的卡片并存下，显示第一张卡片 */
    @Test
    void sharingPlanDeletesTheSelectedPlanAndSaves() {
        // Deleting plan 1 (方案GJ02) is persisted without a save operation. The form then falls back
        // to the first card and its rules.
        FormView sharing = storedPlans();
        sharing.selectEntryRows("planentity", 1);
        sharing.operate("deleteplan");
        assertEquals(List.of("方案GJ01"), planNames());
        assertEquals("方案GJ01", sharing.getModel().getValue("planname"));
        assertEquals(List.of("GJ01"), numbers(sharing.getListRows("fygjlxlist")));
    }

    /** 刷新：未保存的方案名称改动丢弃，卡片与规则列表回到存下的 */
    @Test
    void sharingPlanRefreshReloadsTheStoredPlans() {
        // The rename of plan 1 is not saved. Refresh reloads both stored names and returns to the
        // first card.
        FormView sharing = storedPlans();
        sharing.selectEntryRows("planentity", 1);
        sharing.set("planname", "改名");
        sharing.operate("refresh");
        assertEquals(2, sharing.getModel().getEntryRowCount("planentity"));
        assertEquals("方案GJ02", sharing.getModel().getValue("name", 1));
        assertEquals("方案GJ01", sharing.getModel().getValue("planname"));
        assertEquals(List.of("GJ01"), numbers(sharing.getListRows("fygjlxlist")));
    }
}
