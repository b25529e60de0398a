// Stand-in for the platform: lets a consumer acknowledge a delivered message.
package kd.bos.mq;

public interface MessageAcker {

    void ack(String messageId);
}
