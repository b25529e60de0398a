package kd.bos.bal.business.consumer;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bal.business.core.BalConfig;
import kd.bos.bal.business.core.BalEngineUtil;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

import org.apache.commons.lang3.StringUtils;

/**
 * 事务更新队列（bal.tx_update）：消息 {db, bal, appid, txs:"id,id,..."}，按事务号把快照数据更新到余额。
 */
public class BalTxUpdateConsumer implements MessageConsumer {

    private static final MsgLimiter LIMITER = new MsgLimiter();

    /**
     * A failure is thrown, so the message is delivered again.
     */
    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        BalLogUtil.info("BalTxUpdateConsumer.onMessage: {}, resend = {}", message, resend);
        JSONObject param = JSON.parseObject(String.valueOf(message));
        String balName = param.getString("bal");
        String db = param.getString("db");
        if (StringUtils.isAnyBlank(balName, db)) {
            throw new KDBizException(ResManager.loadKDString("事务消息缺少余额表或数据库：{0}。",
                    "BalTxUpdateConsumer_0", "bos-biz-balance", message));
        }
        Set<Long> txs = parseTxs(param.getString("txs"));
        if (!txs.isEmpty()) {
            handle(balName, db, txs);
        }
        if (acker != null) {
            acker.ack(messageId);
        }
    }

    private void handle(String balName, String db, Set<Long> txs) {
        BalanceTB bal = BalanceTB.getBalanceTB(balName);
        int permits = BalConfig.loadBalConfig(balName).getTxMsgSemaphore();
        Semaphore semaphore;
        try {
            semaphore = LIMITER.acquire(balName, permits);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new KDBizException(ResManager.loadKDString("等待事务消息处理许可时被中断：{0}。",
                    "BalTxUpdateConsumer_1", "bos-biz-balance", balName));
        }
        try {
            BalEngineUtil.handleTxMsg(new TxMsg(bal, DBRoute.of(db), txs));
        } finally {
            if (semaphore != null) {
                semaphore.release();
            }
        }
    }

    private Set<Long> parseTxs(String txs) {
        Set<Long> result = new TreeSet<>();
        if (StringUtils.isNotBlank(txs)) {
            for (String tx : txs.split(",")) {
                if (StringUtils.isNotBlank(tx)) {
                    result.add(Long.valueOf(tx.trim()));
                }
            }
        }
        return result;
    }
}
