/*
 * Checks ReDynamicObjectUtil.copy on a saved cost-apportionment rule. A plain copy must carry the
 * header fields and the entry rows, with no primary keys on either. A set of keys leaves those
 * fields out. A map writes a source field into a differently named target field.
 */
package kd.taxc.rdesd.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ReDynamicObjectUtilTest {

    /** 复制字段与分录（主键清空），可略去字段、可改名复制 */
    @Test
    void copiesFieldsAndEntriesWithIgnoredAndRenamedKeys() {
        // The rule is saved before it is copied, so the null-key checks below are made against a
        // source that has been through a save.
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("rdesd_rule_fyftgz");
        rule.set("number", "R01");
        rule.set("name", "按工时分摊");
        DynamicObjectCollection entries = rule.getDynamicObjectCollection("entryentity");
        DynamicObject entry = new DynamicObject(entries.getDynamicObjectType());
        entry.set("groupdime", "costcenter");
        entries.add(entry);
        SaveServiceHelper.save(new DynamicObject[]{rule});

        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject("rdesd_rule_fyftgz");
        ReDynamicObjectUtil.copy(rule, copy);
        // Joining the three values into one string checks both header fields and the first entry
        // row's groupdime in a single assertion.
        assertEquals("R01 按工时分摊 costcenter", copy.getString("number") + " " + copy.getString("name") + " "
                + copy.getDynamicObjectCollection("entryentity").get(0).getString("groupdime"));
        assertNull(copy.getPkValue());
        assertNull(copy.getDynamicObjectCollection("entryentity").get(0).getPkValue());

        DynamicObject withoutNumber = BusinessDataServiceHelper.newDynamicObject("rdesd_rule_fyftgz");
        ReDynamicObjectUtil.copy(rule, withoutNumber, Set.of("number"));
        // The expected leading space means the ignored number reads back as an empty string, not
        // null, while name is still copied.
        assertEquals(" 按工时分摊", withoutNumber.getString("number") + " " + withoutNumber.getString("name"));

        DynamicObject renamed = BusinessDataServiceHelper.newDynamicObject("rdesd_rule_fyftgz");
        // The map key is the source field and the value is the target field, so the copy's number
        // receives the rule's name.
        ReDynamicObjectUtil.copy(rule, renamed, Map.of("name", "number"));
        assertEquals("按工时分摊", renamed.getString("number"));
    }
}
