// Stand-in for the platform: queries entity data by property paths.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;

/**
 * Select strings are comma separated items {@code path} or {@code path AS name}; results are keyed
 * by the name (or the path as written). A bare reference property yields the referenced primary key.
 */
public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return OrmEngine.queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return OrmEngine.query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        return OrmEngine.query(entityName, selectFields, filters, orderBys, top);
    }

    /** The first matching row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = OrmEngine.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return OrmEngine.exists(entityName, filters);
    }
}
