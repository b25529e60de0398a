// Stand-in for the platform: deletes data entities matching filters.
package kd.bos.servicehelper.operation;

import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    /** Removes the matching entities with their entry rows; returns the number removed. */
    public static int delete(String entityName, QFilter[] filters) {
        return OrmEngine.delete(entityName, filters);
    }
}
