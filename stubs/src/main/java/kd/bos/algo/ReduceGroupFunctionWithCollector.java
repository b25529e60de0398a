// Stand-in for the platform: reduces the rows of one group into rows handed to a collector.
package kd.bos.algo;

import java.util.Iterator;

public abstract class ReduceGroupFunctionWithCollector {

    public abstract RowMeta getResultRowMeta();

    public abstract void reduce(Iterator<Row> rows, Collector collector);
}
