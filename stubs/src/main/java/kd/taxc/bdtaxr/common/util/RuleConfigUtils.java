package kd.taxc.bdtaxr.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 税务基础替身：数据源的字段角色（如 "orgstate" -> 组织字段路径），
 * 取自数据源 tctb_custom_datasource 的分录 fieldentity（role、field）。
 */
public class RuleConfigUtils {

    public static Map<String, String> get(Long dataSourceId) {
        Map<String, String> fields = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("tctb_custom_datasource", "fieldentity.role role,fieldentity.field field",
                new QFilter[]{new QFilter("id", "=", dataSourceId)})) {
            fields.put(row.getString("role"), row.getString("field"));
        }
        return fields;
    }
}
