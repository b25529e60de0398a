// Stand-in for the platform: maps each row of a data set to a new row.
package kd.bos.algo;

public abstract class MapFunction {

    public abstract RowMeta getResultRowMeta();

    public abstract Object[] map(Row row);
}
