/*
 * Serializable message naming the app, the check task and its run mode for one check-and-repair
 * sub-task; these are fixed at construction, and only the pubSuccess flag can change afterwards.
 */
package kd.bos.bal.common;

import java.io.Serializable;

/**
 * 核对修复子任务消息（队列 bal.check）
 */
public class TaskMsg implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String appId;

    private final Long taskId;

    /**
     * null first run, "A" retry, "B" go on, "C" repair the differences.
     */
    private final String mode;

    /**
     * False until setPubSuccess is called; it is the only mutable field and is shown by toString.
     */
    private boolean pubSuccess;

    public TaskMsg(String appId, Long taskId, String mode) {
        this.appId = appId;
        this.taskId = taskId;
        this.mode = mode;
    }

    public String getAppId() {
        return appId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public String getMode() {
        return mode;
    }

    public boolean isPubSuccess() {
        return pubSuccess;
    }

    public void setPubSuccess(boolean pubSuccess) {
        this.pubSuccess = pubSuccess;
    }

    @Override
    public String toString() {
        return "TaskMsg[appId=" + appId + ", taskId=" + taskId + ", mode=" + mode + ", pubSuccess=" + pubSuccess
                + "]";
    }
}
