/*
 * Checks part-async (B) and all-async (C) balance updates by auditing sample bills, or by writing
 * async-info rows by hand, then waiting for the message queues to go idle before reading the
 * balance and work tables. Before each test the bills and both balances are emptied. After each
 * test it waits for the queues, removes both update rules, empties the tables again and puts back
 * the bal.service.type property the JVM started with. Each parameterized test runs once with "mq"
 * and once with "service" as that property. Shared reads and steps come from BalTestSupport.
 */
package kd.bos.bal.test;

import static kd.bos.bal.test.BalTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.business.consumer.NotifyMsg;
import kd.bos.bal.business.core.BalManager;
import kd.bos.bal.business.core.WaitType;
import kd.bos.bal.example.SampleData;
import kd.bos.biz.balance.model.BalUpdateParam;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.mq.MQFactory;
import kd.bos.mq.support.partition.PartitionStrategy;

/**
 * Part-async (B) and all-async (C) balance updates through the queues or the
 * in-process balance service, and the polling of stale transactions.
 */
class AsyncBalanceTest {

    private static final String B = "T_SAMPLE_INVB";
    private static final String C = "T_SAMPLE_INVC";
    /**
     * The tests hold this distributed lock around their audits, and still expect to read the
     * audit's T_BAL_UPDATING row after the queues go idle.
     */
    private static final String LOCK_B = "bal_notify_scm_bal_sample_inv_b_B";

    /**
     * Read once per instance so restore can undo the tests' System.setProperty calls; a null
     * (unset) value must be cleared instead, because System.setProperty rejects a null value.
     */
    private final String serviceType = System.getProperty("bal.service.type");

    @BeforeEach
    void clean() {
        reset(B, C);
    }

