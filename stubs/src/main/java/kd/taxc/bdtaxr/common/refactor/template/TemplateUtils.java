package kd.taxc.bdtaxr.common.refactor.template;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import standin.Values;

/**
 * 税务基础替身：模板取数。实体在过滤下的各行按行号（ewblxh，没有时按顺序从 1 起）写成 "实体 分隔 行 分隔 字段" -> 文本值。
 */
public class TemplateUtils {

    public static Map<String, String> dataToMapForExport(String entityId, String split, QFilter[] filters) {
        Map<String, String> data = new LinkedHashMap<>();
        String fields = MetadataUtil.getAllFieldString(entityId);
        int index = 0;
        for (DynamicObject row : QueryServiceHelper.query(entityId, fields, filters)) {
            index++;
            String rowNo = row.getDataEntityType().getProperty("ewblxh") == null || row.getString("ewblxh").isEmpty()
                    ? String.valueOf(index) : row.getString("ewblxh");
            for (String field : fields.split(",")) {
                Object value = row.get(field);
                data.put(entityId + split + rowNo + split + field,
                        value instanceof java.util.Date ? DateUtils.format((java.util.Date) value) : Values.toStr(value));
            }
        }
        return data;
    }
}
