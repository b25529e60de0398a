package kd.bos.bal.business.consumer;

import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.business.core.BalConfig;
import kd.bos.bal.business.core.BalManager;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.biz.balance.model.BalReUpdateParam;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

/**
 * 重算队列（bal.recal）：消息 {db, appid, op, ids:[FID,...], ruleId}，按异步信息表（_as）中的单据重算余额，
 * 成功后删除这些异步信息；临时异步信息表（_aq）中仍有数据时再发通知消息。
 */
public class BalReCalConsumer implements MessageConsumer {

    private static final MsgLimiter LIMITER = new MsgLimiter();

    /**
     * A failure is thrown, so the message is delivered again.
     */
    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        BalLogUtil.info("BalReCalConsumer.onMessage: {}, resend = {}", message, resend);
        JSONObject param = JSON.parseObject(String.valueOf(message));
        String ruleId = param.getString("ruleId");
        UpdateRule rule = UpdateRuleCache.getUpdateRuleFromCache(ruleId);
        if (rule == null) {
            throw new KDBizException(ResManager.loadKDString("余额更新规则{0}不存在。",
                    "BalReCalConsumer_0", "bos-biz-balance", ruleId));
        }
        ReUpdateMsg msg = new ReUpdateMsg(DBRoute.of(param.getString("db")), rule, param.getString("op"));
        List<Long> ids = param.getJSONArray("ids").toJavaList(Long.class);
        LIMITER.run(rule.getBalanceNo(), BalConfig.loadBalConfig(rule.getBalanceNo()).getReUpdateMsgSemaphore(),
                () -> handle(msg, ids, param.getString("appid")));
        if (acker != null) {
            acker.ack(messageId);
        }
    }

    private void handle(ReUpdateMsg msg, List<Long> ids, String appId) {
        loadAsyncInfo(msg, ids);
        // Rows already gone were handled by another request.
        if (msg.getIds().isEmpty()) {
            BalLogUtil.info("BalReCalConsumer: no async info left, {}", msg);
            return;
        }
        reUpdate(msg);
        if (msg.isMsgSuccess()) {
            notifyWaitingRows(msg, appId);
        }
    }

    /**
     * The notify task skips _aq rows whose bill and rule are still in _as; once this request has cleared
     * its rows, those still waiting are handed on by the balance's notify message.
     */
    private void notifyWaitingRows(ReUpdateMsg msg, String appId) {
        String sql = "SELECT TOP 1 FID FROM " + msg.rule.getBalanceTB().getOrCreateTempAsyncInfoTb(msg.occDb);
        try (DataSet datas = DB.queryDataSet("BalReCalConsumer.notifyWaitingRows", msg.occDb, sql)) {
            if (datas.isEmpty()) {
                return;
            }
        }
        BalManager.notifyMQConsumer(new NotifyMsg(msg.occDb.getRouteKey(), appId, msg.rule.getBalanceNo(), false));
    }

    /**
     * Reads the bills of the async info rows that still exist.
     */
    private void loadAsyncInfo(ReUpdateMsg msg, List<Long> ids) {
        String sql = "SELECT FID,FBILLID FROM " + msg.rule.getBalanceTB().getOrCreateAsyncInfoTb(msg.occDb)
                + " WHERE FID IN (" + String.join(",", Collections.nCopies(ids.size(), "?")) + ")";
        try (DataSet datas = DB.queryDataSet("BalReCalConsumer.loadAsyncInfo", msg.occDb, sql, ids.toArray())) {
            int idIdx = datas.getRowMeta().getFieldIndex("FID");
            int billIdIdx = datas.getRowMeta().getFieldIndex("FBILLID");
            for (Row row : datas) {
                msg.getIds().add(row.getLong(idIdx));
                msg.getBillIds().add(row.getLong(billIdIdx));
            }
        }
    }

    /**
     * Re-updates and checks the rows in one new transaction, which rolls back when another request
     * removed some of them meanwhile; the rows are deleted only after a successful check.
     */
    private void reUpdate(ReUpdateMsg msg) {
        try (TXHandle tx = TX.requiresNew("BalReCalConsumer.reUpdate")) {
            try {
                BalReUpdateParam updateParam = new BalReUpdateParam(msg.getBillIds(), null, false);
                updateParam.addReUpdateRules(msg.rule);
                updateParam.setOp(msg.op);
                BalManager.doReUpdate(updateParam);
                BalManager.checkMsgExists(msg, tx);
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
        BalManager.clearUpdateInfo(msg);
    }
}
