package kd.tmc.gm.common;

import java.math.BigDecimal;

import org.junit.jupiter.api.Assertions;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Builds the records that the tests put into the host stand-in's store. */
public final class Records {

    private Records() {
    }

    /** A new, unsaved record of the entity with these field values (name, value, name, value, ...). */
    public static DynamicObject create(String entity, Object... fieldValues) {
        return fill(BusinessDataServiceHelper.newDynamicObject(entity), fieldValues);
    }

    /** A new record of the entity with these field values, saved. */
    public static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject record = create(entity, fieldValues);
        SaveServiceHelper.save(record);
        return record;
    }

    /** Adds a row with these field values to the record's entry. */
    public static DynamicObject row(DynamicObject record, String entry, Object... fieldValues) {
        return fill(record.getDynamicObjectCollection(entry).addNew(), fieldValues);
    }

    /** The stored record, loaded anew with every field. */
    public static DynamicObject reload(DynamicObject record) {
        return BusinessDataServiceHelper.loadSingle(record.getPkValue(), record.getDataEntityType().getName());
    }

    /** The stored guarantee usage of a source bill. */
    public static DynamicObject[] uses(Object srcBillId) {
        return BusinessDataServiceHelper.load("gm_guaranteeuse", null, new QFilter("gsrcbillid", "=", srcBillId).toArray());
    }

    /**
     * Asserts the record's field values (name, value, ...): text expected of an amount is compared by
     * value, a long expected of a reference is its id.
     */
    public static void assertFields(DynamicObject record, Object... fieldValues) {
        for (int i = 0; i < fieldValues.length; i += 2) {
            String field = (String) fieldValues[i];
            Object expected = fieldValues[i + 1];
            Object actual = record.get(field);
            if (actual instanceof BigDecimal) {
                assertAmount((String) expected, (BigDecimal) actual);
            } else {
                Assertions.assertEquals(expected, expected instanceof Long ? record.getLong(field) : actual, field);
            }
        }
    }

    /** Asserts that the amount equals the expected one, whatever its scale. */
    public static void assertAmount(String expected, BigDecimal actual) {
        Assertions.assertEquals(0, dec(expected).compareTo(actual), expected + " <> " + actual);
    }

    public static BigDecimal dec(String value) {
        return new BigDecimal(value);
    }

    /** Sets these field values on the record. */
    public static DynamicObject fill(DynamicObject record, Object... fieldValues) {
        for (int i = 0; i < fieldValues.length; i += 2) {
            record.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return record;
    }
}
