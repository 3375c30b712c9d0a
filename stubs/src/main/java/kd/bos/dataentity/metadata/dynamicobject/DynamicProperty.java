package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in of the host platform's property: a plain type (text, long, int, decimal, boolean, date),
 * a reference (the name of the entity it points at), an entry (rows of their own type), or "any" for
 * the columns of a query row.
 */
public class DynamicProperty implements IDataEntityProperty {

    private static final String[] PLAIN = {"text", "long", "int", "decimal", "boolean", "date", "any"};

    private final String name;
    private final String kind;
    private final DynamicObjectType entryType;

    public DynamicProperty(String name, String kind) {
        this(name, kind, null);
    }

    public DynamicProperty(String name, DynamicObjectType entryType) {
        this(name, "entry", entryType);
    }

    private DynamicProperty(String name, String kind, DynamicObjectType entryType) {
        this.name = name.toLowerCase();
        this.kind = kind.trim().toLowerCase();
        this.entryType = entryType;
    }

    @Override
    public String getName() {
        return name;
    }

    public DynamicObjectType getEntryType() {
        return entryType;
    }

    public boolean isEntry() {
        return entryType != null;
    }

    /** The entity a reference points at, or null for any other property. */
    public String getRefEntity() {
        return isEntry() || Arrays.asList(PLAIN).contains(kind) ? null : kind;
    }

    /** The value of a new object: text "", numbers 0, boolean false, others null. */
    public Object defaultValue() {
        switch (kind) {
            case "text":
                return "";
            case "long":
                return 0L;
            case "int":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }
}
