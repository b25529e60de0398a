/*
 * Consumes bal.tx_update messages. The comma-separated txs string becomes a sorted set of
 * transaction numbers, which forms a TxMsg for the balance table and database route.
 * BalEngineUtil.handleTxMsg then runs under the per-balance limit from the balance config. The ack
 * comes only after a normal return, so an exception leaves the message unacknowledged.
 */
package kd.bos.bal.business.consumer;

import java.util.Set;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bal.business.core.BalConfig;
import kd.bos.bal.business.core.BalEngineUtil;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.db.DBRoute;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

/**
 * 事务更新队列（bal.tx_update）：消息 {db, bal, appid, txs:"id,id,..."}，按事务号把快照数据更新到余额。
 */
public class BalTxUpdateConsumer implements MessageConsumer {

    /**
     * One limiter is shared by all messages of this consumer; its semaphores are kept per balance
     * and permit count.
     */
    private static final MsgLimiter LIMITER = new MsgLimiter();

    /**
     * A failure is thrown, so the message is delivered again.
     */
    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        BalLogUtil.info("BalTxUpdateConsumer.onMessage: {}, resend = {}", message, resend);
        JSONObject param = JSON.parseObject(String.valueOf(message));
        String balName = param.getString("bal");
        // The TreeSet sorts and drops duplicates, so "5,3,5" gives [3, 5]; an empty or non-numeric
        // part throws NumberFormatException.
        Set<Long> txs = new TreeSet<>();
        for (String tx : param.getString("txs").split(",")) {
            txs.add(Long.valueOf(tx));
        }
        TxMsg msg = new TxMsg(BalanceTB.getBalanceTB(balName), DBRoute.of(param.getString("db")), txs);
        // The permit count is read again for each message; a count of 0 or less runs the task
        // without a limit.
        LIMITER.run(balName, BalConfig.loadBalConfig(balName).getTxMsgSemaphore(),
                () -> BalEngineUtil.handleTxMsg(msg));
        if (acker != null) {
            acker.ack(messageId);
        }
    }
}
