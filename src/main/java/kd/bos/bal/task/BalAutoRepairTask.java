/*
 * One Callable per auto-repair configuration row. For its bal, it creates and starts a repair task
 * for each requested check item and waits until its subtasks settle. Check item "B" maps to task
 * type "H", "A" to "G" and "C" to "I", and they run one after another in that order. For each
 * type, newTask saves a bal_check_repair record in its own transaction, buildTask reloads it and
 * passes it to BalRepairManager, and checkOver polls isTaskOver. That check re-dispatches stalled
 * subtasks through the "retry" or "goon" operations. call returns null when every type finished,
 * otherwise the comma-joined messages.
 */
package kd.bos.bal.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.business.core.BalRepairManager;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.util.TraceIdUtil;

/**
 * 账套自动修复对账
 */
class BalAutoRepairTask implements Callable<String> {

    final private String balName;
    /**
     * Keyed by subtask id. It lives for the whole call, so counts carry across polls and check
     * items.
     */
    final private Map<Long, Integer> retryCount;
    final private Set<String> checkItems;

    public BalAutoRepairTask(DynamicObject data) {
        this.balName = data.getString("bal");
        this.retryCount = new HashMap<>();
        // Items match exactly, with no trimming, so "A, B" yields "A" and " B", and " B" never
        // matches "B".
        String[] split = data.getString("checkitem").split(",");
        this.checkItems = new HashSet<>(4);
        for (int i = 0; i < split.length; i++) {
            checkItems.add(split[i]);
        }
    }

    @Override
    public String call() {
        try {
            List<String> msgs = new ArrayList<>(4);
            // Each buildTask blocks until its task settles or its two-hour deadline passes, so a
            // row with all three items can run for about six hours.
            if (checkItems.contains("B")) {
                String msg = buildTask("H");
                if (msg != null) {
                    msgs.add(msg);
                }
            }
            if (checkItems.contains("A")) {
                String msg = buildTask("G");
                if (msg != null) {
                    msgs.add(msg);
                }
            }
            if (checkItems.contains("C")) {
                String msg = buildTask("I");
                if (msg != null) {
                    msgs.add(msg);
                }
            }
            return msgs.isEmpty() ? null : String.join(",", msgs);
        } catch (Throwable e) {
            // Any exception skips the remaining items. The returned message carries the trace id
            // so the failure can be found in the logs.
            BalLogUtil.error("BalAutoRepairTask.call", e);
            return String.format("tractId=%s,msg=%s", TraceIdUtil.getCurrentTraceIdString(),
                BalLogUtil.parseMsg(e, 1000));
        }
    }

    private String buildTask(String taskType) {
        DynamicObject task = newTask(taskType);
        // Reloads the saved record by its key and entity name, so the manager works on the
        // persisted row rather than the in-memory object.
        task =
            BusinessDataServiceHelper.loadSingle(task.getPkValue(), task.getDynamicObjectType().getName());
        BalRepairManager.buildCheckRepairTask(task);
        return checkOver(task);
    }

    private String checkOver(DynamicObject task) {
        final int IN_2H = 7200000;
        final int SLEEP_5MIN = 300000;
        // The deadline is fixed once, two hours after polling starts, not per iteration.
        long limit = System.currentTimeMillis() + IN_2H;
        try {
            for (;;) {
                // Sleeps before the first check, so even a quick task takes at least 5 minutes.
                // The status is tested before the deadline, so a task that finishes in the last
                // interval is still reported as done.
                Thread.sleep(SLEEP_5MIN);
                if (isTaskOver(task))
                    return null;
                if (System.currentTimeMillis() > limit)
                    return "Task TimeOut 2H";
            }
        } catch (InterruptedException e) {
            return "Task Interrupted";
        }
    }

    // 检查子任务是否已跑完, Y 已跑完(含错误,超时3次), N 还有任务正在跑
    private boolean isTaskOver(DynamicObject task) {
        // Lists only subtasks of this parent that are not yet in status F.
        QFilter fs = new QFilter("parenttask", "=", task.getLong("id"));
        fs.and("status", "!=", "F"); // 不是已完成
        int batch = 100;
        // Stays false only if no unfinished subtask was found, which is what makes the method
        // return true.
        boolean hasData = false;
        try (DataSet data = QueryServiceHelper.queryDataSet("isTaskOver", "bal_check_repair_task",
            "id,status,runstatus", fs.toArray(), null);) {
            List<Object> goonTaskIds = new ArrayList<>(batch);
            List<Object> reTryTaskIds = new ArrayList<>(batch);
            for (Row row : data) {
                Long id = row.getLong("id");
                hasData = true;
                String status = row.getString("status");
                String runStatus = row.getString("runstatus");
                // 待重试的
                if ("A".equals(status) || ("B".equals(status) && !"1".equals(runStatus))) {
                    reTryTaskIds.add(id);
                    if (reTryTaskIds.size() >= batch) {
                        batchHandle(reTryTaskIds, "retry");
                        reTryTaskIds.clear();
                    }
                    continue;
                }
                // 超时 or 出错的
                if ("E".equals(status) && !"1".equals(runStatus)) {
                    if (needReTry(id)) {
                        goonTaskIds.add(id);
                        if (goonTaskIds.size() >= batch) {
                            batchHandle(goonTaskIds, "goon");
                            goonTaskIds.clear();
                        }
                    }
                }
            }
            // Flushes the partial batches left over after the loop.
            if (goonTaskIds.size() > 0) {
                batchHandle(goonTaskIds, "goon");
            }
            if (reTryTaskIds.size() > 0) {
                batchHandle(reTryTaskIds, "retry");
            }
        }
        return !hasData;
    }

    private boolean needReTry(Long id) {
        Integer val = this.retryCount.get(id);
        // First sighting gives 1 and second gives 2, both allowed; the third gives 3 and is
        // refused, so each subtask gets at most two "goon" calls per call().
        int count = val == null ? 1 : val + 1;
        this.retryCount.put(id, count);
        return count <= 2;
    }

    private void batchHandle(List<Object> subTaskIds, String opName) {
        OperationServiceHelper.executeOperate(opName, "bal_check_repair_task", subTaskIds.toArray(), null);
    }
    
    private DynamicObject newTask(String tasktype) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("bal_check_repair");
        // The record id and the task number come from two separate global ids; the number is the
        // second id in base 36 with an "Auto_" prefix.
        task.set("id", DB.genGlobalLongId());
        task.set("taskno", "Auto_" + ID.longTo36Radix(DB.genGlobalLongId()));
        task.set("tasktype", tasktype);
        task.set("oprange", "A");
        task.set("reason", "BalAutoRepairTask");
        task.set("bal", this.balName);
        task.set("opresult", "A");
        task.set("creater", 1);
        task.set("createdate", new Date());
        // The new transaction commits the record independently of any surrounding one, before
        // buildTask reloads it. A failed save is marked for rollback and rethrown.
        try (TXHandle tx = TX.requiresNew()){
            try {
                SaveServiceHelper.save(new DynamicObject[] {task});
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
        return task;
    }
}
