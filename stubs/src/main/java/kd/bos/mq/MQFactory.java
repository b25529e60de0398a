// Stand-in for the platform: in-process MQ; queues registered in the classpath resource mq/<region>.json, delivered asynchronously on one worker thread per queue.
package kd.bos.mq;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mq.support.partition.PartitionStrategy;

public class MQFactory {

    private static final MQFactory INSTANCE = new MQFactory();
    private static final Object IDLE_LOCK = new Object();
    private static int pending;

    /** region -> its registry (queue -> consumer class name), read once per region. */
    private final Map<String, JSONObject> registries = new ConcurrentHashMap<>();
    /** region/queue -> its queue. */
    private final Map<String, LocalQueue> queues = new ConcurrentHashMap<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createPartitionPublisher(String region, String queue, PartitionStrategy strategy) {
        String consumerClass = registries.computeIfAbsent(region, MQFactory::readRegistry).getString(queue);
        LocalQueue target = queues.computeIfAbsent(region + "/" + queue, k -> new LocalQueue(k, consumerClass));
        // The strategy and partitionKey arguments are ignored here, so every message of a queue
        // goes to that queue's one worker in publish order, whereas the platform's partition
        // publisher uses them to spread messages.
        return (message, partitionKey) -> target.submit(message, UUID.randomUUID().toString(), false);
    }

    private static JSONObject readRegistry(String region) {
        try (InputStream in = MQFactory.class.getClassLoader().getResourceAsStream("mq/" + region + ".json")) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Waits until every queue is drained and no consumer is running. Returns false on timeout. */
    public static boolean awaitIdle(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (IDLE_LOCK) {
            while (pending > 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    IDLE_LOCK.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    private static void changePending(int delta) {
        synchronized (IDLE_LOCK) {
            pending += delta;
            if (pending == 0) {
                IDLE_LOCK.notifyAll();
            }
        }
    }

    /** One queue: one consumer instance, one worker thread, messages in publish order. */
    private static final class LocalQueue {
        private final String name;
        private final String consumerClass;
        private final ExecutorService worker;
        private MessageConsumer consumer;

        LocalQueue(String name, String consumerClass) {
            this.name = name;
            this.consumerClass = consumerClass;
            this.worker = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "mq-" + name);
                t.setDaemon(true);
                return t;
            });
        }

        void submit(Object message, String messageId, boolean resend) {
            changePending(1);
            worker.execute(() -> deliver(message, messageId, resend));
        }

        /** A message that is neither acked nor failed counts as done; one that throws is redelivered once. */
        private void deliver(Object message, String messageId, boolean resend) {
            try {
                if (consumer == null) {
                    consumer = (MessageConsumer) Class.forName(consumerClass).getDeclaredConstructor().newInstance();
                }
                consumer.onMessage(message, messageId, resend, id -> { });
            } catch (Throwable e) {
                System.err.println("MQ consumer of " + name + " failed on message " + messageId
                        + (resend ? " (redelivery, dropped): " : " (redelivered once): ") + e);
                e.printStackTrace();
                if (!resend) {
                    submit(message, messageId, true);
                }
            } finally {
                changePending(-1);
            }
        }
    }
}