    @AfterEach
    void restore() {
        // Waiting first keeps queued updates from running after their rules and tables have been
        // removed.
        MQFactory.awaitIdle(60000);
        removeRule("rule_inv_b");
        removeRule("rule_inv_c");
        reset(B, C);
        if (serviceType == null) {
            System.clearProperty("bal.service.type");
        } else {
            System.setProperty("bal.service.type", serviceType);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"mq", "service"})
    void partAsyncAuditUpdatesBalanceAfterCommit(String mode) {
        System.setProperty("bal.service.type", mode);
        installRule("rule_inv_b");
        long bill1 = SampleData.saveBill("T4B1", new Date(), "M1", 10, "M2", 5);
        long bill2 = SampleData.saveBill("T4B2", new Date(), "M1", 3);
        // Inside the still-open transaction: three temporary snapshot rows (bill1 has M1 and M2,
        // bill2 has M1) and one tx row, but no balance change until commit.
        try (TXHandle tx = TX.required()) {
            assertTrue(operate("audit", bill1, bill2).isSuccess());
            assertEquals(3, count(B + "_TP"));
            assertEquals(1, count(B + "_TX"));
            assertEquals(qty("M1", 0, "M2", 0), balance(B));
        }
        // After commit and idle queues, M1 is 10 + 3 = 13 and M2 is 5, the work tables are empty,
        // and all three snapshot rows have status A.
        MQFactory.awaitIdle(60000);
        assertEquals(qty("M1", 13, "M2", 5), balance(B));
        assertEquals(0, count(B + "_TP") + count(B + "_TX") + count("T_BAL_UPDATING"));
        assertEquals(3, count(B + "_SP WHERE FSTATUS = 'A'"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"mq", "service"})
    void allAsyncAuditUpdatesBalanceThroughReCal(String mode) {
        System.setProperty("bal.service.type", mode);
        installRule("rule_inv_c");
        long bill1 = SampleData.saveBill("T4C1", new Date(), "M1", 10, "M2", 5);
        long bill2 = SampleData.saveBill("T4C2", new Date(), "M1", 3);
        // All-async audit writes one _AQ row per bill (two) and no temporary snapshot rows; the
        // balance comes later through re-calculation.
        try (TXHandle tx = TX.required()) {
            assertTrue(operate("audit", bill1, bill2).isSuccess());
            assertEquals(2, count(C + "_AQ"));
            assertEquals(0, count(C + "_TP"));
        }
        MQFactory.awaitIdle(60000);
        assertEquals(qty("M1", 13, "M2", 5), balance(C));
        assertEquals(0, count(C + "_AQ") + count(C + "_AS") + count(C + "_TP") + count("T_BAL_UPDATING"));
        assertEquals(3, count(C + "_SP"));
    }

    /** Moving _aq to _as keeps the latest row per bill and rule; published rows are stamped. */
    @Test
    void notifyKeepsLatestAsyncInfoPerBillAndRule() {
        installRule("rule_inv_c");
        long bill1 = SampleData.saveBill("T4C3", new Date(), "M1", 10, "M2", 5);
        long bill2 = SampleData.saveBill("T4C4", new Date(), "M1", 3);
        long now = System.currentTimeMillis();
        // Bill1 gets an older audit and a newer unaudit, so keeping the latest row per bill and
        // rule leaves its unaudit and it adds nothing. Bill2's audit adds M1 = 3. Row 4 names a
        // rule that is not installed.
        addAsyncInfo(1, bill1, "rule_inv_c", "audit", 0, new Date(now - 120000));
        addAsyncInfo(2, bill1, "rule_inv_c", "unaudit", 0, new Date(now - 60000));
        addAsyncInfo(3, bill2, "rule_inv_c", "audit", 0, new Date(now - 60000));
        addAsyncInfo(4, bill2, "t4_gone", "audit", 0, new Date(now - 60000));
        BalManager.notifyMQConsumer(new NotifyMsg("scm", "sample", "bal_sample_inv_c", false));
        MQFactory.awaitIdle(60000);
        assertEquals(qty("M1", 3), balance(C));
        assertEquals(0, count(C + "_AQ"));
        // The unknown rule's row is the only one expected to stay in _AS, stamped with a publish
        // time.
        assertEquals(1, count(C + "_AS WHERE FID = 4 AND FPUBLISHTIME IS NOT NULL"), "only the unknown rule's row stays");
        assertEquals(1, count(C + "_AS"));
    }

    /** An unaudit skipped while its audit is still being re-calculated is handed on once that ends. */
    @ParameterizedTest
    @ValueSource(strings = {"mq", "service"})
    void unauditWaitingBehindReCalIsApplied(String mode) {
        System.setProperty("bal.service.type", mode);
        installRule("rule_inv_c");
        long bill = SampleData.saveBill("T4C5", new Date(), "M1", 5, "M2", 2);
        // Both rows share one creation time a minute back.
        Date time = new Date(System.currentTimeMillis() - 60000);
        addAsyncInfo(21, bill, "rule_inv_c", "audit", 0, time);
        // Copying the audit row from _AQ to _AS and emptying _AQ makes it look already handed on,
        // so the unaudit added next finds its audit still pending in _AS.
        DB.execute(SCM, "INSERT INTO " + C + "_AS (FID,FBILLID,FRULEID,FBAL,FBILLENTITY,FOP,FDB,FXDBFLAG,FCREATERID,"
                + "FCREATETIME) SELECT FID,FBILLID,FRULEID,FBAL,FBILLENTITY,FOP,FDB,FXDBFLAG,FCREATERID,FCREATETIME FROM "
                + C + "_AQ");
        DB.execute(SCM, "DELETE FROM " + C + "_AQ");
        addAsyncInfo(22, bill, "rule_inv_c", "unaudit", 0, time);
        BalManager.notifyMQConsumer(new NotifyMsg("scm", "sample", "bal_sample_inv_c", false));
        MQFactory.awaitIdle(60000);
        // Audit plus unaudit cancel out: M1 and M2 end at 0 and neither async table keeps a row.
        assertEquals(qty("M1", 0, "M2", 0), balance(C));
        assertEquals(0, count(C + "_AQ") + count(C + "_AS"));
    }

    /** An update told to wait waits while its bill still has a row in _as. */
    @Test
    void waitsWhileTheBillHasAsyncInfo() {
        installRule("rule_inv_c");
        long bill = SampleData.saveBill("T4C6", new Date(), "M1", 5);
        // A row put straight into _AS for the bill is what the waiting update is expected to see.
        DB.execute(SCM, "INSERT INTO " + BalanceTB.getBalanceTB("bal_sample_inv_c").getOrCreateAsyncInfoTb(SCM)
                + " (FID,FBILLID,FRULEID,FBAL,FBILLENTITY,FOP,FDB,FXDBFLAG,FCREATERID,FCREATETIME)"
                + " VALUES (31,?,'rule_inv_c','bal_sample_inv_c','bal_sample_bill','audit','scm',0,1,?)",
                new Object[]{bill, new Date()});
        BalUpdateParam param = new BalUpdateParam("audit", "bal_sample_bill", ids(bill));
        // The final assertion expects at least 1000 ms to pass, which ties this wait setting to
        // that bound.
        param.setWaitType(new WaitType(1000, 100));
        long start = System.currentTimeMillis();
        try (TXHandle tx = TX.required()) {
            BalManager.doUpdate(param);
            // Rolled back so that the update made after waiting leaves no balance change behind.
            tx.markRollback();
        }
        assertTrue(System.currentTimeMillis() - start >= 1000);
    }

    /** Groups by rule, op and FXDBFLAG; a service call not answering "1" is tried once more. */
    @Test
    void notifyPublishesAsyncInfoPerRuleOpAndFlag() {
        System.setProperty("bal.service.type", "service");
        Date time = new Date(System.currentTimeMillis() - 60000);
        // Expected groups: (t4_x, audit, flag 0) gives ids 11 and 12; (t4_x, audit, flag 1) gives
        // 13; (t4_x, unaudit, 0) gives 14; (t4_y, audit, 0) gives 15. Each group appears twice
        // because the unanswered call is retried once.
        addAsyncInfo(11, 101, "t4_x", "audit", 0, time);
        addAsyncInfo(12, 102, "t4_x", "audit", 0, time);
        addAsyncInfo(13, 103, "t4_x", "audit", 1, time);
        addAsyncInfo(14, 104, "t4_x", "unaudit", 0, time);
        addAsyncInfo(15, 105, "t4_y", "audit", 0, time);
        // Removes log rows of earlier runs so only this test's calls are counted.
        DB.execute(SCM, "DELETE FROM T_BAL_LOG WHERE FMSG LIKE '%mockReUpdateMsg%'");
        BalManager.notifyMQConsumer(new NotifyMsg("scm", "sample", "bal_sample_inv_c", false));
        List<String> calls = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("t4", SCM,
                "SELECT FMSG FROM T_BAL_LOG WHERE FMSG LIKE '%method=mockReUpdateMsg%' ORDER BY FID")) {
            for (Row row : ds) {
                String msg = row.getString("FMSG");
                // The JSON payload is the text between "msg=" and the first newline of the log
                // message.
                JSONObject param = JSON.parseObject(msg.substring(msg.indexOf("msg=") + 4, msg.indexOf('\n')));
                calls.add(param.getString("ruleId") + " " + param.getString("op") + " " + param.getJSONArray("ids"));
            }
        }
        // Natural-order sort, so the assertion does not depend on the order in which groups were
        // published.
        calls.sort(null);
        assertEquals(List.of("t4_x audit [11,12]", "t4_x audit [11,12]", "t4_x audit [13]", "t4_x audit [13]",
                "t4_x unaudit [14]", "t4_x unaudit [14]", "t4_y audit [15]", "t4_y audit [15]"), calls);
    }

