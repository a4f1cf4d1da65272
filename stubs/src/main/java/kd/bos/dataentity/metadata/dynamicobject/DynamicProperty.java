package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * 平台替身：实体的一个属性。类型取自元数据 JSON：text、long、integer、decimal、date、boolean、
 * combo（下拉项）、basedata（引用实体）、mulbasedata、entry（分录，带分录类型）。
 */
public class DynamicProperty implements ISimpleProperty {

    private final String name;
    private final String kind;
    private final String refEntity;
    private final Map<String, String> items;
    private final DynamicObjectType entryType;

    public DynamicProperty(String name, String kind, String refEntity, Map<String, String> items, DynamicObjectType entryType) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.items = items;
        this.entryType = entryType;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    /** 基础资料引用的实体标识 */
    public String getRefEntity() {
        return refEntity;
    }

    public Map<String, String> getItems() {
        return items;
    }

    public DynamicObjectType getEntryType() {
        return entryType;
    }

    public boolean isRef() {
        return "basedata".equals(kind);
    }

    public boolean isEntry() {
        return entryType != null;
    }

    /** 值的类型：数字字段为数字类，文本与下拉为 String，其余为 Object */
    public Class<?> getPropertyType() {
        switch (kind) {
            case "decimal":
                return BigDecimal.class;
            case "long":
                return Long.class;
            case "integer":
                return Integer.class;
            case "text":
            case "combo":
                return String.class;
            default:
                return Object.class;
        }
    }

    /** 新对象的缺省值：数字为 0，布尔为 false，文本为空串，分录为空集合 */
    public Object newValue(Object owner) {
        switch (kind) {
            case "decimal":
                return BigDecimal.ZERO;
            case "long":
                return 0L;
            case "integer":
                return 0;
            case "boolean":
                return Boolean.FALSE;
            case "text":
            case "combo":
                return "";
            case "entry":
            case "mulbasedata":
                return new DynamicObjectCollection(entryType, owner);
            default:
                return null;
        }
    }
}
