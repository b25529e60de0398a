// Stand-in for the platform: entity queries over the ORM tables.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;

public class ORM {

    private final ORMHint hint = new ORMHint();

    public static ORM create() {
        return new ORM();
    }

    public ORMHint hint() {
        return hint;
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return OrmEngine.queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1, hint);
    }
}
