package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * Stand-in of the host platform's type of a record, an entry row or a query row.
 */
public class DynamicObjectType {

    private final String name;
    private final DataEntityPropertyCollection properties;
    private final LocaleString displayName;

    public DynamicObjectType(String name, DataEntityPropertyCollection properties, LocaleString displayName) {
        this.name = name;
        this.properties = properties;
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    /** The same type holding only these properties and the id, as a load with a select list gives. */
    public DynamicObjectType subType(Collection<String> names) {
        DataEntityPropertyCollection held = new DataEntityPropertyCollection();
        for (String propName : names) {
            IDataEntityProperty property = properties.get(propName);
            if (property == null) {
                throw new IllegalArgumentException(name + " has no property " + propName);
            }
            if (!held.contains(property)) {
                held.add(property);
            }
        }
        return new DynamicObjectType(name, held, displayName);
    }
}
