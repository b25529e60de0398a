/*
 * Runs the delete and resum operations of the sample balance records and the resumqty operation of
 * bal_resumqty, after audits have built the balances. Both update rules are installed once, and
 * the period rule is removed after the class. Every test first empties the bills and both
 * balances. Each test then damages snapshot or balance rows by SQL to set up the case it checks.
 */
package kd.bos.bal.test;

import static kd.bos.bal.test.BalTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.example.SampleData;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.OperationResult;

/**
 * Balance record operations: delete and re-sum of the balance record template, and ReSumQtyOp.
 */
class BalanceRecordOpsTest {

    private static final String INV = "T_SAMPLE_INV";
    private static final String PER = "T_SAMPLE_PERINV";
    private static final DBRoute DB_BAL = DBRoute.of("bal");

    @BeforeAll
    static void rules() {
        installRule("rule_inv");
        installRule("rule_perinv");
    }

    @AfterAll
    static void dropPeriodRule() {
        removeRule("rule_perinv");
        reset(INV, PER);
    }

    @BeforeEach
    void clean() {
        reset(INV, PER);
    }

    @Test
    void deleteRefusesKeycolsWithStatusAOrTemporarySnapshotRowsAndDeletesTheOthers() {
        // DA keeps its status-A snapshot rows. DT's rows are moved into _TP. DN loses its snapshot
        // rows, so only DN may be deleted.
        audit(SampleData.saveBill("T6-D1", new Date(), "DA", 1, "DT", 2, "DN", 3));
        Object[] a = row(INV, "DA");
        Object[] t = row(INV, "DT");
        Object[] n = row(INV, "DN");
        DB.execute(SCM, "INSERT INTO T_SAMPLE_INV_TP SELECT * FROM T_SAMPLE_INV_SP WHERE FKEYCOL = ?", new Object[]{t[1]});
        DB.execute(SCM, "DELETE FROM T_SAMPLE_INV_SP WHERE FKEYCOL IN (?, ?)", new Object[]{t[1], n[1]});

        OperationResult result = operateOn("bal_sample_inv", "delete", a[0], t[0], n[0]);

        assertFalse(result.isSuccess());
        // Exactly two errors, one for each refused keycol, each followed by a full-width comma. DA
        // = 1 and DT = 2 stay, while DN is gone.
        assertEquals(2, result.getValidateErrors().size(), result.getValidateErrors().toString());
        assertTrue(String.join("|", result.getValidateErrors()).contains("KEYCOL=" + a[1] + "，"));
        assertTrue(String.join("|", result.getValidateErrors()).contains("KEYCOL=" + t[1] + "，"));
        assertEquals(qty("DA", 1, "DT", 2), balance(INV));
    }

    @Test
    void deleteFailsWholeWhenAKeycolStillHasSnapshotRowsOfAnotherStatus() {
        long bill = SampleData.saveBill("T6-D2", new Date(), "DB", 4);
        audit(bill);
        // After audit and unaudit, DB still has snapshot rows but none with status A, as the next
        // two assertions confirm.
        assertTrue(operate("unaudit", bill).isSuccess());
        audit(SampleData.saveBill("T6-D3", new Date(), "DN", 5));
        Object[] b = row(INV, "DB");
        Object[] n = row(INV, "DN");
        DB.execute(SCM, "DELETE FROM T_SAMPLE_INV_SP WHERE FKEYCOL = ?", new Object[]{n[1]});
        assertEquals(0, count("T_SAMPLE_INV_SP WHERE FKEYCOL = '" + b[1] + "' AND FSTATUS = 'A'"));
        assertTrue(count("T_SAMPLE_INV_SP WHERE FKEYCOL = '" + b[1] + "'") > 0);

        OperationResult result = operateOn("bal_sample_inv", "delete", b[0], n[0]);

        assertFalse(result.isSuccess());
        assertEquals("事务中发现存在已更新状态快照数据，不能删除。", result.getMessage());
        // The whole delete fails, so even DN, which has no snapshot rows, keeps its 5, and DB
        // stays at 0.
        assertEquals(qty("DB", 0, "DN", 5), balance(INV));
    }

