package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the shared treasury module's comparison helper.
 */
public class DynamicObjectCompareHelper {

    /** Field to value, references as ids; entries are left out. */
    public static Map<String, Object> dynamicObj2Map(DynamicObject object, boolean refAsId) {
        Map<String, Object> map = new HashMap<>();
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            Object value = object.get(property);
            if (!(value instanceof DynamicObjectCollection)) {
                map.put(property.getName(), refAsId && value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return map;
    }

    /** Key to [left's value, right's value] for each key whose values differ. */
    public static Map<String, List<Object>> entriesDiffering(Map<String, Object> left, Map<String, Object> right) {
        Map<String, List<Object>> differing = new HashMap<>();
        Set<String> keys = new HashSet<>(left.keySet());
        keys.addAll(right.keySet());
        for (String key : keys) {
            if (QFilter.compare(left.get(key), right.get(key)) != 0) {
                differing.put(key, Arrays.asList(left.get(key), right.get(key)));
            }
        }
        return differing;
    }
}
