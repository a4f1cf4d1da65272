/*
 * Runs rdesd operations, validators and the project import through Operations and checks their
 * OperationResult messages and the rows they leave behind. The constructor empties Store and
 * creates org A01, so each test starts with that org alone. The helpers build rows with save (new
 * object, field/value pairs, save); draft, project and ledgers store them, while declared and
 * costType return unsaved objects for the operation to save. links reads back each project's
 * sbxmxx link, 0 when unlinked.
 */
package kd.taxc.rdesd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import standin.Operations;
import standin.Store;

/**
 * 经操作宿主与 004 的绑定运行各操作、校验器与引入。
 */
class OperationsTest {

    private final long org;

    /**
     * Store is cleared first so rows from other tests do not count in the size assertions.
     */
    OperationsTest() {
        Store.clear();
        org = save("bos_org", "number", "A01", "name", "研发公司").getLong("id");
    }

    /** 删除暂存的辅助账草稿连同本期各辅助账；别的期间、已提交草稿的辅助账留下 */
    @Test
    void deletingDraftsRemovesTheLedgersOfSavedDraftsOnly() {
        // A saved draft (A) for Q1 and a submitted draft (B) for Q3, with ledgers for Q1, Q2 and
        // Q3.
        DynamicObject saved = draft("A", "2024-01-01", "2024-03-31");
        DynamicObject submitted = draft("B", "2024-07-01", "2024-09-30");
        ledgers("2024-01-01", "2024-03-31");
        ledgers("2024-04-01", "2024-06-30");
        ledgers("2024-07-01", "2024-09-30");

        Operations.execute("rdesd_draft_main", "delete", saved, submitted);

        // Each table keeps 2 of its 3 rows: Q1 goes with the saved draft, Q2 has no draft and Q3's
        // draft is submitted. This holds for the saved and the `_tp` tables alike.
        for (String entity : new String[]{"rdesd_fzz_hz_info", "rdesd_fzz_hz_entity", "rdesd_fzz_zc_info", "rdesd_fzz_zc_entity",
                "rdesd_fzzmx_wft", "rdesd_fzzmx_yft"}) {
            for (String table : new String[]{entity, entity + "_tp"}) {
                assertEquals(2, QueryServiceHelper.query(table, "id", null).size(), table);
            }
        }
        // Entity rows carry no period, only sbbid, which ledgers sets to the period's start text.
        assertFalse(QueryServiceHelper.exists("rdesd_fzz_hz_entity", new QFilter[]{new QFilter("sbbid", "=", "2024-01-01")}));
        assertFalse(QueryServiceHelper.exists("rdesd_fzzmx_wft_tp", new QFilter[]{new QFilter("skssqq", "=", date("2024-01-01"))}));
    }

    /** 保存申报项目关联分录里的研发项目、解除移出的；禁用清空分录并解除关联 */
    @Test
    void declaredProjectLinksAndUnlinksItsRdProjects() {
        long p1 = project("P1", null).getLong("id");
        long p2 = project("P2", null).getLong("id");
        // Saving the declared project links both projects to it.
        DynamicObject declared = declared("S1", "A", p1, p2);
        assertTrue(Operations.execute("rdesd_sbxmxx", "save", declared).isSuccess());
        assertEquals(List.of(declared.getLong("id"), declared.getLong("id")), links(p1, p2));

        // Reloaded so the removal acts on the stored entry rows; removing the second entry unlinks
        // p2 only.
        declared = BusinessDataServiceHelper.loadSingle(declared.getPkValue(), "rdesd_sbxmxx");
        declared.getDynamicObjectCollection("entryentity").remove(1);
        Operations.execute("rdesd_sbxmxx", "save", declared);
        assertEquals(List.of(declared.getLong("id"), 0L), links(p1, p2));

        // Disable sets enable to "0", empties the entries and unlinks every project.
        Operations.execute("rdesd_sbxmxx", "disable", declared);
        DynamicObject disabled = BusinessDataServiceHelper.loadSingle(declared.getPkValue(), "rdesd_sbxmxx");
        assertEquals("0", disabled.getString("enable"));
        assertTrue(disabled.getDynamicObjectCollection("entryentity").isEmpty());
        assertEquals(List.of(0L, 0L), links(p1, p2));
    }

