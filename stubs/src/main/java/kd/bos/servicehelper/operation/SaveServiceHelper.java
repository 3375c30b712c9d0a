package kd.bos.servicehelper.operation;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * Stand-in of the host platform's save service. An object whose id is 0 gets a new id (so do new entry
 * rows) and is inserted; one whose id is stored overwrites only the fields it holds, and an entry it
 * holds replaces the stored rows. References are stored as ids.
 */
public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject... objects) {
        for (DynamicObject object : objects) {
            String entity = object.getDataEntityType().getName();
            Map<Long, DynamicObject> records = BusinessDataServiceHelper.stored(entity);
            long id = assignId(object);
            DynamicObject record = records.get(id);
            if (record == null) {
                record = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
                records.put(id, record);
            }
            write(object, record);
        }
        return objects;
    }

    public static DynamicObject[] update(DynamicObject... objects) {
        return save(objects);
    }

    private static long assignId(DynamicObject object) {
        if (DynamicObject.toLong(object.getPkValue()) == 0) {
            object.set("id", DBServiceHelper.genGlobalLongId());
        }
        return DynamicObject.toLong(object.getPkValue());
    }

    private static void write(DynamicObject object, DynamicObject record) {
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            DynamicProperty prop = (DynamicProperty) property;
            Object value = object.get(prop);
            if (prop.isEntry()) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(prop.getName());
                rows.clear();
                int seq = 0;
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignId(row);
                    row.set("seq", ++seq);
                    write(row, rows.addNew());
                }
            } else if (prop.getRefEntity() == null) {
                record.set(prop, value);
            } else {
                long id = DynamicObject.toLong(value);
                record.set(prop, id == 0 ? null : (Object) id);
            }
        }
    }
}
