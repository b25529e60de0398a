// Stand-in for the platform: publishes messages to one queue.
package kd.bos.mq;

public interface MessagePublisher {

    void publish(Object message, String partitionKey);

    /** Nothing is held per publisher in process. */
    default void close() {
    }
}
