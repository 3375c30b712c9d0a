/*
 * Holds rows as maps in memory, and each grouping or left join builds a new data set when finish()
 * is called. Field names are lower-cased, and select items go through a small parser in which any
 * null operand makes the result null.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the host platform's data set: rows of named values in memory, with groupBy(...).sum(...)
 * and leftJoin(...).on(...).select(...). Select items may be arithmetic of fields and numbers
 * (+ - * /, brackets) and "case when X = null then A else B end", each with an optional "as" alias.
 */
public class DataSet implements Iterable<Row>, AutoCloseable {

    private static final Pattern TOKEN = Pattern.compile("\\s*(\\d+(?:\\.\\d+)?|[A-Za-z_][\\w.]*|\\S)");

    private final List<Map<String, Object>> rows;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(Row::new).iterator();
    }

    public DataSet copy() {
        return new DataSet(new ArrayList<>(rows));
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /** The rows are held in memory only, so there is nothing to release. */
    @Override
    public void close() {
    }

    public GroupBy groupBy(String[] fields) {
        return new GroupBy(fields);
    }

    public Join leftJoin(DataSet right) {
        return new Join(right);
    }

    /** Splits a select item into its expression and its name: the alias after "as", or the item as written. */
    public static String[] item(String selectItem) {
        String[] parts = selectItem.trim().split("(?i)\\s+as\\s+");
        return new String[]{parts[0], (parts.length > 1 ? parts[1] : parts[0]).trim().toLowerCase()};
    }

    /** Evaluates a select expression; each field name is given by fields. */
    public static Object eval(String expression, Function<String, Object> fields) {
        List<String> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(expression);
        while (matcher.find()) {
            tokens.add(matcher.group(1));
        }
        Iterator<String> it = tokens.iterator();
        String[] current = {it.hasNext() ? it.next() : null};
        Object value = new Parser(it, current, fields).sum();
        if (current[0] != null) {
            throw new IllegalArgumentException("Cannot read " + expression);
        }
        return value;
    }

    private static class Parser {
        private final Iterator<String> tokens;
        private final String[] current;
        private final Function<String, Object> fields;

        Parser(Iterator<String> tokens, String[] current, Function<String, Object> fields) {
            this.tokens = tokens;
            this.current = current;
            this.fields = fields;
        }

        private String take() {
            String token = current[0];
            current[0] = tokens.hasNext() ? tokens.next() : null;
            return token;
        }

        private void expect(String word) {
            if (!word.equalsIgnoreCase(take())) {
                throw new IllegalArgumentException("Expected " + word);
            }
        }

        private boolean at(String word) {
            return word.equalsIgnoreCase(current[0]);
        }

        Object sum() {
            return operations(this::product, "+", "-");
        }

        Object product() {
            return operations(this::factor, "*", "/");
        }

        private Object operations(Supplier<Object> operand, String one, String other) {
            Object value = operand.get();
            while (at(one) || at(other)) {
                String operator = take();
                BigDecimal right = DynamicObject.toBigDecimal(operand.get());
                BigDecimal left = DynamicObject.toBigDecimal(value);
                if (left == null || right == null) {
                    value = null;
                } else if ("+".equals(operator) || "-".equals(operator)) {
                    value = "+".equals(operator) ? left.add(right) : left.subtract(right);
                } else {
                    value = "*".equals(operator) ? left.multiply(right) : left.divide(right, MathContext.DECIMAL128);
                }
            }
            return value;
        }

        Object factor() {
            String token = take();
            if ("(".equals(token)) {
                Object value = sum();
                expect(")");
                return value;
            }
            if ("case".equalsIgnoreCase(token)) {
                expect("when");
                Object tested = sum();
                expect("=");
                expect("null");
                expect("then");
                Object whenNull = sum();
                expect("else");
                Object otherwise = sum();
                expect("end");
                return tested == null ? whenNull : otherwise;
            }
            if (token == null) {
                throw new IllegalArgumentException("Expression ends too early");
            }
            return Character.isDigit(token.charAt(0)) ? new BigDecimal(token) : fields.apply(token.toLowerCase());
        }
    }

    /** Stand-in of a grouping: a row per distinct group, with the sums asked for. */
    public class GroupBy {
        private final List<String> keys;
        private final List<String> sums = new ArrayList<>();

        GroupBy(String[] fields) {
            keys = Arrays.stream(fields).map(String::toLowerCase).collect(Collectors.toList());
        }

        public GroupBy sum(String field) {
            sums.add(field.toLowerCase());
            return this;
        }

        public DataSet finish() {
            Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
            for (Map<String, Object> row : rows) {
                List<Object> key = keys.stream().map(row::get).collect(Collectors.toList());
                Map<String, Object> group = groups.get(key);
                if (group == null) {
                    group = new HashMap<>();
                    for (String field : keys) {
                        group.put(field, row.get(field));
                    }
                    groups.put(key, group);
                }
                for (String field : sums) {
                    BigDecimal add = DynamicObject.toBigDecimal(row.get(field));
                    BigDecimal total = DynamicObject.toBigDecimal(group.get(field));
                    group.put(field, add == null ? total : total == null ? add : total.add(add));
                }
            }
            return new DataSet(new ArrayList<>(groups.values()));
        }
    }

    /** Stand-in of a left join: every left row stays, the right's fields null where nothing matches. */
    public class Join {
        private final DataSet right;
        private String leftField;
        private String rightField;
        private String[] items;

        Join(DataSet right) {
            this.right = right;
        }

        public Join on(String leftField, String rightField) {
            this.leftField = leftField.toLowerCase();
            this.rightField = rightField.toLowerCase();
            return this;
        }

        public Join select(String[] items) {
            this.items = items;
            return this;
        }

        public DataSet finish() {
            List<Map<String, Object>> joined = new ArrayList<>();
            for (Map<String, Object> left : rows) {
                List<Map<String, Object>> matches = right.rows.stream()
                        .filter(r -> QFilter.compare(left.get(leftField), r.get(rightField)) == 0)
                        .collect(Collectors.toList());
                if (matches.isEmpty()) {
                    matches.add(new HashMap<>());
                }
                for (Map<String, Object> match : matches) {
                    Map<String, Object> both = new HashMap<>(left);
                    both.putAll(match);
                    Map<String, Object> row = new HashMap<>();
                    for (String selectItem : items) {
                        String[] item = item(selectItem);
                        row.put(item[1], eval(item[0], both::get));
                    }
                    joined.add(row);
                }
            }
            return new DataSet(joined);
        }
    }
}