    /** A transaction still in the tx table is applied; one missing from it is discarded. */
    @Test
    void txMessageAppliesValidAndDiscardsInvalidTransactions() {
        installRule("rule_inv_b");
        long bill1 = SampleData.saveBill("T4B3", new Date(), "M1", 10, "M2", 5);
        long bill2 = SampleData.saveBill("T4B4", new Date(), "M1", 3);
        long tx1;
        long tx2;
        try (DLock lock = DLock.create(LOCK_B)) {
            assertTrue(lock.tryLock());
            operate("audit", bill1);
            operate("audit", bill2);
            // Both transaction ids are read while the lock is still held, from the rows the audits
            // left in T_BAL_UPDATING.
            tx1 = updatingTx(bill1);
            tx2 = updatingTx(bill2);
        }
        // Only tx2 loses its tx row, so the message below names one valid and one invalid
        // transaction.
        DB.execute(SCM, "DELETE FROM " + B + "_TX WHERE FTXID = ?", new Object[]{tx2});
        MQFactory.get().createPartitionPublisher("bal_queue", "bal.tx_update", PartitionStrategy.APP_ID)
                .publish("{\"db\":\"scm\",\"bal\":\"bal_sample_inv_b\",\"appid\":\"sample\",\"txs\":\"" + tx1 + "," + tx2
                        + "\"}", "sample");
        MQFactory.awaitIdle(60000);
        // Only bill1 is applied (M1 10, M2 5), and its two entries leave two snapshot rows.
        // Bill2's 3 of M1 is dropped.
        assertEquals(qty("M1", 10, "M2", 5), balance(B));
        assertEquals(0, count(B + "_TP") + count(B + "_TX") + count("T_BAL_UPDATING"));
        assertEquals(2, count(B + "_SP"));
    }

