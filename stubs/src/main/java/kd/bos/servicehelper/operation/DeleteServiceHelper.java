package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in of the host platform's delete service: removes every stored record that the filters match.
 */
public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        List<DynamicObject> found = BusinessDataServiceHelper.match(entity, filters);
        for (DynamicObject record : found) {
            BusinessDataServiceHelper.stored(entity).remove(DynamicObject.toLong(record.getPkValue()));
        }
        return found.size();
    }
}
