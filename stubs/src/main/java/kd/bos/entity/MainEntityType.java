package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 平台替身：主实体类型，由 EntityMetadataCache 按元数据 JSON 建立。
 */
public class MainEntityType extends DynamicObjectType {

    private final String displayName;

    public MainEntityType(String name, String displayName) {
        super(name);
        this.displayName = displayName;
    }

    /** 显示名称（元数据的 "$name"，没有时为实体标识） */
    public LocaleString getDisplayName() {
        return new LocaleString(displayName == null ? getName() : displayName);
    }

    /** 表头或各分录里的字段；没有为 null */
    public DynamicProperty findProperty(String name) {
        if (getProperty(name) != null) {
            return getProperty(name);
        }
        return getAllEntities().values().stream().map(entry -> entry.getProperty(name)).filter(p -> p != null).findFirst().orElse(null);
    }

    /** 各分录（含子分录）的类型，按分录标识 */
    public Map<String, DynamicObjectType> getAllEntities() {
        Map<String, DynamicObjectType> entities = new LinkedHashMap<>();
        collect(this, entities);
        return entities;
    }

    private static void collect(DynamicObjectType type, Map<String, DynamicObjectType> entities) {
        for (DynamicProperty property : type.properties()) {
            if ("entry".equals(property.getKind())) {
                entities.put(property.getName(), property.getEntryType());
                collect(property.getEntryType(), entities);
            }
        }
    }
}
