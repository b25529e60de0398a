package kd.bos.bal.business.consumer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

/**
 * 消息并发限制：每个余额表一个信号量，许可数取自余额配置；许可数不大于 0 时不限制。
 */
final class MsgLimiter {

    private final Map<String, Semaphore> semaphores = new ConcurrentHashMap<>();

    /**
     * Blocks until a permit of the balance is free. Returns the semaphore to release, or null
     * when there is no limit. A changed permit count gets a semaphore of its own.
     */
    Semaphore acquire(String bal, int permits) throws InterruptedException {
        if (permits <= 0) {
            return null;
        }
        Semaphore semaphore = semaphores.computeIfAbsent(bal + "#" + permits, key -> new Semaphore(permits));
        semaphore.acquire();
        return semaphore;
    }
}
