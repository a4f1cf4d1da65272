package kd.bos.orm.query;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Values;

/**
 * 平台替身：过滤条件。比较符 =、!=、&lt;&gt;、&gt;、&gt;=、&lt;、&lt;=、in、not in、like、is null、is not null；
 * and()/or() 改变并返回本条件，按调用顺序自左向右结合。toString() 的文本可由 parse() 读回
 * （DataSet.filter 用它）：字段 比较符 值，用 AND / OR 连接，文本值加单引号，日期写成 'yyyy-MM-dd HH:mm:ss'。
 */
public class QFilter {

    private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|\\(|\\)|,|!=|<>|>=|<=|=|>|<|[^\\s(),=<>!']+)");

    private String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("AND", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("OR", filter));
        return this;
    }

    public String getProperty() {
        return property;
    }

    /** 改条件的字段（如把日期区间的止改到另一个字段） */
    public void __setProperty(String property) {
        this.property = property;
    }

    /** 连在本条件上的条件 */
    public List<QFilterNest> getNests(boolean deep) {
        return nests;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** 用取值函数（字段路径 -> 值）求本条件 */
    public boolean test(Function<String, Object> values) {
        boolean result = testSelf(Values.norm(values.apply(property)));
        for (QFilterNest nest : nests) {
            boolean next = nest.filter.test(values);
            result = "AND".equals(nest.op) ? result && next : result || next;
        }
        return result;
    }

    /** 条件里用到的全部字段 */
    public void collectProperties(Collection<String> properties) {
        properties.add(property);
        nests.forEach(nest -> nest.filter.collectProperties(properties));
    }

    private boolean testSelf(Object v) {
        switch (cp) {
            case "=":
                return Values.eq(v, value);
            case "!=":
            case "<>":
                return !Values.eq(v, value);
            case ">":
                return v != null && value != null && Values.compare(v, value) > 0;
            case ">=":
                return v != null && value != null && Values.compare(v, value) >= 0;
            case "<":
                return v != null && value != null && Values.compare(v, value) < 0;
            case "<=":
                return v != null && value != null && Values.compare(v, value) <= 0;
            case "in":
                return values().stream().anyMatch(x -> Values.eq(v, x));
            case "not in":
                return values().stream().noneMatch(x -> Values.eq(v, x));
            case "like":
                String regex = ("\\Q" + value + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return v != null && Pattern.compile(regex, Pattern.DOTALL).matcher(Values.toStr(v)).matches();
            case "is null":
                return v == null || "".equals(v.toString().trim());
            case "is not null":
                return !(v == null || "".equals(v.toString().trim()));
            default:
                throw new IllegalArgumentException("不支持的比较符：" + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property).append(' ').append(cp);
        if (!cp.endsWith("null")) {
            text.append(' ');
            if (value instanceof Collection || value instanceof Object[]) {
                List<String> items = new ArrayList<>();
                values().forEach(x -> items.add(literal(x)));
                text.append('(').append(String.join(", ", items)).append(')');
            } else {
                text.append(literal(value));
            }
        }
        for (QFilterNest nest : nests) {
            QFilter filter = nest.filter;
            text.append(' ').append(nest.op).append(' ');
            text.append(filter.nests.isEmpty() ? filter.toString() : "(" + filter + ")");
        }
        return text.toString();
    }

    private static String literal(Object v) {
        Object n = Values.norm(v);
        if (n == null || n instanceof Number || n instanceof Boolean) {
            return String.valueOf(n);
        }
        String s = n instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) n) : n.toString();
        return "'" + s.replace("'", "''") + "'";
    }

    /** 读回 toString() 的文本 */
    public static QFilter parse(String text) {
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(text);
        while (m.find() && !m.group(1).isEmpty()) {
            tokens.add(m.group(1));
        }
        int[] pos = {0};
        QFilter filter = parseExpr(tokens, pos);
        if (pos[0] != tokens.size()) {
            throw new IllegalArgumentException("过滤条件无法解析：" + text);
        }
        return filter;
    }

    private static QFilter parseExpr(List<String> tokens, int[] pos) {
        QFilter filter = parseTerm(tokens, pos);
        while (pos[0] < tokens.size() && tokens.get(pos[0]).matches("(?i)and|or")) {
            String op = tokens.get(pos[0]++);
            QFilter next = parseTerm(tokens, pos);
            if ("and".equalsIgnoreCase(op)) {
                filter.and(next);
            } else {
                filter.or(next);
            }
        }
        return filter;
    }

    private static QFilter parseTerm(List<String> tokens, int[] pos) {
        if ("(".equals(tokens.get(pos[0]))) {
            pos[0]++;
            QFilter filter = parseExpr(tokens, pos);
            pos[0]++;
            return filter;
        }
        String field = tokens.get(pos[0]++);
        String cp = tokens.get(pos[0]++).toLowerCase();
        if ("not".equals(cp) || "is".equals(cp)) {
            while (!tokens.get(pos[0]).matches("(?i)in|null")) {
                cp += " " + tokens.get(pos[0]++).toLowerCase();
            }
            cp += " " + tokens.get(pos[0]++).toLowerCase();
            if (cp.endsWith("null")) {
                return new QFilter(field, cp, null);
            }
        }
        if ("(".equals(tokens.get(pos[0]))) {
            List<Object> items = new ArrayList<>();
            pos[0]++;
            while (!")".equals(tokens.get(pos[0]))) {
                String token = tokens.get(pos[0]++);
                if (!",".equals(token)) {
                    items.add(parseValue(token));
                }
            }
            pos[0]++;
            return new QFilter(field, cp, items);
        }
        return new QFilter(field, cp, parseValue(tokens.get(pos[0]++)));
    }

    private static Object parseValue(String token) {
        if (token.startsWith("'")) {
            return token.substring(1, token.length() - 1).replace("''", "'");
        }
        if ("null".equals(token)) {
            return null;
        }
        if ("true".equals(token) || "false".equals(token)) {
            return Boolean.valueOf(token);
        }
        return new java.math.BigDecimal(token);
    }

    /** 连在条件上的一个条件（且 / 或） */
    public static class QFilterNest {

        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
