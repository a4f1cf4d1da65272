package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * 替身宿主：内存数据库，代替平台的数据库与 ORM。按实体标识分表（与别的实体同表的实体用那张表），保存时补主键并存深拷贝，
 * 读取与查询都返回副本。查询把选中或过滤到的分录平铺成行（每个分录行一行），
 * 列名取别名（"a as b"、"a b"）或完整路径，基础资料列取 id（空为 0）。
 */
public final class Store {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();
    private static final AtomicLong SEQ = new AtomicLong(100000L);
    private static final Pattern SUM = Pattern.compile("(?i)sum\\(\\s*(\\S+?)\\s*\\)\\s*(?:as\\s+)?(\\S+)");

    static {
        clear();
    }

    private Store() {
    }

    public static long newId() {
        return SEQ.incrementAndGet();
    }

    /** 清空全部数据，只留随主代码发布的预置行（metadata/presets.json：实体 -> 行数组） */
    public static synchronized void clear() {
        TABLES.clear();
        JSONObject presets = Resources.merged("metadata/presets.json");
        for (String entity : presets.keySet()) {
            for (Object row : presets.getJSONArray(entity)) {
                DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
                fill(object, (JSONObject) row);
                save(new DynamicObject[]{object});
            }
        }
    }

    /** 按 JSON 行给对象赋值：日期、数字按字段类型换算；基础资料可给 id，或给 {"number": 编码} 按编码找；文本字段给的 JSON 对象存为其 JSON 文本 */
    public static void fill(DynamicObject object, JSONObject row) {
        for (String name : row.keySet()) {
            DynamicProperty property = object.getDataEntityType().getProperty(name);
            if (property.isEntry()) {
                for (Object entryRow : row.getJSONArray(name)) {
                    DynamicObject entry = new DynamicObject(property.getEntryType());
                    fill(entry, (JSONObject) entryRow);
                    object.getDynamicObjectCollection(name).add(entry);
                }
                continue;
            }
            Object value = row.get(name);
            if (property.isRef() && value instanceof JSONObject && ((JSONObject) value).get("id") != null) {
                value = ((JSONObject) value).get("id");
            } else if (property.isRef() && value instanceof JSONObject) {
                List<Object> ids = ids(property.getRefEntity(), new QFilter[]{new QFilter("number", "=", ((JSONObject) value).getString("number"))}, null, 1);
                value = ids.isEmpty() ? null : ids.get(0);
            }
            switch (property.getKind()) {
                case "date":
                    value = Values.toDate(value);
                    break;
                case "decimal":
                    value = Values.toDecimal(value);
                    break;
                case "boolean":
                    value = Values.toBool(value);
                    break;
                case "long":
                    value = Values.toLong(value);
                    break;
                case "text":
                    value = value instanceof JSONObject ? ((JSONObject) value).toJSONString() : value;
                    break;
                default:
                    break;
            }
            object.set(name, value);
        }
    }

