// Stand-in for the platform: factory of in-memory data sets.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class Algo {

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSet createDataSet(List<Object[]> rows, RowMeta rowMeta) {
        return new MemDataSet(rowMeta, new ArrayList<>(rows));
    }
}
