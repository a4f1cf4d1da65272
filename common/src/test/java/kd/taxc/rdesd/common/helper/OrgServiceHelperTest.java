/*
 * Tests OrgServiceHelper and OrgCheckServiceHelper against orgs saved into a cleared Store. The
 * constructor builds a tree of five bos_org rows, tax org rows for a, b and c, and one relation
 * from tax org a to org d. The tests then check org lists, check results, refusal messages on a
 * list view and permitted tree nodes, with PermissionUtils.setPermittedOrgs narrowing the orgs the
 * user may use.
 */
package kd.taxc.rdesd.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import standin.FormView;
import standin.Forms;
import standin.Store;

/**
 * 组织服务与组织校验（经 tctb 服务调用）：集团 G 下税务组织 A（纳税主体）、禁用的 B；A 下未启用的税务组织 C、
 * 归 A 的核算组织 D。
 */
class OrgServiceHelperTest {

    private final long g;
    private final long a;
    private final long b;
    private final long c;
    private final long d;

    OrgServiceHelperTest() {
        Store.clear();
        // Resets the permitted orgs for each instance, since two tests narrow them.
        PermissionUtils.setPermittedOrgs(null);
        // The top org has parent 0; org b is saved with enable 0 and the others with 1.
        g = org("G", "1", 0L);
        a = org("A", "1", g);
        b = org("B", "0", g);
        c = org("C", "1", a);
        d = org("D", "1", a);
        // a is a taxpayer with status 1; b has the same tax row but its org is disabled; c has
        // status 0; d has no tax row, only the relation to a.
        save("bastax_taxorg", "org", a, "istaxpayer", "1", "status", "1");
        save("bastax_taxorg", "org", b, "istaxpayer", "1", "status", "1");
        save("bastax_taxorg", "org", c, "istaxpayer", "0", "status", "0");
        save("tctb_taxorg_relation", "taxorg", a, "org", d);
    }

    /** 组织服务答自库中的组织、税务组织与关系 */
    @Test
    void orgServiceAnswersFromStoredOrgs() {
        assertEquals("A", OrgServiceHelper.getOrgNameById(String.valueOf(a)));
        assertEquals("A", OrgServiceHelper.queryOrgListByCondition(TreeUtils.convertParam("id", String.valueOf(a))).get(0).getString("name"));
        // All five org rows are returned; filtering on enable=1 drops only b.
        assertEquals(5, OrgServiceHelper.getOrgLists().size());
        assertEquals(Set.of(String.valueOf(g), String.valueOf(a), String.valueOf(c), String.valueOf(d)),
                new HashSet<>(OrgServiceHelper.getAllOrgByViewId(OrgServiceHelper.getDefaultViewSchemaInfoId(),
                        new QFilter("enable", "=", "1")).keySet()));
        assertEquals(Set.of(String.valueOf(b), String.valueOf(c)),
                OrgServiceHelper.getAllOrgByView(null, new QFilter("number", "in", List.of("B", "C"))).keySet());
        // Only a's tax row comes back, since b's org is disabled and c's status is 0.
        assertEquals(List.of(a), OrgServiceHelper.queryEnableOrgs("id,org,status", null).stream()
                .map(o -> o.getLong("org.id")).collect(Collectors.toList()));
        // With "2", the related org d is added and the disabled b is dropped; with "3", b is kept.
        assertEquals(List.of(a, d), OrgServiceHelper.mergeOrgIds(List.of(a, b), "2"));
        assertEquals(List.of(a, b, d), OrgServiceHelper.mergeOrgIds(List.of(a, b), "3"));
        assertTrue(OrgServiceHelper.queryOrgGroupDetailForAggregator("sds", null, String.valueOf(d), null, null).contains("\"name\":\"D\""));
        // d has a relation row and c does not.
        assertTrue(OrgCheckServiceHelper.checkRelation(d, null, null));
        assertFalse(OrgCheckServiceHelper.checkRelation(c, null, null));
    }

    /** 组织不能用、未填或不是税务组织、无权限时拒绝并告诉用户原因；不要消息时不提示 */
    @Test
    void refusalsTellTheReason() {
        FormView view = Forms.openList("bos_org");
        // checkOrgAndEnable returns true when it refuses, so a passes while b, c and d are
        // refused, each adding one notification in call order.
        assertFalse(OrgCheckServiceHelper.checkOrgAndEnable(view, String.valueOf(a), true));
        assertTrue(OrgCheckServiceHelper.checkOrgAndEnable(view, String.valueOf(b), true));
        assertTrue(OrgCheckServiceHelper.checkOrgAndEnable(view, String.valueOf(c), true));
        assertTrue(OrgCheckServiceHelper.checkOrgAndEnable(view, String.valueOf(d), true));
        assertTrue(OrgServiceHelper.validationTaxOrgMustInput(view, null, "税务组织", true));
        // With the last argument false, the refusal for d adds no message, which is why the list
        // below has no second D entry.
        assertTrue(OrgServiceHelper.validationTaxOrgMustInput(view, d, "税务组织", false));
        assertFalse(OrgServiceHelper.validationTaxOrgMustInput(view, c, "税务组织", true));
        PermissionUtils.setPermittedOrgs(List.of(c));
        // Once only c is permitted, a is refused for lack of permission.
        assertTrue(OrgCheckServiceHelper.checkOrgAndEnable(view, String.valueOf(a), true));
        assertEquals(List.of("error: 组织“B”已禁用。", "error: 税务组织“C”未启用。", "error: “D”不是税务组织。", "error: 请先选择税务组织。",
                "error: 当前用户无组织“A”的操作权限，如需操作,请联系管理员进行用户授权。"), view.getNotifications());
    }

    /** 有权限的组织节点：用户可用的税务组织，沿上级挂到最近的同列节点 */
    @Test
    void permNodesAreThePermittedTaxOrgs() {
        List<TreeNode> all = OrgServiceHelper.getAllPermNodes("rdesd", "rdesd_fzz_edit", null);
        // Only tax orgs appear, and c hangs under its parent a; b and c come back disabled, a does
        // not.
        assertEquals(List.of("A:null", "B:null", "C:" + a), all.stream().map(n -> n.getText() + ":" + n.getParentid()).collect(Collectors.toList()));
        assertEquals(List.of(false, true, true), all.stream().map(TreeNode::isDisabled).collect(Collectors.toList()));
        PermissionUtils.setPermittedOrgs(List.of(c, d));
        // Without a permitted, c has no permitted ancestor and becomes a root; d is not listed,
        // having no tax row.
        assertEquals(List.of("C:null"), OrgServiceHelper.getAllPermNodes("rdesd", "rdesd_fzz_edit", null).stream()
                .map(n -> n.getText() + ":" + n.getParentid()).collect(Collectors.toList()));
    }

    /**
     * Saves a bos_org row whose number and name are both the given name, and returns its id.
     */
    private static long org(String name, String enable, long parent) {
        return save("bos_org", "number", name, "name", name, "enable", enable, "parent", parent);
    }

    /**
     * fields alternate name and value; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static long save(String entity, Object... fields) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fields.length; i += 2) {
            object.set((String) fields[i], fields[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object.getLong("id");
    }
}
