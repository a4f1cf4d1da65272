package kd.bos.entity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.ComboProp;
import standin.Resources;

/**
 * 平台替身：实体元数据缓存。元数据来自类路径上所有的 metadata/entities.json（各模块一份）：
 * 实体标识 -> { 字段: 类型 }；类型为 text、long、integer、decimal、date、boolean、
 * "basedata:实体"、"mulbasedata:实体"、"combo:值=名称,值=名称"，或一个对象（分录及其字段）。
 * 实体的值为字符串时，表示与该实体字段相同（如 _tp 临时表）；为 {"$table": 实体} 时，表示它与该实体同表（字段相同、行相同，
 * 如建在申报主表上的单据）。每个实体与分录都有主键 id。
 * 键 "$name" 不是字段，是实体的显示名称（没有时显示名称为实体标识）。
 */
public class EntityMetadataCache {

    private static final String RESOURCE = "metadata/entities.json";
    private static final String NAME = "$name";
    private static final String TABLE = "$table";
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static JSONObject definitions;

    public static synchronized MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = TYPES.get(entityName);
        if (type == null) {
            Object def = definitions().get(entityName);
            if (def instanceof String) {
                def = definitions().get(def);
            } else if (def != null && ((JSONObject) def).containsKey(TABLE)) {
                def = definitions().get(((JSONObject) def).getString(TABLE));
            }
            if (def == null) {
                throw new IllegalArgumentException("实体不存在：" + entityName);
            }
            type = new MainEntityType(entityName, ((JSONObject) def).getString(NAME));
            TYPES.put(entityName, type);
            register(type, (JSONObject) def);
        }
        return type;
    }

    /** 实体的数据所在的表（同表的实体为那个实体，其余为它自己） */
    public static synchronized String getTableName(String entityName) {
        Object def = definitions().get(entityName);
        return def instanceof JSONObject && ((JSONObject) def).containsKey(TABLE) ? ((JSONObject) def).getString(TABLE) : entityName;
    }

    private static void register(DynamicObjectType type, JSONObject fields) {
        type.registerProperty(new DynamicProperty("id", "long", null, null, null));
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String name = field.getKey();
            if (NAME.equals(name)) {
                continue;
            }
            if (field.getValue() instanceof JSONObject) {
                DynamicObjectType entryType = new DynamicObjectType(name);
                register(entryType, (JSONObject) field.getValue());
                type.registerProperty(new DynamicProperty(name, "entry", null, null, entryType));
                continue;
            }
            String kind = (String) field.getValue();
            String arg = kind.contains(":") ? kind.substring(kind.indexOf(':') + 1) : null;
            kind = kind.contains(":") ? kind.substring(0, kind.indexOf(':')) : kind;
            if ("combo".equals(kind)) {
                Map<String, String> items = new LinkedHashMap<>();
                for (String item : arg.split(",")) {
                    items.put(item.substring(0, item.indexOf('=')), item.substring(item.indexOf('=') + 1));
                }
                type.registerProperty(new ComboProp(name, items));
            } else if ("mulbasedata".equals(kind)) {
                DynamicObjectType entryType = new DynamicObjectType(name);
                entryType.registerProperty(new DynamicProperty("id", "long", null, null, null));
                entryType.registerProperty(new DynamicProperty("fbasedataid", "basedata", arg, null, null));
                type.registerProperty(new DynamicProperty(name, kind, arg, null, entryType));
            } else {
                type.registerProperty(new DynamicProperty(name, kind, arg, null, null));
            }
        }
    }

    private static JSONObject definitions() {
        if (definitions == null) {
            definitions = Resources.merged(RESOURCE);
        }
        return definitions;
    }
}
