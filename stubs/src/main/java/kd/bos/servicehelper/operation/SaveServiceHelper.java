// Stand-in for the platform: saves data entities (insert or update by primary key, entries replaced).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.OrmEngine;

public class SaveServiceHelper {

    /** Returns the primary keys; a unique-key violation propagates as the DB layer throws it. */
    public static Object[] save(DynamicObject[] dataEntities) {
        return OrmEngine.save(dataEntities);
    }
}