    /** 申报项目保存校验：已存的非暂存数据、已关联到别的申报项目的研发项目 */
    @Test
    void declaredProjectSaveIsRefusedWhenNotDraftOrProjectLinkedElsewhere() {
        long p1 = project("P1", null).getLong("id");
        DynamicObject audited = declared("S1", "C", p1);
        // Stored directly with status C, bypassing the operation's validators, so that the save
        // operation then sees a non-draft row.
        SaveServiceHelper.save(new DynamicObject[]{audited});
        OperationResult result = Operations.execute("rdesd_sbxmxx", "save", audited);
        assertEquals(List.of("只有暂存的数据才允许保存。"), result.getMessages());

        DynamicObject linked = declared("S1", "A", p1);
        Operations.execute("rdesd_sbxmxx", "save", linked);
        // p1 is already linked to S1, so S2 is refused. The two S1 rows (audited and linked) are
        // the only rows stored, and p1 stays with the linked one.
        result = Operations.execute("rdesd_sbxmxx", "save", declared("S2", "A", p1));
        assertEquals(List.of("“研发项目信息” 值 P1 已关联申报项目，请输入其他值。"), result.getMessages());
        assertEquals(2, QueryServiceHelper.query("rdesd_sbxmxx", "id", null).size());
        assertEquals(List.of(linked.getLong("id")), links(p1));
    }

    /** 成批保存申报项目：每行都校验，研发项目已关联到别处的行各自拒绝 */
    @Test
    void declaredProjectBatchSaveChecksEveryRow() {
        long p1 = project("P1", null).getLong("id");
        long p3 = project("P3", null).getLong("id");
        DynamicObject linked = declared("S1", "A", p1, p3);
        Operations.execute("rdesd_sbxmxx", "save", linked);
        // Both rows fail, each with its own message, and neither link changes.
        OperationResult result = Operations.execute("rdesd_sbxmxx", "save", declared("S2", "A", p1), declared("S4", "A", p3));
        assertEquals(List.of("“研发项目信息” 值 P1 已关联申报项目，请输入其他值。", "“研发项目信息” 值 P3 已关联申报项目，请输入其他值。"),
                result.getMessages());
        assertEquals(List.of(linked.getLong("id"), linked.getLong("id")), links(p1, p3));
    }

    /** 研发费用类型编码、名称不得与别的行重复；原行再保存可以 */
    @Test
    void costTypeSaveRefusesRepeatedNumberOrName() {
        DynamicObject labour = BusinessDataServiceHelper.newDynamicObject("rdesd_cost_type");
        labour.set("number", "0101");
        labour.set("name", "工资薪金");
        assertTrue(Operations.execute("rdesd_cost_type", "save", labour).isSuccess());
        // Saving the same row again is not counted as a duplicate of itself.
        assertTrue(Operations.execute("rdesd_cost_type", "save", labour).isSuccess());

        assertEquals(List.of("已存在相同的研发费用类型编码，请修改"), Operations.execute("rdesd_cost_type", "save", costType("0101", "奖金")).getMessages());
        assertEquals(List.of("已存在相同的研发费用类型名称，请修改"), Operations.execute("rdesd_cost_type", "save", costType("0102", "工资薪金")).getMessages());
        // Both refused rows were not stored; only 0101 matches.
        assertEquals(1, QueryServiceHelper.query("rdesd_cost_type", "id", new QFilter[]{new QFilter("number", "like", "010%")}).size());
    }