    /** A stale updating row of a dead instance whose transaction never reached the tx table is discarded. */
    @Test
    void pollingDiscardsStaleTransactionsOfDeadInstances() {
        installRule("rule_inv_b");
        long bill = SampleData.saveBill("T4B5", new Date(), "M1", 7);
        long tx;
        try (DLock lock = DLock.create(LOCK_B)) {
            assertTrue(lock.tryLock());
            operate("audit", bill);
            tx = updatingTx(bill);
        }
        DB.execute(SCM, "DELETE FROM " + B + "_TX WHERE FTXID = ?", new Object[]{tx});
        // Marks the row as belonging to another instance and as two hours old, so polling should
        // treat it as stale.
        DB.execute(SCM, "UPDATE T_BAL_UPDATING SET FINSTANCEID = 'dead-node', FCREATETIME = ? WHERE FTXID = ?",
                new Object[]{new Date(System.currentTimeMillis() - 2 * 3600_000L), tx});
        // While the test holds the polling lock, pollingAllTxs returns false and the row stays.
        // Once the lock is released it returns true and the row is discarded, leaving M1 at 0.
        try (DLock lock = DLock.create("bal_pollingAllTxs")) {
            assertTrue(lock.tryLock());
            assertFalse(BalManager.pollingAllTxs());
        }
        assertEquals(1, count("T_BAL_UPDATING WHERE FTXID = " + tx));
        assertTrue(BalManager.pollingAllTxs());
        MQFactory.awaitIdle(60000);
        assertEquals(0, count(B + "_TP") + count("T_BAL_UPDATING"));
        assertEquals(qty("M1", 0), balance(B));
    }

    /**
     * Writes one row into the temporary async-info table of bal_sample_inv_c, with fixed balance,
     * bill entity, db and creator values.
     */
    private static void addAsyncInfo(long id, long billId, String ruleId, String op, int xdbFlag, Date time) {
        DB.execute(SCM, "INSERT INTO " + BalanceTB.getBalanceTB("bal_sample_inv_c").getOrCreateTempAsyncInfoTb(SCM)
                        + " (FID,FBILLID,FRULEID,FBAL,FBILLENTITY,FOP,FDB,FXDBFLAG,FCREATERID,"
                        + "FCREATETIME) VALUES (?,?,?,'bal_sample_inv_c','bal_sample_bill',?,'scm',?,1,?)",
                new Object[]{id, billId, ruleId, op, xdbFlag, time});
    }

    /**
     * Returns FTXID of the first T_BAL_UPDATING row for the bill under rule_inv_b.
     */
    private static long updatingTx(long billId) {
        try (DataSet ds = DB.queryDataSet("t4", SCM, "SELECT FTXID FROM T_BAL_UPDATING WHERE FBILLID = ? AND FRULEID = 'rule_inv_b'",
                new Object[]{billId})) {
            return ds.next().getLong("FTXID");
        }
    }
}
