/*
 * Exercises check/repair tasks end to end against the sample balances. Each test saves a
 * bal_check_repair parent record, publishes it and reads the sub tasks that the publish builds in
 * bal_check_repair_task. Before every test the sample balance and task tables are emptied, and two
 * audited bills leave M1 at 13 and M2 at 5. A test then spoils balance, snapshot or bill rows with
 * direct SQL, so that a check type reports them and the matching repair type puts them right.
 * Every operation goes through op, which waits for the message queue to drain before any status is
 * read.
 */
package kd.bos.bal.test;

import static kd.bos.bal.test.BalTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.business.core.BalRepairManager;
import kd.bos.bal.business.sparse.SparseSeq;
import kd.bos.bal.business.sparse.SparseSeqParam;
import kd.bos.bal.common.BalPoolUtil;
import kd.bos.bal.common.TaskMsg;
import kd.bos.bal.example.SampleData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.OperationResult;
import kd.bos.metadata.balance.BalanceRuleCacheUtils;
import kd.bos.mq.MQFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Publishing check/repair tasks, running every task type on spoiled sample data,
 * retry / go on / repair, force stop.
 */
class CheckRepairTaskTest {

    /**
     * Route of the task, rule and sparse sequence tables; balance and bill tables are reached
     * through SCM instead.
     */
    static final DBRoute BAL = DBRoute.of("bal");
    /**
     * Entity of the sub tasks a publish creates; each row points to its parent through parenttask.
     */
    static final String TASK = "bal_check_repair_task";
    /**
     * Entity of the parent record that the user saves and publishes.
     */
    static final String CR = "bal_check_repair";
    /**
     * The L on the last factor makes the product a long, so expressions such as 16 * DAY stay in
     * long arithmetic.
     */
    static final long DAY = 24 * 3600 * 1000L;

    /**
     * Moves a row's creation date back by whole days; 8 days puts a task past the age check that
     * publish and retry apply.
     */
    static void setDate(String tb, long id, long daysAgo) {
        DB.execute(BAL, "UPDATE " + tb + " SET FCREATEDATE=? WHERE FID=?",
                new Object[]{new Date(System.currentTimeMillis() - daysAgo * DAY), id});
    }

    /**
     * Requires the operation to fail and returns its validation errors, so callers can compare the
     * exact message list.
     */
    static List<String> errors(String op, String entity, long id) {
        OperationResult result = op(op, entity, id);
        assertFalse(result.isSuccess());
        return result.getValidateErrors();
    }

    /**
     * Set in data(): bill1 has entries M1 10 and M2 5, and bill2 has one entry M1 3, so after both
     * audits the inventory balance reads M1 13, M2 5.
     */
    long bill1;
    long bill2;

    /**
     * Rules are installed once for the class; tests that change a rule restore it in a finally
     * block.
     */
    @BeforeAll
    static void rules() {
        installRule("rule_inv");
        installRule("rule_perinv");
    }

    @BeforeEach
    void data() {
        // Leftover task records from an earlier test would trip publish's check for an existing
        // task, so both task tables are emptied when present.
        reset("T_SAMPLE_INV", "T_SAMPLE_PERINV");
        for (String tb : new String[]{"T_BAL_CHECKREPAIRTASK", "T_BAL_CHECKREPAIR"}) {
            if (DB.exitsTable(BAL, tb)) {
                DB.execute(BAL, "DELETE FROM " + tb);
            }
        }
        bill1 = SampleData.saveBill("T5-1", new Date(), "M1", 10, "M2", 5);
        bill2 = SampleData.saveBill("T5-2", new Date(), "M1", 3);
        // Every later expectation counts from the balances and snapshots these two audits create.
        assertTrue(operate("audit", bill1, bill2).isSuccess());
    }

