/*
 * Checks three rule forms opened through the Forms host: permission locking on the share type
 * form, defaults and row linkage on the expense collection rule form, and ratio texts and data
 * source filtering on the expense apportion rule form. The constructor clears the Store and
 * creates one org, A01. That org serves as the request org or as the orgid custom param.
 */
package kd.taxc.rdesd.formplugin;

import static kd.taxc.rdesd.formplugin.Data.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import standin.FormView;
import standin.Forms;
import standin.Store;

/**
 * 分摊类型、取数规则、费用分摊规则的表单，经页面宿主打开。
 */
class RuleFormsTest {

    /**
     * Id of bos_org A01, the org every form here opens for.
     */
    private final long org;

    RuleFormsTest() {
        Store.clear();
        org = id("bos_org", "number", "A01", "name", "研发公司");
    }

    /** 当前组织无权限时隐藏保存、锁定字段；有权限时不变 */
    @Test
    void shareTypeFormIsReadOnlyWithoutPermissionOnTheOrg() {
        // The first view opens while only B01 is permitted, and the restriction is lifted before
        // the second opens. The assertions show each view keeps the permission that held when it
        // opened.
        RequestContext.get().setOrgId(org);
        PermissionUtils.setPermittedOrgs(List.of(id("bos_org", "number", "B01")));
        FormView denied = Forms.open("rdesd_share_type");
        PermissionUtils.setPermittedOrgs(null);
        FormView allowed = Forms.open("rdesd_share_type");

        assertFalse(denied.isVisible("save"));
        for (String key : new String[]{"number", "name", "enable", "ispreset"}) {
            assertFalse(denied.isEnable(key), key);
            assertTrue(allowed.isEnable(key), key);
        }
        assertTrue(allowed.isVisible("save"));
    }

    /** 参数给出组织与规则类型；筛选条件页收发本行的条件；换数据源、取数字段、数据类型时联动本行 */
    @Test
    void ruleFormSetsDefaultsEditsConditionsAndResetsRowFields() {
        // Two fields belong to the data source and a third belongs to none, which is why the
        // amount field F7 lists 2 rows. The balance field's sub-table differs from the voucher
        // field's, and that drives the absolute flag.
        long source = id("tctb_custom_datasource", "name", "tdm_recording_voucher_new");
        long balance = id("tctb_datasource_field", "fieldname", "closinglocalcurrency", "fieldsubname", "tdm_balance_new", "datasource", source);
        long debit = id("tctb_datasource_field", "fieldname", "debitlocalcurrency", "fieldsubname", "tdm_recording_voucher_new", "datasource", source);
        id("tctb_datasource_field", "fieldname", "other", "fieldsubname", "other_table");
        // Only orgid is passed, so org comes from the param and ruletype falls back to private.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("rdesd_rule_fygjlx");
        parameter.setCustomParam("orgid", String.valueOf(org));
        FormView form = Forms.open(parameter);
        assertEquals(org + " private", ((DynamicObject) form.getModel().getValue("org")).getLong("id") + " " + form.getModel().getValue("ruletype"));

        // The filter setting needs the row's data source. Without it, only a tip appears and no
        // form is shown.
        form.getModel().createNewEntryRow("entryentity");
        form.operate("setting");
        assertEquals(List.of("tip: 请先选择数据源。"), form.getNotifications());
        assertTrue(form.getShownForms().isEmpty());

        // The setting page receives the data source's name, its id and the org. On close, the
        // returned description is written into the row's filtercondition.
        form.set("table", source, 0);
        form.operate("setting");
        FormView setting = form.lastShown();
        assertEquals("tctb_filtercondition tdm_recording_voucher_new " + source + " " + org,
                setting.getFormShowParameter().getFormId() + " " + setting.getFormShowParameter().getCustomParam("entityNumber") + " "
                        + setting.getFormShowParameter().getCustomParam("entityId") + " " + setting.getFormShowParameter().getCustomParam("orgid"));
        setting.closeWith(new HashMap<>(Map.of("filterdescription", "凭证类型 等于 记", "filtervalue", "[{\"field\":\"vouchertype\",\"op\":\"=\",\"value\":\"记\"}]")));
        assertEquals("凭证类型 等于 记", form.getModel().getValue("filtercondition", 0));

        assertEquals(2, form.openF7("amountfield", 0).getListRows().size());
        // Choosing the balance field sets absolute and copies its field name into advancedconf.
        // Choosing the voucher field clears absolute again.
        form.set("amountfield", balance, 0);
        assertTrue((Boolean) form.getModel().getValue("absolute", 0));
        assertEquals("closinglocalcurrency", form.getModel().getValue("advancedconf", 0));
        form.set("amountfield", debit, 0);
        assertFalse((Boolean) form.getModel().getValue("absolute", 0));
        form.set("amountfield", balance, 0);

        // Switching the row to another data source clears its amount field, condition JSON and
        // absolute flag, since they belonged to the old source.
        form.set("table", id("tctb_custom_datasource", "name", "tdm_balance_new"), 0);
        assertNull(form.getModel().getValue("amountfield", 0));
        assertNull(form.getModel().getValue("conditionjson", 0));
        assertFalse((Boolean) form.getModel().getValue("absolute", 0));

        // The VAT rate survives datatype jsflqs, but datatype qt resets it to zero.
        form.set("vatrate", new BigDecimal("0.13"), 0);
        form.set("datatype", "jsflqs", 0);
        assertEquals(new BigDecimal("0.13"), form.getModel().getValue("vatrate", 0));
        form.set("datatype", "qt", 0);
        assertEquals(BigDecimal.ZERO, form.getModel().getValue("vatrate", 0));
    }

