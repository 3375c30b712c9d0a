package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in of the host platform's filter: a property path, a comparison (=, !=, &gt;, &lt;, &gt;=,
 * &lt;=, in, not in) and a value; and(...) and or(...) join further filters from left to right.
 * A path through an entry matches when any of its rows matches, or, where a query gives a row per
 * entry row, when that row matches.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> joined = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        joined.add(new Object[]{Boolean.TRUE, filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        joined.add(new Object[]{Boolean.FALSE, filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the record matches; entry and row name the entry row that a query row stands for. */
    public boolean test(DynamicObject record, String entry, DynamicObject row) {
        boolean result = false;
        for (Object found : resolve(record, property, entry, row)) {
            result = result || holds(found);
        }
        for (Object[] join : joined) {
            boolean other = ((QFilter) join[1]).test(record, entry, row);
            result = (Boolean) join[0] ? result && other : result || other;
        }
        return result;
    }

    private boolean holds(Object found) {
        switch (cp) {
            case "=":
                return compare(found, value) == 0;
            case "!=":
            case "<>":
                return compare(found, value) != 0;
            case "in":
                return values().stream().anyMatch(v -> compare(found, v) == 0);
            case "not in":
                return values().stream().noneMatch(v -> compare(found, v) == 0);
            case ">":
                return found != null && compare(found, value) > 0;
            case "<":
                return found != null && compare(found, value) < 0;
            case ">=":
                return found != null && compare(found, value) >= 0;
            case "<=":
                return found != null && compare(found, value) <= 0;
            default:
                throw new IllegalArgumentException("Unknown comparison " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value);
    }

    /**
     * The values of a property path on a record: a reference at the end of the path gives its id,
     * one inside it the referenced record, an entry each of its rows (or only the given row).
     */
    public static List<Object> resolve(DynamicObject record, String path, String entry, DynamicObject row) {
        List<Object> current = Collections.singletonList(record);
        String[] names = path.trim().toLowerCase().split("\\.");
        for (int i = 0; i < names.length; i++) {
            List<Object> next = new ArrayList<>();
            for (Object item : current) {
                if (!(item instanceof DynamicObject)) {
                    continue;
                }
                DynamicObject object = (DynamicObject) item;
                DynamicProperty property = object.getProperty(names[i]);
                if (property.isEntry()) {
                    next.addAll(names[i].equals(entry) ? Collections.singletonList(row)
                            : object.getDynamicObjectCollection(names[i]));
                } else if (property.getRefEntity() != null) {
                    next.add(i == names.length - 1 ? (Object) DynamicObject.toLong(object.get(names[i]))
                            : object.getDynamicObject(names[i]));
                } else {
                    next.add(object.get(names[i]));
                }
            }
            current = next;
        }
        return current;
    }

    /**
     * Compares by value across number types, booleans and their text ("1", "true"), dates and
     * records (by id); other values as text.
     */
    public static int compare(Object a, Object b) {
        Object left = normal(a);
        Object right = normal(b);
        if (left == null || right == null) {
            return left == right ? 0 : left == null ? -1 : 1;
        }
        if (left instanceof BigDecimal && right instanceof BigDecimal) {
            return ((BigDecimal) left).compareTo((BigDecimal) right);
        }
        return left.toString().compareTo(right.toString());
    }

    private static Object normal(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        if (value instanceof Number || value instanceof String && ((String) value).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(value.toString().trim());
        }
        if ("true".equals(value) || "false".equals(value)) {
            return "true".equals(value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return value;
    }
}
