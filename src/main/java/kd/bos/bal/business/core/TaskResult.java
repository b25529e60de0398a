package kd.bos.bal.business.core;

/**
 * 快照迁移任务的执行结果
 * <p>A failed result carries the trace id of the failing run as its message, so the errors can be
 * found in the saved log.
 */
class TaskResult {

    private final boolean success;

    private final String msg;

    TaskResult(boolean success, String msg) {
        this.success = success;
        this.msg = msg;
    }

    boolean isSucces() {
        return success;
    }

    String getMsg() {
        return msg;
    }
}
