/*
 * Runs the BalAutoRepair schedule task the way the scheduler would, and checks both its failure
 * report and a full repair. The inventory rule is installed once for the class. Before each test
 * the sample inventory and whichever of the three repair tables exist in the bal route are
 * emptied. The execute helper saves a bal_auto_repair row, a scheduler task bound to its schedule,
 * and then calls the task with that task id.
 */
package kd.bos.bal.test;

import static kd.bos.bal.test.BalTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import kd.bos.bal.example.SampleData;
import kd.bos.bal.task.BalAutoRepair;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * The schedule task BalAutoRepair builds and runs H, G and I tasks for its bal_auto_repair rows.
 */
class BalAutoRepairTest {

    static final DBRoute BAL = DBRoute.of("bal");

    @BeforeAll
    static void rules() {
        installRule("rule_inv");
    }

    @BeforeEach
    void clean() {
        reset("T_SAMPLE_INV");
        // Only tables that exist are emptied, so a first run without them does not fail.
        for (String tb : new String[]{"T_BAL_AUTOREPAIR", "T_BAL_CHECKREPAIRTASK", "T_BAL_CHECKREPAIR"}) {
            if (DB.exitsTable(BAL, tb)) {
                DB.execute(BAL, "DELETE FROM " + tb);
            }
        }
    }

    /** Records a bal_auto_repair row and a scheduler task of its schedule, then runs BalAutoRepair as the scheduler does. */
    static void execute(String bal, String checkItems, String scheduleId) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bal_auto_repair");
        row.set("bal", bal);
        row.set("checkitem", checkItems);
        row.set("status", "1");
        row.set("schedule", scheduleId);
        SaveServiceHelper.save(new DynamicObject[]{row});
        TaskInfo info = new TaskInfo();
        // The task id is built from the schedule id, and the same id is handed to BalAutoRepair
        // below, so the task reaches this schedule's row.
        info.setId("task-" + scheduleId);
        info.setScheduleId(scheduleId);
        ScheduleServiceHelper.saveTask(info);
        BalAutoRepair task = new BalAutoRepair();
        task.setTaskId(info.getId());
        task.execute(RequestContext.get(), new HashMap<>());
    }

    @Test
    void failedTaskMakesExecuteThrowWithItsMessage() {
        // An unknown balance makes the run fail. The cause's message must start with the error
        // prefix and is also used as the assertion's failure text.
        KDException e = assertThrows(KDException.class, () -> execute("bal_no_such", "B", "t5-fail"));
        assertTrue(e.getCause().getMessage().startsWith("BalAutoRepair error:tractId="), e.getCause().getMessage());
    }

    /**
     * SLOW: the code checks its tasks every five minutes, one check item after the other, so this test takes about
     * fifteen minutes.
     */
    @Test
    @Tag("slow")
    @Timeout(value = 40, unit = TimeUnit.MINUTES)
    void repairsEveryCheckedItemToTheEnd() {
        long bill1 = SampleData.saveBill("T5-A1", new Date(), "M1", 10, "M2", 5);
        long bill2 = SampleData.saveBill("T5-A2", new Date(), "M1", 3);
        assertTrue(operate("audit", bill1, bill2).isSuccess());
        // Damages the data three ways: the M1 balance is set to 99, bill1's M2 entry becomes 7,
        // and bill2 is deleted. A correct repair therefore gives M1 = 10 (bill2's 3 gone) and M2 =
        // 7.
        DB.execute(SCM, "UPDATE T_SAMPLE_INV SET FQTY=99 WHERE FMATERIAL='M1'");
        DB.execute(SCM, "UPDATE T_SAMPLE_BILLENTRY SET FQTY=7 WHERE FMATERIAL='M2'");
        DB.execute(SCM, "DELETE FROM T_SAMPLE_BILLENTRY WHERE FID=?", new Object[]{bill2});
        DB.execute(SCM, "DELETE FROM T_SAMPLE_BILL WHERE FID=?", new Object[]{bill2});

        execute("bal_sample_inv", "A,B,C", "t5-auto");

        assertEquals(qty("M1", 10, "M2", 7), balance("T_SAMPLE_INV"));
        List<DynamicObject> parents = QueryServiceHelper.query("bal_check_repair", "id,tasktype",
                new QFilter("bal", "=", "bal_sample_inv").and("taskno", "like", "Auto_%").toArray());
        assertEquals(ids("G", "H", "I"), ids(parents.stream().map(p -> p.getString("tasktype")).toArray()));
        for (DynamicObject parent : parents) {
            // Each parent must have no child task whose status is anything but F.
            assertFalse(QueryServiceHelper.exists("bal_check_repair_task", new QFilter("parenttask", "=", parent.getLong("id"))
                    .and("status", "!=", "F").toArray()), parent.getString("tasktype"));
        }
    }
}
