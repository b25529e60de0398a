/*
 * Builds a two-row DataSet over material, org and lot and checks the keys computed from each row.
 * The first row has org 0 and a blank lot, so only material appears in the hash and in
 * getColValues. BalKeyHandle.calKeyStr must give the same string as BalEngineUtil.calKey for that
 * row.
 */
package kd.bos.bal.business.core;

import static kd.bos.bal.test.BalTestSupport.keyHash;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMetaFactory;

class KeyBuildingTest {

    /** keycol = hash of "col:value," over the key columns in order, default values (0, blank, null) left out. */
    @Test
    void keyHashesNonDefaultKeyColumnsInOrder() throws Exception {
        DataSet ds = Algo.create("test").createDataSet(Arrays.asList(new Object[]{"M1", 0L, ""}, new Object[]{"M1", 7L, "L1"}),
                RowMetaFactory.createRowMeta(new String[]{"material", "org", "lot"},
                        new DataType[]{DataType.StringType, DataType.LongType, DataType.StringType}));
        List<String> cols = List.of("material", "org", "lot");
        Row row = ds.next();
        Key key = BalEngineUtil.calKey(row, cols);
        assertEquals(keyHash("material:M1,"), key.getkeyStr());
        assertEquals(Map.of("material", "M1"), key.getColValues());
        assertEquals(key.getkeyStr(), BalKeyHandle.calKeyStr(row, cols));
        // The second next() reads the row with org 7 and lot L1, so all three columns enter the
        // hash in list order.
        assertEquals(keyHash("material:M1,org:7,lot:L1,"), BalEngineUtil.calKey(ds.next(), cols).getkeyStr());
    }
}
