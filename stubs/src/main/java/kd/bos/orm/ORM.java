package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

/**
 * 平台替身：ORM 的聚合查询（如 "sum(balancelocalcurrency)"），在内存库上计算；没有行时合计为 null。
 */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public Object[] aggregate(String algoKey, String entityName, String[] aggregates, QFilter[] filters) {
        StringBuilder fields = new StringBuilder();
        for (int i = 0; i < aggregates.length; i++) {
            fields.append(i == 0 ? "" : ",").append(aggregates[i]).append(" as a").append(i);
        }
        DynamicObject row = Store.query(entityName, fields.toString(), filters, null, -1).get(0);
        Object[] values = new Object[aggregates.length];
        for (int i = 0; i < aggregates.length; i++) {
            values[i] = row.get("a" + i);
        }
        return values;
    }
}
