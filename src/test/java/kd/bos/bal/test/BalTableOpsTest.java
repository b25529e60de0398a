/*
 * Runs the enable and rebuildtb operations of bal_balancetable and the rebuild and delete
 * operations of bal_sparse_seq through the platform, then checks tables and records. Before each
 * test every balance-table row is deleted, and a small FID table in the bal route is created if
 * missing and filled with 1 to 7. Sparse-sequence records are always filtered to two actual
 * tables, and their store tables are dropped before the records are deleted. Everything is removed
 * after the class.
 */
package kd.bos.bal.test;

import static kd.bos.bal.test.BalTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.business.sparse.SparseSeq;
import kd.bos.bal.business.sparse.SparseSeqParam;
import kd.bos.bal.mservice.BalSpTbUpgrade;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Operations on the balance-table list (enable, rebuildtb) and on bal_sparse_seq (rebuild, delete).
 */
class BalTableOpsTest {

    private static final DBRoute BAL = DBRoute.of("bal");
    /** The table whose key ranges the sparse sequence stores; not a T_BAL table. */
    private static final String DATA = "T6_SEQ_DATA";
    /**
     * Limits every sparse-sequence query and delete to these two actual-table names, so other
     * bal_sparse_seq records are left alone.
     */
    private static final QFilter MINE = new QFilter("actualtb", "in", Arrays.asList("t6_seq_data", "t6_other"));

    @BeforeEach
    void clean() {
        DeleteServiceHelper.delete("bal_balancetable", new QFilter[0]);
        if (!DB.exitsTable(BAL, DATA)) {
            DB.execute(BAL, "CREATE TABLE " + DATA + " (FID BIGINT)", new Object[0]);
        }
        DB.execute(BAL, "DELETE FROM " + DATA, new Object[0]);
        // Seven rows, FID 1 to 7, give the rebuild a known key range.
        for (long i = 1; i <= 7; i++) {
            DB.execute(BAL, "INSERT INTO " + DATA + " (FID) VALUES (?)", new Object[]{i});
        }
    }

    @AfterAll
    static void dropAll() {
        dropSparseSeqs();
        DeleteServiceHelper.delete("bal_balancetable", new QFilter[0]);
        DB.execute(BAL, "DROP TABLE " + DATA, new Object[0]);
    }

    @Test
    void enableBumpsTheVersionSoTheBalanceIsBuiltAfresh() {
        BalanceTB before = BalanceTB.getBalanceTB("bal_sample_inv");
        // Before enable, the same cached instance comes back twice.
        assertSame(before, BalanceTB.getBalanceTB("bal_sample_inv"));
        Object id = saveRow("bal_balancetable", "number", "bal_sample_inv", "tablename", "T_SAMPLE_INV");

        // After enable, a new instance with a higher version and the same table is returned.
        assertTrue(operateOn("bal_balancetable", "enable", id).isSuccess());

        BalanceTB after = BalanceTB.getBalanceTB("bal_sample_inv");
        assertNotSame(before, after);
        assertTrue(after.getVersion() > before.getVersion());
        assertEquals("T_SAMPLE_INV", after.getTb());
    }

    @Test
    void rebuildTbRemakesTheSnapshotTablesAndSkipsRowsWithoutNumberOrTable() {
        new BalSpTbUpgrade().upgradeTB("bal_sample_perinv", "T_SAMPLE_PERINV", "scm");
        // Damages the snapshot tables by dropping _TP and one _SP column, which rebuildtb must
        // restore.
        DB.execute(SCM, "DROP TABLE T_SAMPLE_PERINV_TP", new Object[0]);
        DB.execute(SCM, "ALTER TABLE T_SAMPLE_PERINV_SP DROP COLUMN FQTY_OUT_SP", new Object[0]);
        Object per = saveRow("bal_balancetable", "number", "bal_sample_perinv", "tablename", "T_SAMPLE_PERINV");
        // A blank number must be skipped rather than fail the operation.
        Object blank = saveRow("bal_balancetable", "number", " ", "tablename", "T_SAMPLE_INV");

        OperationResult result = operateOn("bal_balancetable", "rebuildtb", per, blank);

        assertTrue(result.isSuccess(), result.getMessage());
        assertTrue(columns("T_SAMPLE_PERINV_SP").contains("FQTY_OUT_SP"));
        assertTrue(columns("T_SAMPLE_PERINV_TP").containsAll(Arrays.asList("FQTY_IN_SP", "FQTY_OUT_SP", "FPERIOD")));
    }

