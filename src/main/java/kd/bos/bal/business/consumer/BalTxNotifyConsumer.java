/*
 * Consumes bal.tx_notify messages. It parses the JSON into a NotifyMsg, runs BalTxNotifyTask on
 * the consumer thread, and acknowledges only after run returns normally. When acker is null,
 * nothing is acknowledged.
 */
package kd.bos.bal.business.consumer;

import com.alibaba.fastjson.JSON;

import kd.bos.bal.common.BalLogUtil;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

/**
 * 交易通知队列（bal.tx_notify）：解析 NotifyMsg，由 BalTxNotifyTask 发布待处理的事务或异步信息。
 */
public class BalTxNotifyConsumer implements MessageConsumer {

    /**
     * The task logs and keeps its own errors.
     */
    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        BalLogUtil.info("BalTxNotifyConsumer.onMessage: {}, resend = {}", message, resend);
        // JSON keys follow NotifyMsg's getters and setters; getDLockKey is excluded from the JSON.
        new BalTxNotifyTask(JSON.parseObject(String.valueOf(message), NotifyMsg.class)).run();
        if (acker != null) {
            acker.ack(messageId);
        }
    }
}
