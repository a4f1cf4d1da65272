package kd.taxc.bdtaxr.common.util.metadata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.ComboProp;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityInfo;

/**
 * 税务基础替身：元数据工具（读自实体元数据）。
 */
public class MetadataUtil {

    /** 实体表头字段的描述；字段类型按元数据：text 为 Text，decimal 为 Decimal，date 为 Date，combo 为 Combo（带下拉项），基础资料为 Basedata */
    public static EntityInfo getEntityById(String entityName) {
        List<EntityField> fields = new ArrayList<>();
        for (DynamicProperty property : EntityMetadataCache.getDataEntityType(entityName).properties()) {
            if (property.isEntry()) {
                continue;
            }
            EntityField field = new EntityField();
            field.setEntityId(entityName);
            field.setFieldId(property.getName());
            String kind = property.isRef() ? "Basedata" : property.getKind();
            field.setFieldType(Character.toUpperCase(kind.charAt(0)) + kind.substring(1));
            field.setScale("decimal".equals(property.getKind()) ? 2 : 0);
            field.setBaseEntityId(property.getRefEntity());
            if (property instanceof ComboProp) {
                field.setComboItems(((ComboProp) property).getComboItems());
            }
            fields.add(field);
        }
        return new EntityInfo(entityName, fields);
    }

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
