/*
 * Values live only in this object's map, filled with the type's defaults, and references read
 * through getDynamicObject come from the in-memory store of BusinessDataServiceHelper. On the
 * platform, records are persisted in its database instead.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in of the host platform's record: the values of the properties its type holds. Reading or
 * writing a property that the type lacks throws.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty property : type.getProperties()) {
            DynamicProperty prop = (DynamicProperty) property;
            values.put(prop.getName(), prop.isEntry()
                    ? new DynamicObjectCollection(prop.getEntryType()) : prop.defaultValue());
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name);
    }

    public DynamicProperty getProperty(String name) {
        IDataEntityProperty property = type.getProperties().get(name);
        if (property == null) {
            throw new IllegalArgumentException(type.getName() + " holds no property " + name
                    + "; add it to the select list before reading it");
        }
        return (DynamicProperty) property;
    }

    public Object get(String name) {
        return values.get(getProperty(name).getName());
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    @SuppressWarnings("unchecked")
    public void set(String name, Object value) {
        DynamicProperty prop = getProperty(name);
        if (prop.isEntry()) {
            DynamicObjectCollection rows = (DynamicObjectCollection) values.get(prop.getName());
            rows.clear();
            if (value != null) {
                rows.addAll((Collection<DynamicObject>) value);
            }
        } else {
            values.put(prop.getName(), value);
        }
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof String) {
            return "1".equals(value) || "true".equalsIgnoreCase((String) value);
        }
        return value instanceof Boolean ? (Boolean) value : value != null && toLong(value) != 0;
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        return toBigDecimal(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    /** A reference set with an id gives the stored record of that id, or null when none is stored. */
    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        String entity = getProperty(name).getRefEntity();
        return entity == null || toLong(value) == 0 ? null : BusinessDataServiceHelper.loadSingle(toLong(value), entity);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** 0 for null, a record's id for a record, text of a number parsed. */
    public static long toLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || value instanceof String && ((String) value).trim().isEmpty()) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(value.toString().trim()).longValue();
    }

    public static BigDecimal toBigDecimal(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
