package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in of the shared treasury module's data helper, thin over the host's data service.
 */
public class TmcDataServiceHelper {

    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, select, filters);
    }

    public static DynamicObject loadSingle(String entity, String select, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entity, select, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String select) {
        return BusinessDataServiceHelper.loadSingle(pk, entity, select);
    }

    public static DynamicObject loadSingleFromCache(String entity, String select, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entity, select, filters);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !BusinessDataServiceHelper.match(entity, filters).isEmpty();
    }

    /** A copy without ids, its own and its entry rows', so that saving it inserts a new record. */
    public static DynamicObject clone(DynamicObject source) {
        DynamicObject copy = BusinessDataServiceHelper.copy(source, source.getDataEntityType(), false);
        copy.set("id", 0L);
        for (Object value : copy.getDataEntityType().getProperties().stream().map(copy::get).toArray()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(row -> row.set("id", 0L));
            }
        }
        return copy;
    }
}
