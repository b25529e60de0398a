package kd.bos.bal.business.core;

import java.io.Serializable;

/**
 * 更新前等待方式：等待同一批单据正在进行的余额更新处理完毕
 * <p>BalManager polls T_BAL_UPDATING every {@code interval} ms until no bill of the update is
 * pending any more or {@code timeOut} ms have passed. A timeout of 0 or less means no wait.
 */
public class WaitType implements Serializable {

    private static final long serialVersionUID = 3046927418523705541L;

    /**
     * 最长等待时间(毫秒)
     */
    public final long timeOut;

    /**
     * 轮询间隔(毫秒)
     */
    public final long interval;

    public WaitType(long timeOut, long interval) {
        this.timeOut = timeOut;
        this.interval = interval;
    }

    @Override
    public String toString() {
        return "WaitType [timeOut=" + timeOut + "ms, interval=" + interval + "ms]";
    }
}
