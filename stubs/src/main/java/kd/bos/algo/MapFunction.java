// Stand-in for the platform: maps each row of a data set to a new row.
package kd.bos.algo;

import java.io.Serializable;

public abstract class MapFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract RowMeta getResultRowMeta();

    public abstract Object[] map(Row row);
}