    @Test
    void sparseRebuildEmptiesTheStoreTableAndRebuildsTheBoundariesFromTheDataNow() {
        long id = newSparseSeq();
        String store = storeTb(id);
        // With sparse size 2 and a stray boundary 99, rebuild must drop the 99 and leave exactly 3
        // and 6 from FIDs 1 to 7.
        DB.execute(BAL, "UPDATE T_BAL_SPARSESEQ SET FSPARSESIZE = 2 WHERE FID = ?", new Object[]{id});
        DB.execute(BAL, "INSERT INTO " + store + " (FSEG) VALUES (99)", new Object[0]);

        assertTrue(operateOn("bal_sparse_seq", "rebuild", id).isSuccess());

        List<Long> segs = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("t6", BAL, "SELECT FSEG FROM " + store + " ORDER BY FSEG")) {
            for (Row row : ds) {
                segs.add(row.getLong("FSEG"));
            }
        }
        assertEquals(Arrays.asList(3L, 6L), segs);
    }

    @Test
    void sparseDeleteDropsOnlyAT_BALStoreTable() {
        long id = newSparseSeq();
        String store = storeTb(id);
        // This record's store table is the data table itself, not a T_BAL table. Delete must
        // remove both records but drop only the first one's store table.
        Object other = saveRow("bal_sparse_seq", "actualtb", "t6_other", "dbkey", "bal", "sparsecol", "fid",
                "storetb", DATA);

        assertTrue(operateOn("bal_sparse_seq", "delete", id, other).isSuccess());

        assertFalse(DB.exitsTable(BAL, store));
        assertTrue(DB.exitsTable(BAL, DATA));
        assertEquals(0, sparseSeqs().size());
    }

    @Test
    void sparseSeqWhoseRecordCannotBeSavedFailsWithThatError() {
        // Existing records are removed first so getSparseSeq cannot reuse one and has to save.
        dropSparseSeqs();
        // A check constraint that refuses records for the data table makes saving the
        // sparse-sequence record fail. The error must name the constraint, and the finally block
        // removes it so later tests can save again.
        DB.execute(BAL, "ALTER TABLE T_BAL_SPARSESEQ ADD CONSTRAINT T6_NO_SEQ CHECK (UPPER(FACTUALTB) <> '" + DATA + "')");
        try {
            assertTrue(assertThrows(RuntimeException.class, BalTableOpsTest::newSparseSeq).getMessage().contains("T6_NO_SEQ"));
        } finally {
            DB.execute(BAL, "ALTER TABLE T_BAL_SPARSESEQ DROP CONSTRAINT T6_NO_SEQ");
        }
    }

    private static void dropSparseSeqs() {
        for (Object[] seq : sparseSeqs()) {
            // Store tables are dropped before the records are deleted, since their names are read
            // from those records.
            SparseSeq.dropStoreTb((String) seq[1]);
        }
        DeleteServiceHelper.delete("bal_sparse_seq", MINE.toArray());
    }

    /** Makes (or finds) the sparse sequence of the data table the way SparseSeq does. */
    private static long newSparseSeq() {
        try (SparseSeq seq = SparseSeq.getSparseSeq(new SparseSeqParam(BAL, DATA, DATA, "FID"))) {
            return seq.getId();
        }
    }

    private static String storeTb(long id) {
        for (Object[] seq : sparseSeqs()) {
            // seq[0] holds a boxed Long, so equals with the autoboxed id compares values.
            if (seq[0].equals(id)) {
                return (String) seq[1];
            }
        }
        throw new AssertionError("no sparse sequence " + id);
    }

    private static List<Object[]> sparseSeqs() {
        List<Object[]> seqs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bal_sparse_seq", "id,storetb", MINE.toArray())) {
            seqs.add(new Object[]{row.getLong("id"), row.getString("storetb")});
        }
        return seqs;
    }

    private static List<String> columns(String tb) {
        // WHERE 1 = 0 returns no rows, only the column names from the metadata.
        try (DataSet ds = DB.queryDataSet("t6", SCM, "SELECT * FROM " + tb + " WHERE 1 = 0")) {
            return Arrays.asList(ds.getRowMeta().getFieldNames());
        }
    }
}
