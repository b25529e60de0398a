/*
 * Scheduled job that runs auto-repair for every active configuration row bound to the current
 * schedule, plus a separate cleanup helper. execute resolves the schedule ID of the running task
 * and reads the bal_auto_repair rows with status "1" for it. It submits one BalAutoRepairTask per
 * row to a separate pool, then waits on the futures and fails the job with the joined messages if
 * any task returned one. clearInvalidTasks runs on its own and asynchronously deletes
 * bal_check_repair_task records older than 15 days.
 */
package kd.bos.bal.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.BalPoolUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class BalAutoRepair extends AbstractTask {

    private String getScheduleId() {
        TaskInfo task = ScheduleServiceHelper.queryTask(taskId);
        return task.getScheduleId();
    }

    @Override
    public void execute(RequestContext ctx, Map<String, Object> param) throws KDException {
        String scheduleId = getScheduleId();
        // Without a schedule ID the filter below could not select this schedule's rows, so the job
        // stops here.
        if (scheduleId == null)
            throw new KDException(new ErrorCode("BalAutoRepair error", "scheduleId is null"));
        try {
            QFilter fs = new QFilter("status", "=", "1").and("schedule", "=", scheduleId);
            DynamicObjectCollection datas =
                QueryServiceHelper.query("bal_auto_repair", "bal,checkitem", fs.toArray());
            List<Future<String>> results = new ArrayList<>(datas.size());
            for (DynamicObject data : datas) {
                results.add(BalPoolUtil.submitByOtherExecutor(new BalAutoRepairTask(data)));
            }
            List<String> msgs = new ArrayList<>(results.size());
            for (Future<String> result : results) {
                // Blocks in submission order, so execute returns only after every submitted task
                // has finished.
                String msg = result.get();
                if (msg != null) {
                    msgs.add(msg);
                }
            }
            if (msgs.size() > 0) {
                throw new KDBizException("BalAutoRepair error:" + String.join(",", msgs));
            }
        } catch (Throwable e) {
            // Catching Throwable also wraps the KDBizException thrown just above, so callers
            // always get a KDException, with the original as its cause.
            throw new KDException(new ErrorCode("BalAutoRepair error", "execute error"), null, e);
        }
    }

    public static void clearInvalidTasks() {
        BalPoolUtil.executeByOtherExecutor(() -> {
            try {
                // 15天前
                long limit = System.currentTimeMillis() - 1296000000L;
                QFilter fs = new QFilter("createdate", "<", new Date(limit));
                DeleteServiceHelper.delete("bal_check_repair_task", fs.toArray());
            } catch (Throwable e) {
                // The deletion runs on a pool thread with no caller to report to, so failures are
                // only logged.
                BalLogUtil.saveError(BalAutoRepair.class.getSimpleName(), null, "clearInvalidTasks", e);
            }
        });
    }
}
