// Stand-in for the platform: an in-memory data set, iterable and usable as a forward cursor.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    DataSet addFields(String[] exprs, String[] names);

    DataSet addNullField(String name);

    @Override
    void close();

    DataSet copy();

    DataSet distinct();

    DataSet filter(FilterFunction func);

    JoinDataSet fullJoin(DataSet other);

    RowMeta getRowMeta();

    GroupbyDataSet groupBy(String[] fields);

    @Override
    boolean hasNext();

    boolean isEmpty();

    @Override
    Iterator<Row> iterator();

    DataSet map(MapFunction func);

    @Override
    Row next();

    DataSet orderBy(String[] fields);

    DataSet select(String[] fields);

    DataSet union(DataSet other);
}
