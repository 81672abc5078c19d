/*
 * Stands in for the host platform's SaveServiceHelper: writes objects into the store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

public class SaveServiceHelper {

    public static void save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            DataStore.save(dataEntity);
        }
    }
}
