/*
 * Stands in for the host platform's database: rows in memory by entity number and id. The store
 * keeps its own copies, so a change to a loaded object reaches it only through a save.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;

public class DataStore {

    private static final Map<String, Map<String, DynamicObject>> ROWS = new LinkedHashMap<>();

    public static void save(DynamicObject row) {
        ROWS.computeIfAbsent(row.getEntityName(), key -> new LinkedHashMap<>())
                .put(String.valueOf(row.getPkValue()), copy(row));
    }

    public static void remove(String entityName, Object id) {
        ROWS.getOrDefault(entityName, Collections.emptyMap()).remove(String.valueOf(id));
    }

    public static List<DynamicObject> find(String entityName, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : ROWS.getOrDefault(entityName, Collections.emptyMap()).values()) {
            if (Arrays.stream(filters).allMatch(filter -> filter.matches(row))) {
                found.add(copy(row));
            }
        }
        return found;
    }

    public static void clear() {
        ROWS.clear();
    }

    private static DynamicObject copy(DynamicObject row) {
        return (DynamicObject) SerializationUtils.deSerializeFromBase64(SerializationUtils.serializeToBase64(row));
    }
}
