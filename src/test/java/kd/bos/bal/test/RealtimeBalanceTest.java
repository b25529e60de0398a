/*
 * Tests realtime balance updates for rule rule_inv from start to finish. Sample bills are saved
 * and then run through the audit and unaudit operations, or straight through BalManager. The test
 * then checks the rows left in T_SAMPLE_INV, T_SAMPLE_INV_SP, T_SAMPLE_INV_TP and T_BAL_UPDATING.
 * The rule is installed once for the class and removed after all tests, and reset("T_SAMPLE_INV")
 * runs before every test, so each test starts from the same state.
 */
package kd.bos.bal.test;

import static kd.bos.bal.test.BalTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.business.core.BalManager;
import kd.bos.bal.business.core.WaitType;
import kd.bos.bal.example.SampleData;
import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.biz.balance.model.BalUpdateParam;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.mq.MQFactory;

class RealtimeBalanceTest {

    @BeforeAll
    static void rules() {
        installRule("rule_inv");
    }

    @AfterAll
    static void dropRules() {
        removeRule("rule_inv");
    }

    @BeforeEach
    void clean() {
        reset("T_SAMPLE_INV");
    }

    @Test
    void auditSumsQuantitiesPerKey() throws Exception {
        long bill1 = SampleData.saveBill("B1", new Date(), "M1", 10, "M2", 5);
        long bill2 = SampleData.saveBill("B2", new Date(), "M1", 3);
        OperationResult result = operate("audit", bill1, bill2);
        assertTrue(result.isSuccess(), result.getMessage());
        // Quantities of one material add up across bills: M1 is 10 from B1 plus 3 from B2, giving
        // 13, while M2 keeps B1's 5.
        assertEquals(qty("M1", 13, "M2", 5), balance("T_SAMPLE_INV"));
        // M1 has exactly one balance row, and its FKEYCOL equals the hash of the key text
        // "material:M1,".
        assertEquals(1, count("T_SAMPLE_INV WHERE FMATERIAL = 'M1' AND FKEYCOL = '" + keyHash("material:M1,") + "'"));
        // Three rows, matching the three entries of the two audited bills (two in B1, one in B2).
        assertEquals(3, count("T_SAMPLE_INV_SP"));
        assertEquals(1, count("T_SAMPLE_INV_SP WHERE FBILLID = " + bill1 + " AND FENTRYSEQ = 2"), "entries numbered in order");
        // After a successful update no bill is left in the updating list, and the temporary _TP
        // table is empty again.
        assertEquals(0, count("T_BAL_UPDATING"));
        assertEquals(0, count("T_SAMPLE_INV_TP"));
    }

    @Test
    void unauditTakesBackAndReauditReplaces() {
        long bill1 = SampleData.saveBill("B1", new Date(), "M1", 10, "M2", 5);
        long bill2 = SampleData.saveBill("B2", new Date(), "M1", 3);
        assertTrue(operate("audit", bill1, bill2).isSuccess());
        OperationResult result = operate("unaudit", bill2);
        assertTrue(result.isSuccess(), result.getMessage());
        // Unauditing B2 takes its 3 back from M1: 13 - 3 = 10.
        assertEquals(qty("M1", 10, "M2", 5), balance("T_SAMPLE_INV"));
        changeQty(bill1, "M1", 4);
        result = operate("audit", bill1);
        assertTrue(result.isSuccess(), result.getMessage());
        // Re-auditing B1 after M1 changed to 4 replaces B1's earlier 10 rather than adding to it,
        // so M1 is 4, not 14, and M2 stays 5.
        assertEquals(qty("M1", 4, "M2", 5), balance("T_SAMPLE_INV"));
        // Only B1's two entries are still counted with FSTATUS 'A'.
        assertEquals(2, count("T_SAMPLE_INV_SP WHERE FSTATUS = 'A'"));
        assertEquals(0, count("T_SAMPLE_INV_TP"));
    }

