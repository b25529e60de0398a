package kd.bos.bal.business.consumer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 消息并发限制：每个余额表一个信号量，许可数取自余额配置；许可数不大于 0 时不限制。
 */
final class MsgLimiter {

    private final Map<String, Semaphore> semaphores = new ConcurrentHashMap<>();

    /**
     * Runs the task once a permit of the balance is free. A changed permit count gets a semaphore
     * of its own.
     */
    void run(String bal, int permits, Runnable task) {
        if (permits <= 0) {
            task.run();
            return;
        }
        Semaphore semaphore = semaphores.computeIfAbsent(bal + "#" + permits, key -> new Semaphore(permits));
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new KDBizException(ResManager.loadKDString("等待消息处理许可时被中断：{0}。",
                    "MsgLimiter_0", "bos-biz-balance", bal));
        }
        try {
            task.run();
        } finally {
            semaphore.release();
        }
    }
}
