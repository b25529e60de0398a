// Stand-in for the platform: in-process MQ; queues registered in classpath resources mq/<region>.json, delivered asynchronously on one worker thread per queue.
package kd.bos.mq;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.mq.support.partition.PartitionStrategy;

public abstract class MQFactory {

    private static final MQFactory INSTANCE = new LocalMQFactory();

    public static MQFactory get() {
        return INSTANCE;
    }

    public abstract MessagePublisher createPartitionPublisher(String region, String queue, PartitionStrategy strategy);

    /**
     * Waits until every queue is drained and no consumer is running. Returns false on timeout.
     */
    public static boolean awaitIdle(long timeoutMillis) {
        return LocalMQFactory.waitIdle(timeoutMillis);
    }

    /** The in-process broker. */
    private static final class LocalMQFactory extends MQFactory {

        private static final Object IDLE_LOCK = new Object();
        private static int pending;

        /** region -> (queue -> consumer class name), read once per region. */
        private final Map<String, Map<String, String>> registries = new ConcurrentHashMap<>();
        /** region/queue -> its queue. */
        private final Map<String, LocalQueue> queues = new ConcurrentHashMap<>();

        @Override
        public MessagePublisher createPartitionPublisher(String region, String queue, PartitionStrategy strategy) {
            String consumerClass = registries.computeIfAbsent(region, LocalMQFactory::readRegistry).get(queue);
            if (consumerClass == null) {
                throw new IllegalStateException("No consumer registered for queue " + queue + " in mq/" + region + ".json");
            }
            LocalQueue target = queues.computeIfAbsent(region + "/" + queue, k -> new LocalQueue(k, consumerClass));
            return new MessagePublisher() {
                @Override
                public void publish(Object message, String partitionKey) {
                    target.submit(message, UUID.randomUUID().toString(), false, RequestContext.get());
                }

                @Override
                public void close() {
                    // nothing is held per publisher
                }
            };
        }

        private static Map<String, String> readRegistry(String region) {
            Map<String, String> map = new HashMap<>();
            String name = "mq/" + region + ".json";
            try {
                ClassLoader loader = MQFactory.class.getClassLoader();
                Enumeration<URL> urls = loader.getResources(name);
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        JSONObject json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                        for (String queue : json.keySet()) {
                            map.put(queue, json.getString(queue));
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + name, e);
            }
            return map;
        }

        static boolean waitIdle(long timeoutMillis) {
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

            void submit(Object message, String messageId, boolean resend, RequestContext ctx) {
                changePending(1);
                try {
                    worker.execute(() -> deliver(message, messageId, resend, ctx));
                } catch (RuntimeException e) {
                    changePending(-1);
                    throw e;
                }
            }

            private void deliver(Object message, String messageId, boolean resend, RequestContext ctx) {
                RequestContext before = RequestContext.get();
                RequestContext.set(ctx);
                try {
                    // An ack only confirms; a message that is neither acked nor failed counts as done as well.
                    consumer().onMessage(message, messageId, resend, id -> { });
                } catch (Throwable e) {
                    System.err.println("MQ consumer of " + name + " failed on message " + messageId
                            + (resend ? " (redelivery, dropped): " : " (redelivered once): ") + e);
                    e.printStackTrace();
                    if (!resend) {
                        submit(message, messageId, true, ctx);
                    }
                } finally {
                    RequestContext.set(before);
                    changePending(-1);
                }
            }

            private MessageConsumer consumer() throws ReflectiveOperationException {
                if (consumer == null) {
                    consumer = (MessageConsumer) Class.forName(consumerClass).getDeclaredConstructor().newInstance();
                }
                return consumer;
            }
        }
    }
}
