package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import standin.Values;

/**
 * 平台替身：内存数据集。遍历、isEmpty 不消耗数据，hasNext/next 逐行读取；addField、copy、filter、groupBy 产生新的数据集。
 * addField 的表达式支持列名、'文本'、数字与 concat(...)、year(x)、month(x)。
 */
public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<Row> rows;
    private int cursor;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    public DataSet addField(String expression, String alias) {
        List<Row> result = new ArrayList<>(rows.size());
        for (Row row : rows) {
            Map<String, Object> values = new LinkedHashMap<>(row.values());
            values.put(alias, eval(expression.trim(), row));
            result.add(new Row(values));
        }
        return new DataSet(result);
    }

    public DataSet copy() {
        return new DataSet(new ArrayList<>(rows));
    }

    public DataSet filter(String expression) {
        QFilter filter = QFilter.parse(expression);
        List<Row> result = new ArrayList<>();
        for (Row row : rows) {
            if (filter.test(row::get)) {
                result.add(row);
            }
        }
        return new DataSet(result);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(rows, fields);
    }

    /** 逐行读取：还有没读到的行 */
    public boolean hasNext() {
        return cursor < rows.size();
    }

    /** 逐行读取：下一行 */
    public Row next() {
        return rows.get(cursor++);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public Iterator<Row> iterator() {
        // Iterating here leaves the rows in place for another pass. The platform's DataSet is read
        // once and needs copy() to be reused.
        return rows.iterator();
    }

    @Override
    public void close() {
        // 内存数据集无资源可释放
    }

    private static Object eval(String expression, Row row) {
        if (expression.startsWith("'")) {
            return expression.substring(1, expression.length() - 1).replace("''", "'");
        }
        int open = expression.indexOf('(');
        if (open > 0 && expression.endsWith(")")) {
            String function = expression.substring(0, open).trim().toLowerCase();
            List<Object> args = new ArrayList<>();
            for (String arg : splitArgs(expression.substring(open + 1, expression.length() - 1))) {
                args.add(eval(arg.trim(), row));
            }
            switch (function) {
                case "concat":
                    StringBuilder text = new StringBuilder();
                    args.forEach(arg -> text.append(arg == null ? "" : Values.toStr(arg)));
                    return text.toString();
                case "year":
                case "month":
                    if (args.get(0) == null) {
                        return null;
                    }
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(Values.toDate(args.get(0)));
                    return "year".equals(function) ? calendar.get(Calendar.YEAR) : calendar.get(Calendar.MONTH) + 1;
                default:
                    throw new IllegalArgumentException("不支持的函数：" + function);
            }
        }
        if (expression.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(expression);
        }
        return row.get(expression);
    }

    /** 按顶层逗号拆分参数（括号与引号内的逗号不拆） */
    private static List<String> splitArgs(String text) {
        List<String> args = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && (c == '(' || c == ')')) {
                depth += c == '(' ? 1 : -1;
            } else if (!quoted && depth == 0 && c == ',') {
                args.add(text.substring(start, i));
                start = i + 1;
            }
        }
        args.add(text.substring(start));
        return args;
    }
}
