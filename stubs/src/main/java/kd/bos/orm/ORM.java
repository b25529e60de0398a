// Stand-in for the platform: entity queries over the ORM tables.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;

public abstract class ORM {

    public static ORM create() {
        return new Impl();
    }

    public abstract ORMHint hint();

    public abstract DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys);

    private static final class Impl extends ORM {

        private final ORMHint hint = new ORMHint();

        @Override
        public ORMHint hint() {
            return hint;
        }

        @Override
        public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                String orderBys) {
            return OrmEngine.queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1, hint);
        }
    }
}
