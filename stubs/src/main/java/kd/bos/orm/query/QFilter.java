/*
 * Stands in for the host platform's QFilter: a condition on a property, "=" or "in". The property
 * may be a path; a path into entry rows matches when any row matches, a reference compares by its
 * id, and values compare by String.valueOf.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

    private final String[] keys;
    private final Set<String> texts;

    public QFilter(String property, String cp, Object value) {
        this.keys = property.split("\\.");
        Collection<?> wanted = "in".equals(cp) ? (Collection<?>) value : Collections.singleton(value);
        this.texts = wanted.stream().map(String::valueOf).collect(Collectors.toSet());
    }

    public boolean matches(DynamicObject row) {
        List<Object> found = new ArrayList<>();
        collect(row, keys, 0, found);
        return found.stream().anyMatch(v -> texts.contains(String.valueOf(v)));
    }

    private static void collect(Object node, String[] keys, int index, List<Object> found) {
        if (node instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) node) {
                collect(row, keys, index, found);
            }
        } else if (index < keys.length) {
            if (node instanceof DynamicObject) {
                collect(((DynamicObject) node).get(keys[index]), keys, index + 1, found);
            }
        } else {
            found.add(node instanceof DynamicObject ? ((DynamicObject) node).getPkValue() : node);
        }
    }
}