    public static synchronized DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            assignIds(object);
            table(object.getDataEntityType().getName()).put(object.getLong("id"), copy(object));
        }
        return objects;
    }

    /** 记下全部表（事务开始时） */
    public static synchronized Object snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new HashMap<>();
        TABLES.forEach((entity, rows) -> copy.put(entity, new LinkedHashMap<>(rows)));
        return copy;
    }

    /** 恢复记下的表（事务回滚时） */
    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        TABLES.clear();
        TABLES.putAll((Map<String, Map<Long, DynamicObject>>) snapshot);
    }

    public static synchronized DynamicObject find(String entity, Object pk) {
        Long id = Values.toLong(pk);
        DynamicObject stored = id == null ? null : table(entity).get(id);
        return stored == null ? null : copy(stored);
    }

    public static synchronized int delete(String entity, Collection<?> pks) {
        int count = 0;
        for (Object pk : pks) {
            count += table(entity).remove(Values.toLong(pk)) == null ? 0 : 1;
        }
        return count;
    }

    /** 满足过滤的主实体 id（按排序，去重） */
    public static synchronized List<Object> ids(String entity, QFilter[] filters, String orderBy, int top) {
        Set<Object> ids = new LinkedHashSet<>();
        for (Map<String, DynamicObject> row : rows(entity, "id", filters, orderBy)) {
            ids.add(row.get("").getPkValue());
        }
        List<Object> list = new ArrayList<>(ids);
        return top >= 0 && top < list.size() ? list.subList(0, top) : list;
    }

    public static synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String[]> columns = columns(selectFields);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        if (columns.stream().anyMatch(column -> column[0].startsWith("sum:"))) {
            return sums(type, columns, rowType, rows(entity, selectFields, filters, orderBy));
        }
        for (String[] column : columns) {
            DynamicProperty property = type.resolve(column[0]);
            if (property == null) {
                throw new IllegalArgumentException(entity + " 没有字段 " + column[0]);
            }
            String kind = property.isRef() ? "long" : property.getKind();
            rowType.registerProperty(new DynamicProperty(column[1], kind, null, property.getItems(), null));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Map<String, DynamicObject> row : rows(entity, selectFields, filters, orderBy)) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            DynamicObject flat = new DynamicObject(rowType);
            for (String[] column : columns) {
                flat.set(column[1], value(type, row, column[0]));
            }
            result.add(flat);
        }
        return result;
    }

    /** 聚合查询（列都是 sum）：一行合计；没有行时合计为 null */
    private static DynamicObjectCollection sums(MainEntityType type, List<String[]> columns, DynamicObjectType rowType,
                                                List<Map<String, DynamicObject>> rows) {
        columns.forEach(column -> rowType.registerProperty(new DynamicProperty(column[1], "decimal", null, null, null)));
        DynamicObject sum = new DynamicObject(rowType);
        for (String[] column : columns) {
            BigDecimal total = null;
            for (Map<String, DynamicObject> row : rows) {
                BigDecimal value = Values.toDecimal(value(type, row, column[0].substring(4)));
                total = value == null ? total : total == null ? value : total.add(value);
            }
            sum.set(column[1], total);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        result.add(sum);
        return result;
    }

    /** "a as b"、"a b"、"a"、"sum( a ) as b" -> {路径（合计为 "sum:路径"）, 列名} */
    public static List<String[]> columns(String selectFields) {
        List<String[]> columns = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            Matcher sum = SUM.matcher(field.trim());
            if (sum.matches()) {
                columns.add(new String[]{"sum:" + sum.group(1), sum.group(2)});
                continue;
            }
            String[] parts = field.trim().split("\\s+(?i:as\\s+)?");
            if (!parts[0].isEmpty()) {
                columns.add(new String[]{parts[0], parts[parts.length - 1]});
            }
        }
        return columns;
    }

    /** 平铺后的行：分录路径 -> 该行所在的对象（"" 为主实体），已过滤、排序 */
    private static List<Map<String, DynamicObject>> rows(String entity, String selectFields, QFilter[] filters, String orderBy) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> paths = new ArrayList<>();
        columns(selectFields).forEach(column -> paths.add(column[0].replace("sum:", "")));
        List<QFilter> active = new ArrayList<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                active.add(filter);
                filter.collectProperties(paths);
            }
        }
        List<String[]> orders = new ArrayList<>();
        for (String order : orderBy == null ? new String[0] : orderBy.split(",")) {
            String[] parts = order.trim().split("\\s+");
            if (!parts[0].isEmpty()) {
                orders.add(parts);
                paths.add(parts[0]);
            }
        }
        Set<String> entryPaths = new TreeSet<>(Comparator.comparingInt((String p) -> p.split("\\.").length).thenComparing(p -> p));
        paths.forEach(path -> entryPaths.addAll(type.entryPaths(path)));

        List<Map<String, DynamicObject>> rows = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            List<Map<String, DynamicObject>> expanded = new ArrayList<>();
            Map<String, DynamicObject> main = new HashMap<>();
            main.put("", stored);
            expanded.add(main);
            for (String entryPath : entryPaths) {
                int dot = entryPath.lastIndexOf('.');
                String parent = dot < 0 ? "" : entryPath.substring(0, dot);
                List<Map<String, DynamicObject>> next = new ArrayList<>();
                for (Map<String, DynamicObject> row : expanded) {
                    for (DynamicObject entry : row.get(parent).getDynamicObjectCollection(entryPath.substring(dot + 1))) {
                        Map<String, DynamicObject> joined = new HashMap<>(row);
                        joined.put(entryPath, entry);
                        next.add(joined);
                    }
                }
                expanded = next;
            }
            for (Map<String, DynamicObject> row : expanded) {
                if (active.stream().allMatch(filter -> filter.test(path -> value(type, row, path)))) {
                    rows.add(row);
                }
            }
        }
        rows.sort((a, b) -> {
            for (String[] order : orders) {
                Object x = value(type, a, order[0]);
                Object y = value(type, b, order[0]);
                int c = x == null || y == null ? (x == null ? (y == null ? 0 : -1) : 1) : Values.compare(x, y);
                if (c != 0) {
                    return order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? -c : c;
                }
            }
            return 0;
        });
        return rows;
    }

    /** 行上某路径的值：先找路径所在的分录行，基础资料取 id，空引用为 0 */
    private static Object value(MainEntityType type, Map<String, DynamicObject> row, String path) {
        String entryPath = "";
        for (String candidate : row.keySet()) {
            if (path.startsWith(candidate + ".") && candidate.length() > entryPath.length()) {
                entryPath = candidate;
            }
        }
        DynamicObject target = row.get(entryPath);
        String rest = entryPath.isEmpty() ? path : path.substring(entryPath.length() + 1);
        DynamicProperty direct = target.getDataEntityType().getProperty(rest);
        Object value = direct != null && direct.isRef() ? target.getRaw(rest) : target.get(rest);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        DynamicProperty property = type.resolve(path);
        return value == null && property != null && property.isRef() ? Long.valueOf(0L) : value;
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(EntityMetadataCache.getTableName(entity), k -> new LinkedHashMap<>());
    }

    public static void assignIds(DynamicObject object) {
        if (object.getLong("id") == 0L) {
            object.set("id", newId());
        }
        for (DynamicProperty property : object.getDataEntityType().properties()) {
            if (property.isEntry()) {
                for (DynamicObject entry : object.getDynamicObjectCollection(property.getName())) {
                    assignIds(entry);
                }
            }
        }
    }

    /** 深拷贝；引用只留 id */
    private static DynamicObject copy(DynamicObject source) {
        DynamicObject target = new DynamicObject(source.getDataEntityType());
        for (DynamicProperty property : source.getDataEntityType().properties()) {
            String name = property.getName();
            Object value = source.getRaw(name);
            if (property.isEntry()) {
                DynamicObjectCollection entries = target.getDynamicObjectCollection(name);
                for (DynamicObject entry : (Collection<DynamicObject>) value) {
                    entries.add(copy(entry));
                }
            } else if (value instanceof DynamicObject) {
                target.set(name, ((DynamicObject) value).getPkValue());
            } else {
                target.set(name, value instanceof Date ? new Date(((Date) value).getTime()) : value);
            }
        }
        return target;
    }
}
