// Stand-in for the platform: a scheduler task record (task id and the schedule it belongs to).
package kd.bos.schedule.api;

public class TaskInfo {

    private String id;
    private String scheduleId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }
}
