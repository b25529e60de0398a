// Stand-in for the platform: scheduler task records, filled by the host side (the test or example acting as scheduler).
package kd.bos.servicehelper.schedule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.schedule.api.TaskInfo;

public class ScheduleServiceHelper {

    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

    /** The task saved under taskId, or null. */
    public static TaskInfo queryTask(String taskId) {
        return TASKS.get(taskId);
    }

    /** Host side: records a task under its id. */
    public static void saveTask(TaskInfo task) {
        TASKS.put(task.getId(), task);
    }
}
