package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import standin.Store;
import standin.Values;

/**
 * 平台替身：动态对象。取值可用带点路径（"taxorg.id"、"sbxmxx.number"）；
 * 基础资料字段存 id，读取时从内存库载入所引用的对象；设置引用可给对象、Long 或字符串 id。
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty property : type.properties()) {
            values.put(property.getName(), property.newValue(this));
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            int dot = name.indexOf('.');
            if (dot < 0) {
                throw new IllegalArgumentException(type.getName() + " 没有属性 " + name);
            }
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            DynamicProperty headProperty = type.getProperty(head);
            if (headProperty != null && headProperty.isRef() && "id".equals(rest)) {
                Long id = Values.toLong(values.get(head));
                return id == null || id == 0L ? null : id;
            }
            Object value = get(head);
            return value instanceof DynamicObject ? ((DynamicObject) value).get(rest) : null;
        }
        Object value = values.get(name);
        if (property.isRef() && value != null && !(value instanceof DynamicObject)) {
            DynamicObject ref = Store.find(property.getRefEntity(), value);
            if (ref != null) {
                values.put(name, ref);
            }
            return ref;
        }
        return value;
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            throw new IllegalArgumentException(type.getName() + " 没有属性 " + name);
        }
        if (property.isRef() && value != null && !(value instanceof DynamicObject)) {
            Long id = Values.toLong(value);
            value = id == null || id == 0L ? null : id;
        }
        values.put(name, value);
    }

    /** 引用字段原样保存的值（id 或对象），供内存库存取时不去载入引用 */
    public Object getRaw(String name) {
        return values.get(name);
    }

    public String getString(String name) {
        return Values.toStr(get(name));
    }

    public long getLong(String name) {
        Long value = Values.toLong(get(name));
        return value == null ? 0L : value;
    }

    public int getInt(String name) {
        Long value = Values.toLong(get(name));
        return value == null ? 0 : value.intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBool(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }
}
