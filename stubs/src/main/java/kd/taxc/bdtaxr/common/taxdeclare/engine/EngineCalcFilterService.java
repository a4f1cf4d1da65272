package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 税务基础替身：按税务组织与核算组织的关系，得出取数时过滤用的核算组织；
 * 没有关系的税务组织用它自己。
 */
public class EngineCalcFilterService {

    public static List<Long> getOrgListByRelation(Map<String, List<Long>> orgRelationMap, List<Long> orgIds, String entityName, String entityKey, String orgField) {
        List<Long> result = new ArrayList<>();
        for (Long orgId : orgIds) {
            List<Long> accountOrgs = orgRelationMap.get(String.valueOf(orgId));
            result.addAll(accountOrgs == null || accountOrgs.isEmpty() ? List.of(orgId) : accountOrgs);
        }
        return result;
    }
}
