/*
 * Stands in for the host platform's BusinessDataServiceHelper: whole objects from the store. The
 * stand-in loads every field, whatever the selected ones.
 */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = DataStore.find(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return DataStore.find(entityName, filters).toArray(new DynamicObject[0]);
    }
}
