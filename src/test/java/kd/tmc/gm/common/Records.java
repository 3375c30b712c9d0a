package kd.tmc.gm.common;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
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
