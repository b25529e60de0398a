/*
 * Drives the notifymq, repairtb and mocktest operations of bal_occurred_dbs records and checks
 * their effect on the sample inventory balance. Tests save their own records through row, which
 * remembers each id. After every test the queue is drained and only those records are deleted, so
 * rows the engine made stay. pendingAsyncInfo simulates an update still waiting in the
 * asynchronous queue: a saved, unaudited bill and a matching row in the balance's _aq table of the
 * chosen database. The row reaches the balance only when an operation has that database processed.
 */
package kd.bos.bal.test;

import static kd.bos.bal.test.BalTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bal.example.SampleData;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.OperationResult;
import kd.bos.instance.Instance;
import kd.bos.mq.MQFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.trace.util.TraceIdUtil;

/**
 * Operations on bal_occurred_dbs: notify, repair of the tx/async tables, and the service test.
 */
class OccurredDbOpsTest {

    private static final String INV = "T_SAMPLE_INV";
    /** A database where the balance's tx and async tables were never made. */
    private static final DBRoute NEW_DB = DBRoute.of("t6db");
    /** The bal_occurred_dbs rows a test made (the engine's own rows stay). */
    private final List<Object> rows = new ArrayList<>();

    @BeforeAll
    static void rules() {
        installRule("rule_inv");
    }

    @BeforeEach
    void clean() {
        reset(INV);
    }

    @AfterEach
    void dropRows() {
        // Draining the queue first lets any work the test started finish before its records are
        // deleted.
        MQFactory.awaitIdle(60000);
        DeleteServiceHelper.delete("bal_occurred_dbs", new QFilter("id", "in", rows).toArray());
        rows.clear();
    }

    @Test
    void notifyMqFillsTheBlankAppAndItsMessageBringsPendingAsyncInfoToTheBalance() {
        // Queues 7 of NA in the scm database; the record saved next names no app.
        pendingAsyncInfo("T6-N1", "NA", 7, SCM);
        Object id = row("db", "scm", "bal", "bal_sample_inv", "type", "1");

        OperationResult result = operateOn("bal_occurred_dbs", "notifymq", id);

        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals("sample", QueryServiceHelper.queryOne("bal_occurred_dbs", "app",
                new QFilter("id", "=", id).toArray()).getString("app"));
        // The pending info reached the balance, and afterwards both the queue table and the _as
        // table are empty.
        assertEquals(qty("NA", 7), balance(INV));
        assertEquals(0, count("T_SAMPLE_INV_AQ") + count("T_SAMPLE_INV_AS"));
    }

    @Test
    void repairTbMakesTheMissingTablesAndReprocessesThatDatabase() {
        // Drops the tables when present, so repairtb must create them in t6db.
        for (String tb : new String[]{"T_SAMPLE_INV_AS", "T_SAMPLE_INV_TX"}) {
            if (DB.exitsTable(NEW_DB, tb)) {
                DB.execute(NEW_DB, "DROP TABLE " + tb, new Object[0]);
            }
        }
        pendingAsyncInfo("T6-R1", "RA", 8, NEW_DB);
        Object async = row("db", "t6db", "app", "sample", "bal", "bal_sample_inv", "type", "1");
        // Two records for the same database, type 1 and type 2, are passed together to one
        // operation.
        Object tx = row("db", "t6db", "app", "sample", "bal", "bal_sample_inv", "type", "2");

        OperationResult result = operateOn("bal_occurred_dbs", "repairtb", async, tx);

        assertTrue(result.isSuccess(), result.getMessage());
        assertTrue(DB.exitsTable(NEW_DB, "T_SAMPLE_INV_AS"));
        assertTrue(DB.exitsTable(NEW_DB, "T_SAMPLE_INV_TX"));
        assertEquals(qty("RA", 8), balance(INV));
        assertEquals(0, count("T_SAMPLE_INV_AQ") + count("T_SAMPLE_INV_AS"));
    }

    @Test
    void mockTestShowsTheServiceReplyOrTheTraceIdWhenTheCallFails() {
        Object id = row("db", "t6db", "app", "sample", "bal", "bal_sample_inv", "type", "0");

        OperationResult ok = operateOn("bal_occurred_dbs", "mocktest", id);
        // The success message names the app and this node's instance id.
        assertEquals("余额服务调用成功，应用：sample，节点：" + Instance.getInstanceId() + "。", ok.getMessage());

        // Without an app the call has no service to route to: it fails.
        OperationResult failed = operateOn("bal_occurred_dbs", "mocktest", row("db", "t6db", "bal", "bal_sample_inv", "type", "0"));
        // The trace id is read in the test thread, so the failure is expected to report the same
        // trace the test runs under.
        assertEquals("服务调用有异常，查看TraceId = " + TraceIdUtil.getCurrentTraceIdString() + "。", failed.getMessage());
    }

    private Object row(Object... nameValues) {
        Object id = saveRow("bal_occurred_dbs", nameValues);
        rows.add(id);
        return id;
    }

    /** A saved bill whose all-async update is still pending: a row in the balance's _aq table. */
    private static void pendingAsyncInfo(String billNo, String material, int qty, DBRoute occDb) {
        long bill = SampleData.saveBill(billNo, new Date(), material, qty);
        // Returns the name of the _aq table in occDb and creates the table there if it is absent.
        String aq = BalanceTB.getBalanceTB("bal_sample_inv").getOrCreateTempAsyncInfoTb(occDb);
        // The row ties the bill to rule_inv and the audit operation, which the async processing
        // applies later.
        DB.execute(occDb, "INSERT INTO " + aq + " (FID,FBILLID,FRULEID,FBAL,FBILLENTITY,FOP,FDB,FXDBFLAG,FCREATERID,"
                + "FCREATETIME) VALUES (?,?,?,?,?,?,?,?,?,?)", new Object[]{DB.genGlobalLongId(), bill, "rule_inv",
                "bal_sample_inv", "bal_sample_bill", "audit", "scm", 0, 1L, new Date()});
    }
}
