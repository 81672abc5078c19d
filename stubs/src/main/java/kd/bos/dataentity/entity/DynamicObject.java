/*
 * Stands in for the host platform's DynamicObject: a row of an entity, its fields by key. A field
 * may hold a value, a reference (another DynamicObject) or the rows of an entry. Reads take paths
 * through references, such as useorg.id.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class DynamicObject extends DataEntityBase {

    private final String entityName;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    @Override
    public Object getPkValue() {
        return get("id");
    }

    public Object get(String path) {
        Object value = this;
        for (String key : path.split("\\.")) {
            if (!(value instanceof DynamicObject)) {
                return null;
            }
            value = ((DynamicObject) value).values.get(key);
        }
        return value;
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public long getLong(String path) {
        Object value = get(path);
        if (value == null) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value));
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : String.valueOf(value);
    }

    public boolean getBoolean(String path) {
        return Boolean.TRUE.equals(get(path));
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) values.computeIfAbsent(key, k -> new DynamicObjectCollection());
    }
}
