package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import standin.Values;

/**
 * 平台替身：数据集的一行，按列名取值。
 */
public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        if (!values.containsKey(field)) {
            throw new IllegalArgumentException("数据集没有列 " + field);
        }
        return values.get(field);
    }

    public String getString(String field) {
        return Values.toStr(get(field));
    }

    public Long getLong(String field) {
        return Values.toLong(get(field));
    }

    public BigDecimal getBigDecimal(String field) {
        return Values.toDecimal(get(field));
    }

    public Date getDate(String field) {
        return Values.toDate(get(field));
    }

    Map<String, Object> values() {
        return values;
    }
}
