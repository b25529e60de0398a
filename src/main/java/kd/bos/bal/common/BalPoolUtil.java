/*
 * Runs balance tasks on one shared fixed-size pool of daemon threads. The submitter's
 * RequestContext is carried into the worker, and the worker's previous context is restored
 * afterwards. A ThreadLocal flag marks pool threads so that work submitted from inside the pool
 * runs inline instead of being queued.
 */
package kd.bos.bal.common;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

/**
 * 余额线程池。任务带上提交方的请求上下文；池内任务再提交的任务在当前线程直接执行，嵌套提交并等待结果时不会死锁。
 */
public class BalPoolUtil {

    /**
     * At least four threads, and one per processor on larger machines, e.g. 8 processors give 8
     * threads.
     */
    private static final int OTHER_POOL_SIZE = Math.max(4, Runtime.getRuntime().availableProcessors());

    /**
     * Marks the threads of the pool, so nested submissions run inline.
     */
    private static final ThreadLocal<Boolean> IN_POOL = new ThreadLocal<>();

    private static final AtomicInteger THREAD_SEQ = new AtomicInteger();

    private static final ExecutorService OTHER_EXECUTOR = newOtherExecutor();

    private BalPoolUtil() {
    }

    /**
     * Runs the task in the other executor. Called from a pool thread, the task runs at once in
     * that thread and the returned future is already done.
     */
    public static <T> Future<T> submitByOtherExecutor(Callable<T> task) {
        if (Boolean.TRUE.equals(IN_POOL.get())) {
            // A FutureTask run in place keeps the Future contract: a thrown exception is held and
            // rethrown by get as an ExecutionException.
            FutureTask<T> future = new FutureTask<>(task);
            future.run();
            return future;
        }
        // Captured on the submitting thread, because the worker runs with its own context.
        RequestContext ctx = RequestContext.get();
        return OTHER_EXECUTOR.submit(() -> {
            RequestContext before = RequestContext.get();
            RequestContext.set(ctx);
            try {
                return task.call();
            } finally {
                // Restored in finally so a reused worker does not keep the submitter's context for
                // its next task.
                RequestContext.set(before);
            }
        });
    }

    /**
     * Same rule as submitByOtherExecutor, without a result.
     */
    public static void executeByOtherExecutor(Runnable task) {
        submitByOtherExecutor(Executors.callable(task));
    }

    private static ExecutorService newOtherExecutor() {
        // Core and maximum sizes are equal and the queue is unbounded, so extra tasks wait in the
        // queue and no threads are added beyond OTHER_POOL_SIZE.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(OTHER_POOL_SIZE, OTHER_POOL_SIZE, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), r -> {
                    Thread thread = new Thread(() -> {
                        // Set inside the thread's own run, so the flag holds for every task this
                        // thread executes.
                        IN_POOL.set(Boolean.TRUE);
                        r.run();
                    }, "bal-other-" + THREAD_SEQ.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                });
        // Lets even core threads end after 60 idle seconds; replacements are created, and flagged,
        // on demand.
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }
}