    /** Saves a bal_check_repair record as a user would, created now. */
    static long task(String no, String type, String range, String bal) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject(CR);
        task.set("taskno", no);
        task.set("tasktype", type);
        task.set("oprange", range);
        task.set("bal", bal);
        // opresult starts at A; the tests expect B after a successful publish and D after a force
        // stop.
        task.set("opresult", "A");
        // A current creation date keeps the record inside the age limit; setDate moves it back
        // when a test needs an old task.
        task.set("createdate", new Date());
        SaveServiceHelper.save(new DynamicObject[]{task});
        // The save assigns the primary key, which is read back as the task id.
        return (Long) task.getPkValue();
    }

    /**
     * Waits up to 60 s for the queue to drain, so task runs started by the operation have written
     * their results before the caller asserts.
     */
    static OperationResult op(String op, String entity, Object... ids) {
        OperationResult result = (OperationResult) OperationServiceHelper.executeOperate(op, entity, ids, null);
        MQFactory.awaitIdle(60000);
        return result;
    }

    /** Publishes a new task and returns its only sub task. */
    static DynamicObject publish(String type, String range, String bal) {
        long id = task("T5" + type, type, range, bal);
        OperationResult result = op("publish", CR, id);
        // The message is joined with the validation errors, so a failed publish shows why it
        // failed.
        assertTrue(result.isSuccess(), result.getMessage() + result.getValidateErrors());
        List<DynamicObject> subs = subTasks(id);
        // With the normal sparse boundaries the sample balance fits in one id range, hence one sub
        // task; sparseBoundariesSplitIdsIntoHalfOpenRanges shrinks the ranges to get two.
        assertEquals(1, subs.size());
        return subs.get(0);
    }

    /**
     * fromid and toid bound the ids the sub task covers, and resultdata_tag holds the JSON list of
     * differences found.
     */
    static List<DynamicObject> subTasks(long parentId) {
        return QueryServiceHelper.query(TASK,
                "id,status,runstatus,resultdata_tag,fromid,toid",
                new QFilter("parenttask", "=", parentId).toArray());
    }

    /**
     * The full record also carries fields that subTasks does not query, such as sparseseq.id and
     * pointkey.
     */
    static DynamicObject reload(DynamicObject sub) {
        return BusinessDataServiceHelper.loadSingle(sub.getLong("id"), TASK);
    }

    /** The first column of the first row. */
    static String one(String sql) {
        // Reads the first row without checking that one exists, so the query must match at least
        // one row.
        try (DataSet ds = DB.queryDataSet("t5", SCM, sql)) {
            return ds.next().getString(0);
        }
    }

    /** Holds the lock of the key, retries the task: it ends with status E and the lock message. */
    static void assertLockedOut(long id, String key) {
        // The lock stays held through the retry and its queued run, because op drains the queue
        // inside this block; it is released before the record is reloaded.
        try (DLock lock = DLock.create("bal_" + key)) {
            assertTrue(lock.tryLock());
            // The retry operation itself succeeds; the refusal shows only on the sub task record.
            assertTrue(op("retry", TASK, id).isSuccess());
        }
        DynamicObject sub = BusinessDataServiceHelper.loadSingle(id, TASK);
        assertEquals("E", sub.getString("status"), key);
        assertEquals("DLock=bal_" + key + "获取失败，任务已被他人发起在执行中，请刷新结果或几分钟后重试。",
                sub.getString("errormsg_tag"));
        // runstatus still ends at 2 although the run was refused.
        assertEquals("2", sub.getString("runstatus"));
    }

    @Test
    void typeAFindsWrongKeycolAndFRepairsIt() {
        // The original value is kept so that the repair can be shown to restore exactly that
        // value.
        String keycol = one("SELECT FKEYCOL FROM T_SAMPLE_INV WHERE FMATERIAL='M2'");
        DB.execute(SCM, "UPDATE T_SAMPLE_INV SET FKEYCOL='spoiled' WHERE FMATERIAL='M2'");
        DynamicObject a = publish("A", "B", "bal_sample_inv");
        assertEquals("C", a.getString("status"));
        assertEquals("2", a.getString("runstatus"));
        // Type A reports the FID of each balance row with a wrong key column, here only the M2
        // row.
        assertEquals("[" + one("SELECT FID FROM T_SAMPLE_INV WHERE FMATERIAL='M2'") + "]", a.getString("resultdata_tag"));

        DynamicObject f = publish("F", "B", "bal_sample_inv");
        assertEquals("F", f.getString("status"));
        // After repair F the M2 row again holds its saved key column value.
        assertEquals(1, count("T_SAMPLE_INV WHERE FMATERIAL='M2' AND FKEYCOL='" + keycol + "'"));
    }

    @Test
    void typeBFindsChangedBillAndGRecreatesItsSnapshot() {
        // Changing the entry makes bill1 disagree with its stored snapshot, while the balance
        // still reads M2 5.
        DB.execute(SCM, "UPDATE T_SAMPLE_BILLENTRY SET FQTY=7 WHERE FMATERIAL='M2'");
        DynamicObject b = publish("B", "B", "bal_sample_inv");
        assertEquals("C", b.getString("status"));
        // Type B reports bill ids; only bill1 has an M2 entry.
        assertEquals("[" + bill1 + "]", b.getString("resultdata_tag"));

        assertEquals("F", publish("G", "B", "bal_sample_inv").getString("status"));
        // G rebuilds bill1's snapshot and moves the balance with it: M2 goes from 5 to 7, and M1
        // stays at 10 + 3 = 13.
        assertEquals(qty("M1", 13, "M2", 7), balance("T_SAMPLE_INV"));
        assertEquals(1, count("T_SAMPLE_INV_SP WHERE FSTATUS='A' AND FQTY_SP=7"));
    }

    @Test
    void typeCFindsChangedQuantityAndHResumsIt() {
        // Both balances get a wrong M1 quantity; the period balance also gets wrong inflow and
        // balance columns.
        DB.execute(SCM, "UPDATE T_SAMPLE_INV SET FQTY=99 WHERE FMATERIAL='M1'");
        DB.execute(SCM, "UPDATE T_SAMPLE_PERINV SET FQTY_IN=99, FQTY_BAL=99 WHERE FMATERIAL='M1'");
        for (String bal : new String[]{"bal_sample_inv", "bal_sample_perinv"}) {
            // Drops the first four characters of the balance number: bal_sample_perinv becomes
            // sample_perinv, then T_SAMPLE_PERINV.
            String tb = "T_" + bal.substring(4).toUpperCase();
            String keycol = one("SELECT FKEYCOL FROM " + tb + " WHERE FMATERIAL='M1'");
            DynamicObject c = publish("C", "B", bal);
            assertEquals("C", c.getString("status"), bal);
            // Type C reports key column values as JSON strings, here one for the M1 row.
            assertEquals("[\"" + keycol + "\"]", c.getString("resultdata_tag"), bal);
            // H recomputes the quantity from the snapshots, back to 10 + 3 = 13.
            assertEquals("F", publish("H", "B", bal).getString("status"), bal);
        }
        assertEquals(qty("M1", 13, "M2", 5), balance("T_SAMPLE_INV"));
        assertEquals(1, count("T_SAMPLE_PERINV WHERE FMATERIAL='M1' AND FQTY_IN=13 AND FQTY_BAL=13"));
    }

    /** A year column that no quantity column names is left out of the period check. */
    @Test
    void typeCChecksPeriodBalanceWithUnmatchedYearColumn() {
        installRule("rule_test_peryear");
        try {
            // The table is reset before and after, so its rows neither depend on nor leak into
            // other tests.
            reset("T_TEST_PERYEAR");
            assertTrue(operate("audit", SampleData.saveBill("T5-Y", new Date(), "M1", 4)).isSuccess());
            // D: the check finds no difference even with the unmatched year column present.
            assertEquals("D", publish("C", "B", "bal_test_peryear").getString("status"));
        } finally {
            removeRule("rule_test_peryear");
            reset("T_TEST_PERYEAR");
        }
    }

    @Test
    void typeDFindsDeletedBillAndIRollsItBack() {
        // Deletes the bill rows directly, entries first, so the balance and snapshots still hold
        // bill2's M1 3.
        DB.execute(SCM, "DELETE FROM T_SAMPLE_BILLENTRY WHERE FID=?", new Object[]{bill2});
        DB.execute(SCM, "DELETE FROM T_SAMPLE_BILL WHERE FID=?", new Object[]{bill2});
        DynamicObject d = publish("D", "B", "bal_sample_inv");
        assertEquals("C", d.getString("status"));
        // Type D reports each bill that still has snapshots but no longer exists.
        assertEquals("[" + bill2 + "]", d.getString("resultdata_tag"));

        assertEquals("F", publish("I", "B", "bal_sample_inv").getString("status"));
        // Rolling back bill2 takes its 3 off M1: 13 - 3 = 10.
        assertEquals(qty("M1", 10, "M2", 5), balance("T_SAMPLE_INV"));
        assertEquals(0, count("T_SAMPLE_INV_SP WHERE FSTATUS='A' AND FBILLID=" + bill2));
    }

    @Test
    void typeJFindsRowsOfDisabledRule() {
        // Flips custStatus from 1 to 0 inside the stored rule JSON; bumping the cache version next
        // makes the engine read the changed rule.
        DB.execute(BAL, "UPDATE T_BAL_UPDATERULE SET FRULEDATA_TAG=REPLACE(FRULEDATA_TAG, '\"custStatus\": \"1\"', "
                + "'\"custStatus\": \"0\"') WHERE FID='rule_inv'");
        BalanceRuleCacheUtils.updateBalVersion("bal_balanceupdaterule");
        try {
            DynamicObject j = publish("J", "B", "bal_sample_inv");
            assertEquals("C", j.getString("status"));
            // The JSON numbers are turned into longs so that they compare with the bill ids.
            assertEquals(ids(bill1, bill2), ids(JSON.parseArray(j.getString("resultdata_tag")).stream()
                    .map(v -> ((Number) v).longValue()).toArray()));
            j = reload(j);
            // Type J locks on an E_ key built from the sparse sequence id, the range start and the
            // rule id.
            assertLockedOut(j.getLong("id"), "E_" + j.getString("sparseseq.id") + "_" + j.getLong("fromid") + "_rule_inv");
        } finally {
            // Reinstalling restores the enabled rule for later tests even if an assertion above
            // fails.
            installRule("rule_inv");
        }
    }

    @Test
    void typeEClearsRolledBackSnapshots() {
        // Unaudit leaves bill2's single snapshot row with status B instead of deleting it.
        assertTrue(operate("unaudit", bill2).isSuccess());
        assertEquals(1, count("T_SAMPLE_INV_SP WHERE FSTATUS='B'"));
        assertEquals("F", publish("E", "B", "bal_sample_inv").getString("status"));
        assertEquals(0, count("T_SAMPLE_INV_SP WHERE FSTATUS='B'"));
        // The two A rows left are bill1's two entries.
        assertEquals(2, count("T_SAMPLE_INV_SP WHERE FSTATUS='A'"));
    }

    @Test
    void publishRejectsInvalidTasksAndBuildsTheValidOne() throws Exception {
        long two = task("T5P", "C", "B", "bal_sample_inv");
        // Two ids in one publish are refused as a whole, so task two can still be published below.
        assertEquals("不允许批量操作。", op("publish", CR, two, task("T5Q", "C", "B", "bal_sample_inv")).getMessage());
        long old = task("T5P", "C", "B", "bal_sample_inv");
        // Moved back 8 days, the task is too old to publish.
        setDate("T_BAL_CHECKREPAIR", old, 8);
        assertEquals(List.of("7天前的任务，不能再次执行，可创建新任务。"), errors("publish", CR, old));
        // The auto prefix is refused in any letter case, here Auto1.
        assertEquals(List.of("任务编号不能以auto开头，无论大小写。"),
                errors("publish", CR, task("Auto1", "C", "B", "bal_sample_inv")));
        // Range C is refused for type A; with type B the same range fails on the missing bill
        // entity instead.
        assertEquals(List.of("操作范围只能选择“增量操作”、“全量操作”、“按余额条件操作”。"),
                errors("publish", CR, task("T5P", "A", "C", "bal_sample_inv")));
        assertEquals(List.of("“按单据条件操作”时单据实体不能为空。"),
                errors("publish", CR, task("T5P", "B", "C", "bal_sample_inv")));
        // An unknown type fails with a plain operation message rather than a validation error.
        assertEquals("tasktype: X not support", op("publish", CR, task("T5P", "X", "B", "bal_sample_inv")).getMessage());

        // A bare sub task dated 16 days back, which the publish below is expected to delete as
        // expired.
        DynamicObject expired = BusinessDataServiceHelper.newDynamicObject(TASK);
        expired.set("createdate", new Date(System.currentTimeMillis() - 16 * DAY));
        SaveServiceHelper.save(new DynamicObject[]{expired});
        // Run on a pool thread, where the clearing of expired tasks runs inline instead of in the background.
        OperationResult result = BalPoolUtil.submitByOtherExecutor(() -> op("publish", CR, two)).get();
        assertTrue(result.isSuccess(), String.valueOf(result));
        assertNull(BusinessDataServiceHelper.loadSingle(expired.getPkValue(), TASK));
        // opresult moves from A to B once the publish has built the sub task.
        assertEquals("B", BusinessDataServiceHelper.loadSingle(two, CR).getString("opresult"));
        List<DynamicObject> subs = subTasks(two);
        assertEquals(1, subs.size());
        // The data is unspoiled, so the single check finds nothing (D).
        assertEquals("D", subs.get(0).getString("status"));
        assertEquals("2", subs.get(0).getString("runstatus"));
        // Publishing the same parent again is refused because its sub task already exists.
        assertEquals(List.of("已存在任务，不能重复部分任务，点击查看任务查看。"), errors("publish", CR, two));
    }

    @Test
    void retryGoOnAndRepairCheckTheirRulesThenRunAgain() {
        DB.execute(SCM, "UPDATE T_SAMPLE_INV SET FQTY=99 WHERE FMATERIAL='M1'");
        long id = publish("C", "B", "bal_sample_inv").getLong("id");
        // Going on is refused while the sub task still holds differences from the check.
        assertEquals(List.of("存在差异数据，需先执行修复差异。"), errors("goon", TASK, id));

        // Repair fixes M1, clears the result and leaves the task in D.
        assertTrue(op("repair", TASK, id).isSuccess());
        DynamicObject sub = BusinessDataServiceHelper.loadSingle(id, TASK);
        assertEquals("D", sub.getString("status"));
        assertNull(sub.getString("resultdata_tag"));
        assertEquals(qty("M1", 13, "M2", 5), balance("T_SAMPLE_INV"));
        // A second repair is refused because the result is now empty.
        assertEquals(List.of("没有差异数据，不能执行修复差异。"), errors("repair", TASK, id));

        // goon resumes after lastsuccessid, where the checked range already ended; retry checks it again
        DB.execute(SCM, "UPDATE T_SAMPLE_INV SET FQTY=99 WHERE FMATERIAL='M1'");
        assertTrue(op("goon", TASK, id).isSuccess());
        assertEquals("D", BusinessDataServiceHelper.loadSingle(id, TASK).getString("status"));
        assertTrue(op("retry", TASK, id).isSuccess());
        // retry checks the whole range again and finds the 99, so the status returns to C.
        assertEquals("C", BusinessDataServiceHelper.loadSingle(id, TASK).getString("status"));

        // Moving the sub task back 8 days blocks retry, as the parent's age blocked publish.
        setDate("T_BAL_CHECKREPAIRTASK", id, 8);
        assertEquals(List.of("7天前的任务，不能再次执行，可创建新任务。"), errors("retry", TASK, id));
        long clear = publish("E", "B", "bal_sample_inv").getLong("id");
        // A type E task refuses goon; it accepts only retry.
        assertEquals(List.of("任务类型为“清除已回滚的快照”，请使用重新执行按钮。"), errors("goon", TASK, clear));
    }

    @Test
    void inProcessDeliveryRunsTheTaskOrMarksItRunStatus3() {
        long id = publish("C", "B", "bal_sample_inv").getLong("id");
        // Set for the rest of the test and cleared in the outer finally, so other tests run
        // without it.
        System.setProperty("bal.service.type", "local");
        try {
            DB.execute(SCM, "UPDATE T_SAMPLE_INV SET FQTY=99 WHERE FMATERIAL='M1'");
            assertTrue(op("retry", TASK, id).isSuccess());
            DynamicObject sub = BusinessDataServiceHelper.loadSingle(id, TASK);
            assertEquals(List.of("C", "2"), List.of(sub.getString("status"), sub.getString("runstatus")));

            // the task cannot be saved as run, so the service call fails (and its retry too)
            DB.execute(BAL, "UPDATE T_BAL_CHECKREPAIRTASK SET FRUNSTATUS='1'");
            // From here on, any write of runstatus 2 fails.
            DB.execute(BAL, "ALTER TABLE T_BAL_CHECKREPAIRTASK ADD CONSTRAINT T5_NOT_RUN CHECK (FRUNSTATUS <> '2')");
            try {
                assertTrue(op("retry", TASK, id).isSuccess());
                // The failed save leaves runstatus 3, and a fresh publish under the same
                // constraint ends the same way.
                assertEquals("3", BusinessDataServiceHelper.loadSingle(id, TASK).getString("runstatus"));
                assertEquals("3", publish("D", "B", "bal_sample_inv").getString("runstatus"));
            } finally {
                // Dropping the constraint in finally keeps the task table writable for later
                // tests.
                DB.execute(BAL, "ALTER TABLE T_BAL_CHECKREPAIRTASK DROP CONSTRAINT T5_NOT_RUN");
            }
        } finally {
            System.clearProperty("bal.service.type");
        }
    }

    @Test
    void forceStopEndsLaterRunsAndRefusesRetry() {
        DynamicObject sub = publish("C", "B", "bal_sample_inv");
        // publish returns only the sub task, so the parent id is read from its parenttask field.
        long parent = QueryServiceHelper.queryOne(TASK, "parenttask", new QFilter("id", "=", sub.getLong("id")).toArray())
                .getLong("parenttask");
        assertTrue(op("forcestop", CR, parent).isSuccess());
        // Force stop sets the parent's opresult to D.
        assertEquals("D", BusinessDataServiceHelper.loadSingle(parent, CR).getString("opresult"));

        // Sends the run message for the sub task directly rather than through retry, so it is the
        // run that finds the stopped parent.
        BalRepairManager.publishTasks(List.of(new TaskMsg("sample", sub.getLong("id"), null)));
        MQFactory.awaitIdle(60000);
        DynamicObject stopped = BusinessDataServiceHelper.loadSingle(sub.getLong("id"), TASK);
        assertEquals("E", stopped.getString("status"));
        assertEquals("父任务已手工终止，不能再执行操作。", stopped.getString("errormsg_tag"));
        assertEquals("2", stopped.getString("runstatus"));
        // retry refuses with the same message before any run starts.
        assertEquals(List.of("父任务已手工终止，不能再执行操作。"), errors("retry", TASK, sub.getLong("id")));
    }

    @Test
    void eachTypeLocksItsOwnKey() {
        // A and F share one key, so the check and the repair of key columns exclude each other.
        for (String type : new String[]{"A", "F", "B", "C", "D", "E"}) {
            DynamicObject sub = reload(publish(type, "B", "bal_sample_inv"));
            String seq = sub.getString("sparseseq.id") + "_" + sub.getLong("fromid");
            // Example: sparse sequence 7 and range start 0 give seq 7_0, so type C locks C_7_0;
            // type E uses an F_ key, while the E_ prefix belongs to type J.
            String key = "A".equals(type) || "F".equals(type) ? "A_" + seq
                    : "B".equals(type) ? "B_" + seq + "_rule_inv"
                    : "C".equals(type) ? "C_" + seq
                    : "D".equals(type) ? "D_" + seq + "_bal_sample_bill" : "F_" + seq;
            assertLockedOut(sub.getLong("id"), key);
        }
    }

    @Test
    void rangeAStartsAtTheLastRepairsCheckpoint() {
        // A repair with range A records its checkpoint under pointkey A_<sequence id>_0.
        DynamicObject f = reload(publish("F", "A", "bal_sample_inv"));
        assertEquals("A_" + f.getString("sparseseq.id") + "_0", f.getString("pointkey"));
        DB.execute(SCM, "UPDATE T_SAMPLE_INV SET FKEYCOL='spoiled' WHERE FMATERIAL='M2'");
        // Range A starts after the checkpoint left by F, so the spoiled key column is missed (D),
        // while the full range B finds it (C).
        assertEquals("D", publish("A", "A", "bal_sample_inv").getString("status"));
        assertEquals("C", publish("A", "B", "bal_sample_inv").getString("status"));

        // with a modify-time column the checkpoint is the start time of the last repair
        assertEquals("F", publish("H", "A", "bal_sample_inv").getString("status"));
        DB.execute(SCM, "UPDATE T_SAMPLE_INV SET FQTY=99 WHERE FMATERIAL='M1'");
        // The wrong quantity alone is missed, because the row's modify time is older than the
        // checkpoint.
        assertEquals("D", publish("C", "A", "bal_sample_inv").getString("status"));
        DB.execute(SCM, "UPDATE T_SAMPLE_INV SET FMODIFYTIME=? WHERE FMATERIAL='M1'", new Object[]{new Date()});
        // Stamping the row with the current time puts it after the checkpoint, so the same check
        // now finds it.
        assertEquals("C", publish("C", "A", "bal_sample_inv").getString("status"));
    }

    @Test
    void sparseBoundariesSplitIdsIntoHalfOpenRanges() {
        // Creates the sample table's sparse sequence if it is missing and closes it, so its record
        // can be queried.
        SparseSeq.getSparseSeq(new SparseSeqParam("bal_sample_inv", "t_sample_inv")).close();
        DynamicObject seq = QueryServiceHelper.queryOne("bal_sparse_seq", "id,storetb",
                new QFilter("actualtb", "=", "t_sample_inv").and("sparsecol", "=", "fid").toArray());
        // a boundary after every row: the second balance row starts the second range
        DB.execute(BAL, "UPDATE T_BAL_SPARSESEQ SET FSPARSESIZE=1 WHERE FID=?", new Object[]{seq.getLong("id")});
        // storetb holds the computed boundaries; emptying it makes them rebuild with size 1.
        DB.execute(BAL, "DELETE FROM " + seq.getString("storetb"));
        try {
            // Every balance row gets a wrong quantity, so each range holds one difference.
            DB.execute(SCM, "UPDATE T_SAMPLE_INV SET FQTY=FQTY+1");
            long parent = task("T5R", "C", "B", "bal_sample_inv");
            assertTrue(op("publish", CR, parent).isSuccess());
            List<String> keycols = new ArrayList<>();
            List<Long> ids = new ArrayList<>();
            // FID order matches the order of the ranges once they are sorted by fromid.
            try (DataSet ds = DB.queryDataSet("t5", SCM, "SELECT FID, FKEYCOL FROM T_SAMPLE_INV ORDER BY FID")) {
                for (Row row : ds) {
                    ids.add(row.getLong("FID"));
                    keycols.add("[\"" + row.getString("FKEYCOL") + "\"]");
                }
            }
            List<DynamicObject> subs = subTasks(parent);
            // The query returns the sub tasks in no set order, so they are sorted by range start
            // first.
            subs.sort(Comparator.comparingLong(sub -> sub.getLong("fromid")));
            assertEquals(2, subs.size());
            // Half-open: with FIDs 101 and 205 the first range is [0, 205), which holds 101, and
            // the second starts at 205.
            assertEquals(List.of(0L, ids.get(1)), List.of(subs.get(0).getLong("fromid"), subs.get(0).getLong("toid")));
            // Each range reports only its own row's key column.
            assertEquals(keycols, List.of(subs.get(0).getString("resultdata_tag"), subs.get(1).getString("resultdata_tag")));
        } finally {
            // Restores the size and clears the stored boundaries again, so later publishes rebuild
            // them and the sample table is back in one range.
            DB.execute(BAL, "UPDATE T_BAL_SPARSESEQ SET FSPARSESIZE=10000 WHERE FID=?", new Object[]{seq.getLong("id")});
            DB.execute(BAL, "DELETE FROM " + seq.getString("storetb"));
        }
    }
}
