/*
 * Builds each entity type from a properties file on the class path and caches it by lower-cased
 * name. The platform's cache instead gives the metadata deployed on the platform.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in of the host platform's metadata cache. Each entity's fields are read from
 * metadata/PREFIX.properties on the class path, PREFIX being the entity name up to its first "_":
 * "entity.field=type" (text, long, int, decimal, boolean, date, or the referenced entity),
 * "entity.entry.field=type" for the fields of an entry's rows, and "entity=display name".
 * Every entity and entry row has a long id; entry rows also have seq.
 */
public class EntityMetadataCache {

    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();

    public static synchronized DynamicObjectType getDataEntityType(String entityName) {
        String name = entityName.toLowerCase();
        DynamicObjectType type = TYPES.get(name);
        if (type == null) {
            type = build(name);
            TYPES.put(name, type);
        }
        return type;
    }

    private static DynamicObjectType build(String name) {
        Properties metadata = new Properties();
        String file = "metadata/" + name.split("_")[0] + ".properties";
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(file)) {
            if (in != null) {
                metadata.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        DataEntityPropertyCollection properties = idProperties();
        Map<String, DataEntityPropertyCollection> entries = new TreeMap<>();
        // Fields here come in alphabetical order of their keys, not in the order the platform's
        // designer lays them out.
        for (String key : new TreeSet<>(metadata.stringPropertyNames())) {
            if (!key.startsWith(name + ".")) {
                continue;
            }
            String[] path = key.substring(name.length() + 1).split("\\.");
            DynamicProperty property = new DynamicProperty(path[path.length - 1], metadata.getProperty(key));
            if (path.length == 1) {
                properties.add(property);
            } else {
                entries.computeIfAbsent(path[0], k -> {
                    DataEntityPropertyCollection rowProperties = idProperties();
                    rowProperties.add(new DynamicProperty("seq", "int"));
                    return rowProperties;
                }).add(property);
            }
        }
        if (properties.size() == 1 && entries.isEmpty()) {
            throw new IllegalArgumentException("No metadata for the entity " + name + " in " + file);
        }
        entries.forEach((entry, rowProperties) ->
                properties.add(new DynamicProperty(entry, new DynamicObjectType(entry, rowProperties, null))));
        String displayName = metadata.getProperty(name);
        return new DynamicObjectType(name, properties, displayName == null ? null : new LocaleString(displayName));
    }

    private static DataEntityPropertyCollection idProperties() {
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
        properties.add(new DynamicProperty("id", "long"));
        return properties;
    }
}