    @Test
    void deleteOfAPeriodRecordRemovesAllPeriodsOfItsKeycol() {
        // GregorianCalendar months are 0-based. The two bills fall in different months, giving DP
        // two period rows.
        audit(SampleData.saveBill("T6-D4", new GregorianCalendar(2024, 2, 10).getTime(), "DP", 10));
        audit(SampleData.saveBill("T6-D5", new GregorianCalendar(2024, 4, 10).getTime(), "DP", 3));
        assertEquals(2, count(PER + " WHERE FMATERIAL = 'DP'"));
        Object[] p = row(PER, "DP");
        DB.execute(SCM, "DELETE FROM T_SAMPLE_PERINV_SP WHERE FKEYCOL = ?", new Object[]{p[1]});

        // Deleting one period record removes every period row of its keycol.
        assertTrue(operateOn("bal_sample_perinv", "delete", p[0]).isSuccess());

        assertEquals(0, count(PER + " WHERE FMATERIAL = 'DP'"));
    }

    @Test
    void resumCancelsOver100RecordsAndReSumsUpTo100FromTheSnapshot() {
        List<Object> materialQtys = new ArrayList<>();
        // 101 materials, R000 to R100, each with quantity 1.
        for (int i = 0; i <= 100; i++) {
            materialQtys.add(String.format("R%03d", i));
            materialQtys.add(1);
        }
        audit(SampleData.saveBill("T6-R1", new Date(), materialQtys.toArray()));
        DB.execute(SCM, "UPDATE T_SAMPLE_INV SET FQTY = 99", new Object[0]);
        List<Object> fids = new ArrayList<>();
        // Ordered by material, so the first 100 ids are R000 to R099 and R100 is last.
        try (DataSet ds = DB.queryDataSet("t6", SCM, "SELECT FID FROM T_SAMPLE_INV ORDER BY FMATERIAL")) {
            for (Row r : ds) {
                fids.add(r.getLong("FID"));
            }
        }

        // 101 ids are refused as a whole and all 101 rows keep 99. The first 100 are then
        // re-summed back to 1, and only R100 stays at 99.
        OperationResult over = operateOn("bal_sample_inv", "resum", fids.toArray());
        assertFalse(over.isSuccess());
        assertEquals("最大批量不能超过100。", over.getMessage());
        assertEquals(101, count("T_SAMPLE_INV WHERE FQTY = 99"));

        assertTrue(operateOn("bal_sample_inv", "resum", fids.subList(0, 100).toArray()).isSuccess());
        assertEquals(1, count("T_SAMPLE_INV WHERE FQTY = 99 AND FMATERIAL = 'R100'"));
        assertEquals(100, count("T_SAMPLE_INV WHERE FQTY = 1"));
    }

    @Test
    void reSumQtyReSumsEachBalanceOnlyForTheGivenKeycols() {
        audit(SampleData.saveBill("T6-Q1", new Date(), "QA", 6, "QB", 7));
        DB.execute(SCM, "UPDATE T_SAMPLE_INV SET FQTY = 99", new Object[0]);
        DB.execute(SCM, "UPDATE T_SAMPLE_PERINV SET FQTY_IN = 99, FQTY_BAL = 99", new Object[0]);
        // Both records name QA's keycol, one per balance, so QB must keep its damaged 99 in both
        // tables.
        Object r1 = saveRow("bal_resumqty", "bal", "bal_sample_inv", "keycol", row(INV, "QA")[1]);
        Object r2 = saveRow("bal_resumqty", "bal", "bal_sample_perinv", "keycol", row(PER, "QA")[1]);
        try {
            assertTrue(operateOn("bal_resumqty", "resumqty", r1, r2).isSuccess());
        } finally {
            // Removed in finally so the records do not reach other tests even if the operation
            // fails.
            DB.execute(DB_BAL, "DELETE FROM T_BAL_RESUMQTY", new Object[0]);
        }
        assertEquals(qty("QA", 6, "QB", 99), balance(INV));
        assertEquals(1, count(PER + " WHERE FMATERIAL = 'QA' AND FQTY_IN = 6 AND FQTY_BAL = 6"));
        assertEquals(1, count(PER + " WHERE FMATERIAL = 'QB' AND FQTY_BAL = 99"));
    }

    private static void audit(long billId) {
        OperationResult result = operate("audit", billId);
        assertTrue(result.isSuccess(), result.getMessage());
    }

    /** FID and FKEYCOL of a balance row of the material. */
    private static Object[] row(String tb, String material) {
        // Reads the first matching row; the FID is used as the record's key and FKEYCOL in SQL and
        // error checks.
        try (DataSet ds = DB.queryDataSet("t6", SCM, "SELECT FID, FKEYCOL FROM " + tb + " WHERE FMATERIAL = ?",
                new Object[]{material})) {
            Row r = ds.next();
            return new Object[]{r.getLong("FID"), r.getString("FKEYCOL")};
        }
    }
}