    /** Recalculation runs as an asynchronous update: before commit a decrease is readable at once (read type 1). */
    @Test
    void reUpdateFollowsBillAsItIsNow() {
        long bill1 = SampleData.saveBill("B1", new Date(), "M1", 10, "M2", 5);
        assertTrue(operate("audit", bill1).isSuccess());
        // The bill is changed after its audit, so the stored balance no longer matches it until
        // doReUpdate runs.
        changeQty(bill1, "M1", 4);
        changeQty(bill1, "M2", 8);
        Map<String, String> readTypes = new HashMap<>();
        // The _TP rows are read inside the transaction, before it commits, because they are gone
        // afterwards, as the check at the end shows.
        try (TXHandle tx = TX.required()) {
            BalManager.doReUpdate(ids(bill1), UpdateRuleCache.getUpdateRuleFromCache("rule_inv"));
            try (DataSet ds = DB.queryDataSet("test", SCM, "SELECT FQTY_SP, FREADTYPE FROM T_SAMPLE_INV_TP")) {
                for (Row row : ds) {
                    // stripTrailingZeros makes a stored 4.0000 read as "4". The quantity is the
                    // map key, so this check relies on all four quantities being distinct.
                    readTypes.put(row.getBigDecimal("FQTY_SP").stripTrailingZeros().toPlainString(), row.getString("FREADTYPE"));
                }
            }
        }
        // Waits, for at most 60000 ms, for queued work to finish before the final balance is
        // checked.
        MQFactory.awaitIdle(60000);
        // Each old quantity comes back negated and each new one is added. M1 falls from 10 to 4
        // and gives -10 and 4 with read type 1. M2 rises from 5 to 8 and gives -5 and 8 with read
        // type 0.
        assertEquals(Map.of("4", "1", "-10", "1", "8", "0", "-5", "0"), readTypes);
        assertEquals(qty("M1", 4, "M2", 8), balance("T_SAMPLE_INV"));
        assertEquals(0, count("T_SAMPLE_INV_TP"));
    }

    @Test
    void waitsForBillStillBeingUpdatedThenRefuses() {
        long bill1 = SampleData.saveBill("B1", new Date(), "M1", 10);
        assertTrue(operate("audit", bill1).isSuccess());
        // Inserts a T_BAL_UPDATING row for bill1 under a different instance ID, so bill1 looks as
        // if another node is still updating it.
        DB.update(DBRoute.of("bal"), "INSERT INTO T_BAL_UPDATING (FID,FBILLID,FDB,FAPP,FBAL,FRULEID,FBILLENTITY,"
                + "FCREATETIME,FTXID,FCREATERID,FINSTANCEID) VALUES (?,?,?,?,?,?,?,?,?,?,?)", new Object[]{
                DB.genGlobalLongId(), bill1, "scm", "sample", "bal_sample_inv", "rule_inv", "bal_sample_bill",
                new Date(), DB.genGlobalLongId(), 1L, "other-instance"});
        changeQty(bill1, "M1", 4);
        BalUpdateParam param = new BalUpdateParam("audit", "bal_sample_bill", ids(bill1));
        // The first argument matches the wait of at least 2000 ms asserted below.
        param.setWaitType(new WaitType(2000, 200));
        long start = System.currentTimeMillis();
        KDBizException ex = assertThrows(KDBizException.class, () -> {
            try (TXHandle tx = TX.required()) {
                try {
                    BalManager.doUpdate(param);
                } finally {
                    // Runs in finally so that nothing doUpdate wrote is committed, even when it
                    // throws.
                    tx.markRollback();
                }
            }
        });
        long waited = System.currentTimeMillis() - start;
        // The upper bound leaves room for slow machines while still catching an endless wait.
        assertTrue(waited >= 2000 && waited < 8000, "waited " + waited + " ms");
        // The refusal names the blocked bill by its number, B1.
        assertEquals("余额更新业务暂未异步处理完毕，请几分钟后再重试，详情可查看更新中单据列表，单据：B1。", ex.getMessage());
        MQFactory.awaitIdle(60000);
        // The change of M1 to 4 was never applied, so the balance still holds the audited 10.
        assertEquals(qty("M1", 10), balance("T_SAMPLE_INV"));
        // The refused update leaves the injected updating row in place.
        assertEquals(1, count("T_BAL_UPDATING"));
        assertEquals(0, count("T_SAMPLE_INV_TP"));
        reset("T_SAMPLE_INV");
    }
}
