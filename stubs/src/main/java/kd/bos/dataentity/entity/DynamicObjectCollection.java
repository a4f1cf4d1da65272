package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 平台替身：动态对象集合（分录行或查询结果行）。
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final transient DynamicObjectType type;

    public DynamicObjectCollection() {
        this(null, null);
    }

    /**
     * The parent argument is ignored in this stub, unlike the platform's collection, which keeps
     * it as the rows' owner.
     */
    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }
}
