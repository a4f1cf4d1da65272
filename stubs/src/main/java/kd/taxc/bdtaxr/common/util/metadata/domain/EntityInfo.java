package kd.taxc.bdtaxr.common.util.metadata.domain;

import java.util.List;

/**
 * 税务基础替身：实体的描述（标识与字段）。
 */
public class EntityInfo {

    private final String entityId;
    private final List<EntityField> fieldList;

    public EntityInfo(String entityId, List<EntityField> fieldList) {
        this.entityId = entityId;
        this.fieldList = fieldList;
    }

    public String getEntityId() {
        return entityId;
    }

    public List<EntityField> getFieldList() {
        return fieldList;
    }
}