    /** 已审核、可用、可加计扣除的研发项目生成申报项目并关联 */
    @Test
    void rdProjectGeneratesItsDeclaredProject() {
        DynamicObject project = project("P1", "XM01");

        // Expected to create a declared project numbered and named after the base project ("项目" +
        // number, as project sets it), with status C, one entry linking back, and the link set on
        // the project.
        assertTrue(Operations.execute("rdesd_yfxmxx", "newsbxm", project).isSuccess());

        DynamicObject declared = QueryServiceHelper.queryOne("rdesd_sbxmxx",
                "id,number,name,datasource,eprojectstatus,status,entryentity.yfxmxx as yfxmxx", null);
        assertEquals("XM01 项目XM01 4 1 C " + project.getLong("id"), declared.getString("number") + " " + declared.getString("name") + " "
                + declared.getString("datasource") + " " + declared.getString("eprojectstatus") + " " + declared.getString("status") + " "
                + declared.getLong("yfxmxx"));
        assertEquals(List.of(declared.getLong("id")), links(project.getLong("id")));
    }

    /** 生成申报项目的五种拒绝 */
    @Test
    void rdProjectGenerationRefusals() {
        // Each project breaks one condition through an unsaved in-memory change that the operation
        // sees; the messages come back in input order.
        DynamicObject notDeductible = project("P1", "XM01");
        notDeductible.set("sfkjjkc", "2");
        DynamicObject notAudited = project("P2", "XM02");
        notAudited.set("status", "B");
        DynamicObject disabled = project("P3", "XM03");
        disabled.set("enable", "0");
        DynamicObject declared = project("P4", "XM04");
        declared.set("sbxmxx", save("rdesd_sbxmxx", "number", "S9").getLong("id"));
        DynamicObject numberTaken = project("P5", "XM05");
        save("rdesd_sbxmxx", "number", "XM05");

        OperationResult result = Operations.execute("rdesd_yfxmxx", "newsbxm", notDeductible, notAudited, disabled, declared, numberTaken);

        assertEquals(List.of("研发项目不为可加计扣除项目。", "研发项目单据状态≠已审核。", "研发项目使用状态=禁用。", "研发项目已归属申报项目。",
                "申报项目编码XM05已存在，无法自动生成申报项目。"), result.getMessages());
        // The two rows are S9 and XM05 stored by the test; nothing was generated.
        assertEquals(2, QueryServiceHelper.query("rdesd_sbxmxx", "id", null).size());
    }

    /** 引入研发项目：税务组织下不存在的税务项目记为失败，不保存 */
    @Test
    void importDropsRowsWhoseTaxProjectDoesNotExist() {
        save("bastax_taxproject", "number", "XM01", "name", "项目一", "taxorg", org);
        List<JSONObject> rows = new ArrayList<>();
        // Row 2 names a tax project that does not exist under A01.
        rows.add(JSON.parseObject("{\"number\":\"YF1\",\"org\":{\"number\":\"A01\"},\"baseproject\":{\"number\":\"XM01\"}}"));
        rows.add(JSON.parseObject("{\"number\":\"YF2\",\"org\":{\"number\":\"A01\"},\"baseproject\":{\"number\":\"XM99\"}}"));

        Map<Integer, String> failed = Operations.importData("rdesd_yfxmxx", rows).getFailed();

        // Failures are keyed by the row's position counting from 1; row 1 is imported.
        assertEquals(Map.of(2, "税务组织A01不存在税务项目编码XM99。"), failed);
        DynamicObject imported = QueryServiceHelper.queryOne("rdesd_yfxmxx", "number,org,baseproject.number as pronumber", null);
        assertEquals("YF1 " + org + " XM01", imported.getString("number") + " " + imported.getLong("org") + " " + imported.getString("pronumber"));
        assertEquals(1, QueryServiceHelper.query("rdesd_yfxmxx", "id", null).size());
    }

