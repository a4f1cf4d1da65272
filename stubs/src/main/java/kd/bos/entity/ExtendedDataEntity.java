package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 平台替身：校验器看到的一行数据。
 */
public class ExtendedDataEntity {

    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
