/*
 * Opens the declared-project form, the R&D-project form and the R&D-project list. The tests cover
 * project picking, import number mapping, the required partner field, F7 filtering, and the
 * questionnaire-based identification flow with its refusals. The constructor clears the store and
 * saves two orgs. project saves each R&D project together with a tax project numbered XM plus the
 * R&D number, which the import rows and F7 checks rely on.
 */
package kd.taxc.rdesd.formplugin;

import static kd.taxc.rdesd.formplugin.Data.id;
import static kd.taxc.rdesd.formplugin.Data.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.FormView;
import standin.Forms;
import standin.Store;

/**
 * 申报项目、研发项目的表单与列表，经页面宿主打开。
 */
class ProjectFormsTest {

    private final long org;
    private final long otherOrg;

    ProjectFormsTest() {
        Store.clear();
        org = id("bos_org", "number", "A01", "name", "研发公司");
        otherOrg = id("bos_org", "number", "B01", "name", "集团");
    }

    /**
     * sfkjjkc is stored as given, null included; tests pass null for projects not yet identified.
     */
    private long project(String number, long projectOrg, String sfkjjkc) {
        long baseProject = id("bastax_taxproject", "number", "XM" + number, "name", "项目" + number, "taxorg", projectOrg);
        return id("rdesd_yfxmxx", "number", number, "org", projectOrg, "baseproject", baseProject, "status", "C", "enable", "1",
                "sfkjjkc", sfkjjkc);
    }

    private static List<String> numbers(List<DynamicObject> rows) {
        List<String> numbers = new ArrayList<>();
        rows.forEach(row -> numbers.add(row.getString("number")));
        return numbers;
    }

    /** 选择研发项目：列表只列可选的项目，选回两行就加两行分录；引入时把税务项目编码换成研发项目编码 */
    @Test
    void declaredProjectPicksRdProjectsAndMapsImportedNumbers() {
        // Of YF1 to YF7 the picker is expected to offer only YF2 and YF3. YF1 is already in the
        // entry, YF4 has sfkjjkc 2, and YF5 belongs to the other org. YF6 has status B, and YF7
        // already points at a declared project.
        long inEntry = project("YF1", org, "1");
        long free = project("YF2", org, "1");
        long other = project("YF3", org, "1");
        project("YF4", org, "2");
        project("YF5", otherOrg, "1");
        save("rdesd_yfxmxx", "number", "YF6", "org", org, "status", "B", "enable", "1", "sfkjjkc", "1");
        save("rdesd_yfxmxx", "number", "YF7", "org", org, "status", "C", "enable", "1", "sfkjjkc", "1",
                "sbxmxx", id("rdesd_sbxmxx", "number", "S0"));
        FormView form = Forms.open("rdesd_sbxmxx");
        form.set("org", org);
        // Puts YF1 into a new first entry row before the picker opens.
        form.getModel().setValue("yfxmxx", inEntry, form.getModel().createNewEntryRow("entryentity"));

        form.clickItem("advcontoolbarap", "xzxm");
        FormView picker = form.lastShown();
        assertEquals(List.of("YF2", "YF3"), numbers(picker.getListRows()));

        ListSelectedRowCollection chosen = new ListSelectedRowCollection();
        chosen.add(new ListSelectedRow(free));
        chosen.add(new ListSelectedRow(other));
        // Returning two selected rows adds two entries after the existing one, so the count
        // becomes 3 and YF3 sits at index 2.
        picker.closeWith(chosen);
        assertEquals(3, form.getModel().getEntryRowCount("entryentity"));
        assertEquals(other, ((DynamicObject) form.getModel().getValue("yfxmxx", 2)).getLong("id"));

        // The import names the org by number and the project by its tax project number XMYF2.
        // Success means it maps to R&D project YF2, datasource becomes 1, and YF2's sbxmxx points
        // back at S1.
        Map<String, Object> row = new HashMap<>();
        row.put("number", "S1");
        row.put("org", new HashMap<>(Map.of("number", "A01")));
        row.put("entryentity", List.of(new HashMap<>(Map.of("yfxmxx", new HashMap<>(Map.of("number", "XMYF2"))))));
        assertTrue(Forms.importData("rdesd_sbxmxx", List.of(row)).getFailed().isEmpty());
        DynamicObject imported = QueryServiceHelper.queryOne("rdesd_sbxmxx", "id,datasource,entryentity.yfxmxx.number as project",
                new QFilter[]{new QFilter("number", "=", "S1")});
        assertEquals("1 YF2", imported.getString("datasource") + " " + imported.getString("project"));
        assertEquals(imported.getLong("id"), BusinessDataServiceHelper.loadSingle(free, "rdesd_yfxmxx").getLong("sbxmxx"));
    }