    /** 删除优惠明细表申报列表选中的申报主表行 */
    @Test
    void deletingYhmxbDeclarationsRemovesTheSelectedRows() {
        // Stored through the list entity; the assertions read the same rows from
        // tpo_declare_main_tsd.
        DynamicObject first = save("rdesd_yhmxb_query_list", "org", org, "templatetype", "rdesd_yhmx", "billno", "YH1");
        DynamicObject second = save("rdesd_yhmxb_query_list", "org", org, "templatetype", "rdesd_yhmx", "billno", "YH2");
        save("rdesd_yhmxb_query_list", "org", org, "templatetype", "rdesd_yhmx", "billno", "YH3");

        assertTrue(Operations.execute("rdesd_yhmxb_query_list", "delete", first, second).isSuccess());

        assertEquals("YH3", QueryServiceHelper.queryOne("tpo_declare_main_tsd", "billno", null).getString("billno"));
        assertNull(BusinessDataServiceHelper.loadSingle(first.getPkValue(), "tpo_declare_main_tsd"));
    }

    private DynamicObject draft(String status, String start, String end) {
        return save("rdesd_draft_main", "billstatus", status, "taxorg", org, "startdate", date(start), "enddate", date(end));
    }

    /** 一个期间的各辅助账行（保存的与临时的），申报表 id 用期间起日 */
    private void ledgers(String start, String end) {
        // Each call stores 12 rows: six tables, each in its saved and `_tp` form.
        for (String suffix : new String[]{"", "_tp"}) {
            for (String info : new String[]{"rdesd_fzz_hz_info", "rdesd_fzz_zc_info"}) {
                save(info + suffix, "org", org, "skssqq", date(start), "skssqz", date(end), "sbbid", start);
            }
            for (String entry : new String[]{"rdesd_fzz_hz_entity", "rdesd_fzz_zc_entity"}) {
                save(entry + suffix, "sbbid", start);
            }
            for (String detail : new String[]{"rdesd_fzzmx_wft", "rdesd_fzzmx_yft"}) {
                save(detail + suffix, "taxorg", org, "skssqq", date(start), "skssqz", date(end));
            }
        }
    }

    /** 已审核、可用、可加计扣除、已结束的研发项目；给了编码时带同编码的税务项目 */
    private DynamicObject project(String number, String baseProject) {
        // Passes every condition newsbxm checks; the dates are fixed in 2023 and 2024.
        DynamicObject project = save("rdesd_yfxmxx", "number", number, "org", org, "status", "C", "enable", "1", "sfkjjkc", "1",
                "start", date("2023-01-01"), "end", date("2024-06-30"));
        if (baseProject != null) {
            // The tax project is stored first, then the project is saved again with the link.
            project.set("baseproject", save("bastax_taxproject", "number", baseProject, "name", "项目" + baseProject, "taxorg", org));
            SaveServiceHelper.save(new DynamicObject[]{project});
        }
        return project;
    }

    /**
     * With no project ids the entry list stays empty.
     */
    private DynamicObject declared(String number, String status, long... projects) {
        DynamicObject declared = BusinessDataServiceHelper.newDynamicObject("rdesd_sbxmxx");
        declared.set("number", number);
        declared.set("org", org);
        declared.set("status", status);
        declared.set("enable", "1");
        DynamicObjectCollection entries = declared.getDynamicObjectCollection("entryentity");
        for (long project : projects) {
            DynamicObject entry = new DynamicObject(entries.getDynamicObjectType());
            entry.set("yfxmxx", project);
            entries.add(entry);
        }
        return declared;
    }

    private DynamicObject costType(String number, String name) {
        DynamicObject costType = BusinessDataServiceHelper.newDynamicObject("rdesd_cost_type");
        costType.set("number", number);
        costType.set("name", name);
        return costType;
    }

    private static List<Long> links(long... projects) {
        List<Long> links = new ArrayList<>();
        for (long project : projects) {
            links.add(BusinessDataServiceHelper.loadSingle(project, "rdesd_yfxmxx").getLong("sbxmxx"));
        }
        return links;
    }

    /**
     * Values alternate key and value; an odd count throws when the last value is read.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    private static Date date(String text) {
        return DateUtils.stringToDate(text, "yyyy-MM-dd");
    }
}
