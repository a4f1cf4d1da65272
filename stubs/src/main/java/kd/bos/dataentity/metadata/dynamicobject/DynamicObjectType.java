package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;

/**
 * 平台替身：动态实体类型（主实体、分录或查询结果行），属性按元数据登记的顺序保存。
 */
public class DynamicObjectType {

    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void registerProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    public DynamicProperty getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    /** 字段，按标识 */
    public Map<String, DynamicProperty> getFields() {
        return properties;
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection collection = new DataEntityPropertyCollection();
        collection.addAll(properties.values());
        return collection;
    }

    public ISimpleProperty getPrimaryKey() {
        return properties.get("id");
    }

    public Collection<DynamicProperty> properties() {
        return properties.values();
    }

    /** 沿分录、基础资料引用解析带点的路径，如 "entryentity.sharetype.name"；找不到为 null */
    public DynamicProperty resolve(String path) {
        int dot = path.indexOf('.');
        DynamicProperty head = properties.get(dot < 0 ? path : path.substring(0, dot));
        if (dot < 0 || head == null) {
            return head;
        }
        String rest = path.substring(dot + 1);
        if (head.isEntry()) {
            return head.getEntryType().resolve(rest);
        }
        return head.isRef() ? EntityMetadataCache.getDataEntityType(head.getRefEntity()).resolve(rest) : null;
    }

    /** 路径经过的分录，如 "planentity.orgentity.orgid" 得 [planentity, planentity.orgentity] */
    public List<String> entryPaths(String path) {
        List<String> paths = new ArrayList<>(2);
        DynamicObjectType type = this;
        String prefix = "";
        for (String part : path.split("\\.")) {
            DynamicProperty property = type.getProperty(part);
            if (property == null || !property.isEntry()) {
                break;
            }
            prefix = prefix.isEmpty() ? part : prefix + "." + part;
            paths.add(prefix);
            type = property.getEntryType();
        }
        return paths;
    }
}
