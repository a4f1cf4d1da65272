package kd.taxc.bdtaxr.common.db;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;

/**
 * 税务基础替身：把申报单元格（"实体#行#字段" -> 值）变成各实体的行（每个行号一行），按实体。主表不另作处理。
 */
public class DataSaveService {

    public static Map<String, DynamicObjectCollection> mapToTable(String mainTable, Map<String, String> cells, Map<String, ?> options) {
        Map<String, Map<String, DynamicObject>> rows = new LinkedHashMap<>();
        for (Map.Entry<String, String> cell : cells.entrySet()) {
            String[] parts = cell.getKey().split("#");
            if (parts.length != 3) {
                continue;
            }
            DynamicObject row = rows.computeIfAbsent(parts[0], entity -> new TreeMap<>())
                    .computeIfAbsent(parts[1], rowNo -> new DynamicObject(EntityMetadataCache.getDataEntityType(parts[0])));
            row.set(parts[2], cell.getValue());
        }
        Map<String, DynamicObjectCollection> tables = new LinkedHashMap<>();
        rows.forEach((entity, entityRows) -> {
            DynamicObjectCollection table = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entity), null);
            table.addAll(entityRows.values());
            tables.put(entity, table);
        });
        return tables;
    }
}
