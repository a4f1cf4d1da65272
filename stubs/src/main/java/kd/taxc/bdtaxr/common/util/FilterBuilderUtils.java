package kd.taxc.bdtaxr.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;

/**
 * 税务基础替身：把规则上保存的筛选条件（conditionjson）变成 QFilter。
 * 替身定义的格式：JSON 数组，每项 {"field": 字段路径, "op": 比较符, "value": 值}，各项之间为“且”；
 * 空或空数组表示无条件，返回 null（查询时略过）。
 */
public class FilterBuilderUtils {

    public static QFilter buildFilter(String conditionJson, String entityName) {
        if (conditionJson == null || conditionJson.trim().isEmpty()) {
            return null;
        }
        JSONArray conditions = JSON.parseArray(conditionJson);
        QFilter filter = null;
        for (int i = 0; i < conditions.size(); i++) {
            JSONObject condition = conditions.getJSONObject(i);
            QFilter one = new QFilter(condition.getString("field"), condition.getString("op"), condition.get("value"));
            filter = filter == null ? one : filter.and(one);
        }
        return filter;
    }
}
