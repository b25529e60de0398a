// Stand-in for the platform: reduces the rows of one group into rows handed to a collector.
package kd.bos.algo;

import java.io.Serializable;
import java.util.Iterator;

public abstract class ReduceGroupFunctionWithCollector implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract RowMeta getResultRowMeta();

    public abstract void reduce(Iterator<Row> rows, Collector collector);
}
