package kd.taxc.bdtaxr.common.util.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 税务基础替身：树工具。convertParam 把一个字段与值做成组织查询的条件（字段 -> 值列表），
 * 供 OrgService.queryOrgListByCondition 使用。
 */
public class TreeUtils {

    public static Map<String, List<Object>> convertParam(String key, String value) {
        List<Object> values = new ArrayList<>();
        values.add(value);
        Map<String, List<Object>> param = new HashMap<>();
        param.put(key, values);
        return param;
    }
}
