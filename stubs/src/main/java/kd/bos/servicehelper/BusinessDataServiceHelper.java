// Stand-in for the platform: creates and loads data entities.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.OrmEngine;

public class BusinessDataServiceHelper {

    /** A new, unsaved entity; a long primary key left empty is generated on save. */
    public static DynamicObject newDynamicObject(String entityName) {
        return OrmEngine.newObject(entityName);
    }

    /** The entity with all fields and entries, or null when no row has the key. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject[] objs = OrmEngine.load(new Object[]{pk}, entityName);
        return objs.length == 0 ? null : objs[0];
    }
}