    /** 分组维度写出口径说明，员工维度固定研发工时；数据源 F7 只列费用分摊取数规则的数据源 */
    @Test
    void apportionRuleDescribesRatiosForcesWorkHoursAndFiltersDataSources() {
        // Two data sources, each linked to a different peek rule. Only the one tied to
        // RULE-RND-FYFT should appear in the table F7.
        long peekRule = id("tctb_datasource_peek_rule", "billno", "RULE-RND-FYFT");
        long voucher = dataSource("tdm_recording_voucher_new", peekRule);
        dataSource("tdm_balance_new", id("tctb_datasource_peek_rule", "billno", "RULE-OTHER"));
        long workload = id("rdesd_share_type", "name", "工作量");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("rdesd_rule_fyftgz");
        parameter.setCustomParam("ruletype", "public");
        FormView form = Forms.open(parameter);
        assertEquals("public", form.getModel().getValue("ruletype"));
        form.getModel().batchCreateNewEntryRow("entryentity", 2);

        // Group dimension and share type together produce the result text and the ratio text, both
        // naming the cost-center grouping and the share type name.
        form.set("sharetype", workload, 0);
        form.set("groupdime", "costcenter", 0);
        assertEquals("∑(按成本中心分组参与分摊原始凭证*分摊比例)", form.getModel().getValue("shareresult", 0));
        assertEquals("∑(按成本中心分组项目A工作量/全部项目工作量总和)", form.getModel().getValue("shareratio", 0));

        // Choosing the staff dimension writes the share type on its own, with no set of sharetype.
        // The ratio text then uses 研发工时.
        form.set("groupdime", "staffnumber", 1);
        assertEquals(1579822450672404480L, ((DynamicObject) form.getModel().getValue("sharetype", 1)).getLong("id"));
        assertEquals("∑(按员工分组项目A研发工时/全部项目研发工时总和)", form.getModel().getValue("shareratio", 1));

        List<DynamicObject> sources = form.openF7("table", 0).getListRows();
        assertEquals(1, sources.size());
        assertEquals(voucher, sources.get(0).getLong("id"));
    }

    /**
     * Saves a data source with one peekrule row referencing the given rule. The id is read after
     * the save, where it is assigned.
     */
    private static long dataSource(String name, long peekRule) {
        DynamicObject source = BusinessDataServiceHelper.newDynamicObject("tctb_custom_datasource");
        source.set("name", name);
        DynamicObjectCollection rules = source.getDynamicObjectCollection("peekrule");
        DynamicObject rule = new DynamicObject(rules.getDynamicObjectType());
        rule.set("fbasedataid", peekRule);
        rules.add(rule);
        SaveServiceHelper.save(new DynamicObject[]{source});
        return source.getLong("id");
    }
}
