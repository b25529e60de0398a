package kd.bos.bal.business.consumer;

import com.alibaba.fastjson.JSON;

import kd.bos.bal.common.BalLogUtil;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

/**
 * 交易通知队列（bal.tx_notify）：解析 NotifyMsg，由 BalTxNotifyTask 发布待处理的事务或异步信息。
 */
public class BalTxNotifyConsumer implements MessageConsumer {

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        NotifyMsg msg = parse(message);
        if (msg == null) {
            BalLogUtil.saveWarn("BalTxNotifyConsumer", String.valueOf(message), "onMessage", "invalid NotifyMsg");
        } else {
            BalLogUtil.info("BalTxNotifyConsumer.onMessage: {}, resend = {}", msg, resend);
            // The task logs and keeps its own errors.
            new BalTxNotifyTask(msg).run();
        }
        if (acker != null) {
            acker.ack(messageId);
        }
    }

    private NotifyMsg parse(Object message) {
        if (message instanceof NotifyMsg) {
            return (NotifyMsg) message;
        }
        if (message instanceof String) {
            try {
                NotifyMsg msg = JSON.parseObject((String) message, NotifyMsg.class);
                if (msg != null && msg.getDbKey() != null && msg.getBal() != null) {
                    return msg;
                }
            } catch (RuntimeException e) {
                BalLogUtil.error("BalTxNotifyConsumer.parse error: " + message, e);
            }
        }
        return null;
    }
}
