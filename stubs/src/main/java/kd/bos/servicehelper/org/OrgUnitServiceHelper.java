/*
 * Walks the bos_org parent links level by level, adding each id once, so a loop in the links still
 * ends.
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 平台替身：组织服务。下级组织沿 bos_org.parent 逐层向下查自内存库。组织视图方案不在替身之内：
 * 只有一个含全部组织的方案（见 tctb 的 OrgService），视图 id 不起作用。
 */
public class OrgUnitServiceHelper {

    /** 所给组织的全部下级，includeSelf 时连同它们自己 */
    public static List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean includeSelf) {
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id,parent", null, "number");
        Set<Long> result = new LinkedHashSet<>(includeSelf ? orgIds : new ArrayList<>());
        List<Long> level = new ArrayList<>(orgIds);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject org : orgs) {
                if (level.contains(org.getLong("parent")) && result.add(org.getLong("id"))) {
                    next.add(org.getLong("id"));
                }
            }
            level = next;
        }
        return new ArrayList<>(result);
    }
}
