/*
 * Answers queries by scanning the in-memory store of BusinessDataServiceHelper and evaluating each
 * select item in Java, where the platform runs them against its database.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the host platform's query service: flat rows keyed by each select item as written, or
 * by its alias. A reference selected by its own name gives its id. A select item that reaches into an
 * entry gives a row per entry row (one row of nulls for a record without rows), and a filter on that
 * entry then tests each row.
 */
public class QueryServiceHelper {

    private static final Pattern NAME = Pattern.compile("[A-Za-z_][\\w.]*");

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return query(entity, select, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        List<Map<String, Object>> rows = rows(entity, select, filters, orderBy);
        DataEntityPropertyCollection columns = new DataEntityPropertyCollection();
        for (String item : select.split(",")) {
            columns.add(new DynamicProperty(DataSet.item(item)[1], "any"));
        }
        DynamicObjectType type = new DynamicObjectType(entity, columns, null);
        DynamicObjectCollection result = new DynamicObjectCollection(type);
        for (Map<String, Object> row : rows) {
            DynamicObject object = result.addNew();
            row.forEach(object::set);
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, select, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return new DataSet(rows(entity, select, filters, orderBy));
    }

    private static List<Map<String, Object>> rows(String entity, String select, QFilter[] filters, String orderBy) {
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(entity).getProperties();
        String entry = null;
        Matcher names = NAME.matcher(select);
        while (names.find()) {
            IDataEntityProperty first = properties.get(names.group().split("\\.")[0]);
            if (first instanceof DynamicProperty && ((DynamicProperty) first).isEntry()) {
                entry = first.getName();
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject record : BusinessDataServiceHelper.match(entity, null)) {
            List<DynamicObject> entryRows = entry == null || record.getDynamicObjectCollection(entry).isEmpty()
                    ? Collections.singletonList(null) : record.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows) {
                boolean matches = true;
                for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                    matches = matches && filter.test(record, entry, entryRow);
                }
                if (!matches) {
                    continue;
                }
                Map<String, Object> row = new HashMap<>();
                String bound = entry;
                for (String selectItem : select.split(",")) {
                    String[] item = DataSet.item(selectItem);
                    row.put(item[1], DataSet.eval(item[0], path -> {
                        List<Object> values = QFilter.resolve(record, path, bound, entryRow);
                        return values.isEmpty() ? null : values.get(0);
                    }));
                }
                rows.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            // The whole order text is used as one column key. So "field desc", or a list of
            // fields, which the platform accepts, matches no column here. Every row then compares
            // equal, and the stable sort leaves the rows in store order.
            String field = orderBy.trim().toLowerCase();
            rows.sort((a, b) -> QFilter.compare(a.get(field), b.get(field)));
        }
        return rows;
    }
}
