package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the host platform's data service, and the home of its in-memory store: the records of
 * each entity by id, references kept as ids. A load gives copies holding the selected fields (a path
 * "a.b" selects "a"; no select list means every field) and the id, references as the referenced
 * record, entries with their rows.
 */
public class BusinessDataServiceHelper {

    private static final Map<String, Map<Long, DynamicObject>> STORE = new HashMap<>();

    /** The stored records of an entity by id, in the order they were first saved. */
    public static synchronized Map<Long, DynamicObject> stored(String entity) {
        return STORE.computeIfAbsent(EntityMetadataCache.getDataEntityType(entity).getName(), k -> new LinkedHashMap<>());
    }

    /** The stored records of an entity that every filter matches. */
    public static List<DynamicObject> match(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : stored(entity).values()) {
            boolean matches = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                matches = matches && filter.test(record, null, null);
            }
            if (matches) {
                found.add(record);
            }
        }
        return found;
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        DynamicObjectType type = selected(entity, select);
        return match(entity, filters).stream().map(r -> copy(r, type, true)).toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(String entity, String select, QFilter[] filters) {
        DynamicObject[] found = load(entity, select, filters);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(pk, entity, null);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String select) {
        DynamicObject record = stored(entity).get(DynamicObject.toLong(pk));
        return record == null ? null : copy(record, selected(entity, select), true);
    }

    private static DynamicObjectType selected(String entity, String select) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        if (select == null || select.trim().isEmpty()) {
            return type;
        }
        Set<String> names = new HashSet<>();
        names.add("id");
        for (String item : select.split(",")) {
            names.add(item.trim().split("\\.")[0]);
        }
        return type.subType(names);
    }

    /**
     * A copy of a record with the properties of the given type; with resolve, references become the
     * referenced record (whose own references stay ids until read).
     */
    public static DynamicObject copy(DynamicObject source, DynamicObjectType type, boolean resolve) {
        DynamicObject copy = new DynamicObject(type);
        for (IDataEntityProperty property : type.getProperties()) {
            DynamicProperty prop = (DynamicProperty) property;
            Object value = source.get(prop);
            if (prop.isEntry()) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(prop.getName());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copy(row, prop.getEntryType(), resolve));
                }
            } else if (resolve && prop.getRefEntity() != null && !(value instanceof DynamicObject)) {
                DynamicObject referenced = stored(prop.getRefEntity()).get(DynamicObject.toLong(value));
                copy.set(prop, referenced == null ? null : copy(referenced, referenced.getDataEntityType(), false));
            } else {
                copy.set(prop, value);
            }
        }
        return copy;
    }
}
