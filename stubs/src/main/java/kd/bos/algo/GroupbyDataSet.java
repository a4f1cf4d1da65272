package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.Values;

/**
 * 平台替身：分组数据集。finish() 得到分组列加各合计列（合计列沿用原列名），组按首次出现的顺序。
 */
public class GroupbyDataSet {

    private final List<Row> rows;
    private final String[] fields;
    private final List<String> sums = new ArrayList<>();

    GroupbyDataSet(List<Row> rows, String[] fields) {
        this.rows = rows;
        this.fields = fields;
    }

    public GroupbyDataSet sum(String field) {
        sums.add(field);
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (Row row : rows) {
            List<Object> key = new ArrayList<>();
            for (String field : fields) {
                Object value = Values.norm(row.get(field));
                key.add(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros() : value);
            }
            Map<String, Object> group = groups.computeIfAbsent(key, k -> {
                Map<String, Object> values = new LinkedHashMap<>();
                for (String field : fields) {
                    values.put(field, row.get(field));
                }
                sums.forEach(sum -> values.put(sum, BigDecimal.ZERO));
                return values;
            });
            for (String sum : sums) {
                BigDecimal value = Values.toDecimal(row.get(sum));
                group.put(sum, value == null ? group.get(sum) : ((BigDecimal) group.get(sum)).add(value));
            }
        }
        List<Row> result = new ArrayList<>();
        groups.values().forEach(values -> result.add(new Row(values)));
        return new DataSet(result);
    }
}
