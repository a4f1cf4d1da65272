package kd.taxc.bdtaxr.common.util.metadata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * 税务基础替身：元数据工具。
 */
public class MetadataUtil {

    /** 实体表头的全部字段（含主键，不含分录），逗号分隔 */
    public static String getAllFieldString(String entityName) {
        List<String> fields = new ArrayList<>();
        for (DynamicProperty property : EntityMetadataCache.getDataEntityType(entityName).properties()) {
            if (!property.isEntry()) {
                fields.add(property.getName());
            }
        }
        return String.join(",", fields);
    }
}
