package kd.taxc.bdtaxr.common.tctb.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 税务基础替身：税务组织与核算组织的关系，取自关系表 tctb_taxorg_relation（taxorg、org、关系类型 relationtype）。
 * 返回 税务组织 id -> 核算组织 id 列表，有关系类型的行另列在 "税务组织 id_关系类型" 下；没有关系行的税务组织不在其中。
 */
public class TaxOrgTakeRelationServiceHelper {

    public static Map<String, List<Long>> getOrgRelationMapByTaxOrgs(List<Long> taxOrgIds, Date startDate, Date endDate) {
        Map<String, List<Long>> relation = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("tctb_taxorg_relation", "taxorg,org,relationtype",
                new QFilter[]{new QFilter("taxorg", "in", taxOrgIds)})) {
            relation.computeIfAbsent(row.getString("taxorg"), k -> new ArrayList<>()).add(row.getLong("org"));
            if (row.getString("relationtype") != null) {
                relation.computeIfAbsent(row.getString("taxorg") + "_" + row.getString("relationtype"), k -> new ArrayList<>()).add(row.getLong("org"));
            }
        }
        return relation;
    }
}
