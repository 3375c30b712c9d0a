package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in of the host platform's row of a data set: its values by field name, without regard to case.
 */
public class Row {

    private final Map<String, Object> values;

    Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field.toLowerCase());
    }

    public Long getLong(String field) {
        return DynamicObject.toLong(get(field));
    }

    public BigDecimal getBigDecimal(String field) {
        return DynamicObject.toBigDecimal(get(field));
    }
}