    /** 研发项目表单：集中、合作研发时合作方必填；税务项目 F7 只列本组织的；引入时来源为 1 */
    @Test
    void rdProjectFormRequiresPartnerFiltersTaxProjectsAndMarksImports() {
        project("YF1", org, "1");
        project("YF2", otherOrg, "1");
        FormView form = Forms.open("rdesd_yfxmxx");
        form.set("org", org);
        form.set("xmle", "zzyf");
        assertFalse(form.isMustInput("hzf"));
        // The partner field hzf is optional for zzyf and required once xmle becomes hzyf.
        form.set("xmle", "hzyf");
        assertTrue(form.isMustInput("hzf"));

        // The F7 lists only XMYF1, because XMYF2 belongs to the other org.
        assertEquals(List.of("XMYF1"), numbers(form.openF7("baseproject").getListRows()));

        Map<String, Object> row = new HashMap<>();
        row.put("number", "YF9");
        row.put("org", new HashMap<>(Map.of("number", "A01")));
        row.put("baseproject", new HashMap<>(Map.of("number", "XMYF1")));
        // baseproject is matched by number, and the imported project is expected with datasource
        // 1.
        assertTrue(Forms.importData("rdesd_yfxmxx", List.of(row)).getFailed().isEmpty());
        assertEquals("1", QueryServiceHelper.queryOne("rdesd_yfxmxx", "datasource", new QFilter[]{new QFilter("number", "=", "YF9")})
                .getString("datasource"));
    }

    /** 申报识别：打开最新的可用问卷，回写得分，列表刷新；超链接重开已答问卷；新增申报项目后刷新 */
    @Test
    void rdProjectListIdentifiesProjectsByQuestionnaire() {
        long first = project("YF1", org, null);
        long second = project("YF2", org, null);
        id("bdtaxr_questionnaire_set", "name", "旧问卷", "org", org, "status", "C", "enable", "1", "appname", "2F5FKOFUC2JQ",
                "modifytime", Data.date("2024-01-01"));
        // The older questionnaire is tied to the org and modified earlier. The newer one, with
        // ctrlstrategy 5, is the one expected to open.
        long latest = id("bdtaxr_questionnaire_set", "name", "新问卷", "ctrlstrategy", "5", "status", "C", "enable", "1",
                "appname", "2F5FKOFUC2JQ", "modifytime", Data.date("2024-06-01"));
        FormView list = Forms.openList("rdesd_yfxmxx");
        list.selectRows(first, second);

        // sbsb opens the questionnaire preview with the questionnaire id and both selected ids.
        list.operate("sbsb");
        FormView questionnaire = list.lastShown();
        assertEquals("bdtaxr_quesnairepreview 新问卷 " + latest + " [" + first + ", " + second + "]",
                questionnaire.getFormShowParameter().getFormId() + " " + questionnaire.getFormShowParameter().getCaption() + " "
                        + questionnaire.getFormShowParameter().getCustomParam("questionnaireid") + " "
                        + questionnaire.getFormShowParameter().getCustomParam("metadataids"));
        // Closing with total score 100 for both ids marks both with sfkjjkc 1.
        questionnaire.closeWith(new HashMap<>(Map.of("totalScore", 100, "metadataids", List.of(String.valueOf(first), String.valueOf(second)))));
        assertEquals(List.of("1", "1"), sfkjjkc(list));

        // An answer record for the first project lets its sfkjjkc hyperlink reopen the
        // questionnaire for that project alone.
        id("bdtaxr_questionanswer", "setentry_metadataid", String.valueOf(first), "setentry_questionnaireid", String.valueOf(latest));
        list.hyperlink("sfkjjkc", first);
        assertEquals(List.of(String.valueOf(first)), list.lastShown().getFormShowParameter().getCustomParam("metadataids"));
        // A score of 60 for the first project alone changes it to 2 and leaves the second at 1.
        list.lastShown().closeWith(new HashMap<>(Map.of("totalScore", 60, "metadataids", List.of(String.valueOf(first)))));
        assertEquals(List.of("2", "1"), sfkjjkc(list));
        list.lastShown().closeWith(null);

        list.selectRows(second);
        // newsbxm is expected to create a declared project numbered after the tax project XMYF2
        // and link the selected row to it. Only one declared project exists here, so an unfiltered
        // queryOne finds it.
        list.operate("newsbxm");
        assertEquals("XMYF2", QueryServiceHelper.queryOne("rdesd_sbxmxx", "number", null).getString("number"));
        assertTrue(list.getListRows().get(1).getLong("sbxmxx") != 0L);
    }

    /** 申报识别的拒绝：两个组织、已识别、没有问卷 */
    @Test
    void rdProjectIdentificationRefusals() {
        long first = project("YF1", org, null);
        long otherOrgs = project("YF2", otherOrg, null);
        long identified = project("YF3", org, "1");
        FormView list = Forms.openList("rdesd_yfxmxx");

        // Four selections in turn: mixed orgs, an identified project alone, an unidentified
        // project with an identified one, and finally a lone unidentified project when no usable
        // questionnaire exists. Each must add one error and open no form.
        list.selectRows(first, otherOrgs);
        list.operate("sbsb");
        list.selectRows(identified);
        list.operate("sbsb");
        list.selectRows(first, identified);
        list.operate("sbsb");
        list.selectRows(first);
        list.operate("sbsb");

        assertEquals(List.of("error: 请勾选同一税务组织的数据", "error: 数据已申报识别，请点击“是否可加计扣除”超链接查看修改",
                "error: 存在数据非首次申报识别，无法批量申报识别",
                "error: 请在研发加计扣除应用-基础设置-调查问卷进行调查问卷设置（问卷需“启用”且“已审核”）"), list.getNotifications());
        assertTrue(list.getShownForms().isEmpty());
    }

    private static List<String> sfkjjkc(FormView list) {
        List<String> values = new ArrayList<>();
        // Values are read in list row order, so the first and second projects are at positions 0
        // and 1.
        list.getListRows().forEach(row -> values.add(row.getString("sfkjjkc")));
        return values;
    }
}
