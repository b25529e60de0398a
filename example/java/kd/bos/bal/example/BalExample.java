/*
 * Runs one balance scenario from start to finish. It installs the rule_inv rule, saves two sample
 * bills and audits both in one operation, then prints the rows of T_SAMPLE_INV. Next it saves a
 * bal_check_repair task for bal_sample_inv, publishes it, and prints each sub task with its status
 * and recorded differences. Each operation is followed by MQFactory.awaitIdle, so the queue
 * consumers finish before anything is read.
 */
package kd.bos.bal.example;

import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.OperationResult;
import kd.bos.mq.MQFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 示例：在平台替身上做宿主的那部分工作——审核两张单据更新余额，再发布一个余额检查任务。
 */
public class BalExample {

    public static void main(String[] args) {
        // Runs first so the rule record and the balance's snapshot table exist before any bill is
        // audited.
        SampleData.installRule("rule_inv");

        // The trailing arguments are read in pairs, so bill1 gets two entries (M1 qty 10, M2 qty
        // 5) and bill2 gets one (M1 qty 3).
        long bill1 = SampleData.saveBill("B001", new Date(), "M1", 10, "M2", 5);
        long bill2 = SampleData.saveBill("B002", new Date(), "M1", 3);
        OperationResult audit = (OperationResult) OperationServiceHelper.executeOperate("audit", "bal_sample_bill",
                new Object[]{bill1, bill2}, null);
        // Waits, with 60000 as the limit, until the queues are idle, so queued balance work
        // started by the audit is done before the table is read.
        MQFactory.awaitIdle(60000);
        System.out.println("audit: " + (audit.isSuccess() ? "success" : audit.getMessage()));
        System.out.println("balance bal_sample_inv:");
        try (DataSet rows = DB.queryDataSet("example", DBRoute.of("scm"),
                "SELECT FMATERIAL, FQTY, FKEYCOL FROM T_SAMPLE_INV ORDER BY FMATERIAL")) {
            for (Row row : rows) {
                // stripTrailingZeros followed by toPlainString prints 10.00 as 10 rather than
                // 1E+1.
                System.out.println("  " + row.getString("FMATERIAL") + " qty=" + row.getBigDecimal("FQTY").stripTrailingZeros().toPlainString()
                        + " keycol=" + row.getString("FKEYCOL"));
            }
        }

        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("bal_check_repair");
        task.set("taskno", "EX001");
        task.set("tasktype", "C");
        // In AbstractBalRepair's coding, range B is the full range and A is the incremental one.
        task.set("oprange", "B");
        task.set("bal", "bal_sample_inv");
        task.set("opresult", "A");
        task.set("createdate", new Date());
        // Saved before publishing, so the task has the primary key that the publish call and the
        // sub-task filter use.
        SaveServiceHelper.save(new DynamicObject[]{task});
        OperationResult publish = (OperationResult) OperationServiceHelper.executeOperate("publish", "bal_check_repair",
                new Object[]{task.getPkValue()}, null);
        MQFactory.awaitIdle(60000);
        System.out.println("publish check task C: " + (publish.isSuccess() ? "success" : publish.getMessage()));
        // Sub tasks are linked through parenttask; resultdata_tag holds the differences as a JSON
        // array, or stays empty when none were found.
        DynamicObjectCollection subTasks = QueryServiceHelper.query("bal_check_repair_task", "id,status,runstatus,resultdata_tag",
                new QFilter("parenttask", "=", task.getPkValue()).toArray());
        for (DynamicObject sub : subTasks) {
            System.out.println("  sub task " + sub.getLong("id") + " status=" + sub.getString("status") + " runstatus="
                    + sub.getString("runstatus") + " differences=" + sub.getString("resultdata_tag"));
        }
        System.exit(0);
    }
}
