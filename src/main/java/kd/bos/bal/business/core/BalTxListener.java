/*
 * Reacts to the end of a business transaction that carried balance updates, using the UpdateCtx it
 * was built with. On commit it first marks the asynchronous snapshot rows readable and then hands
 * the context to BalManager.publishTx. Each step has its own try block, so a failed marking still
 * lets publishing run. On rollback it delegates to BalManager.doRollBackData. Every failure is
 * saved with the context's transaction ids and then swallowed.
 */
package kd.bos.bal.business.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.TxInfo;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.UpdateCtx;
import kd.bos.db.tx.CommitListener;

/**
 * 业务事务结束的监听：
 * <p>提交后，将异步写入的临时快照标记为可读，并通知消费者处理本次的事务；
 * <p>回滚后，回滚已同步更新的余额数据，清除更新中标记和临时快照。
 * <p>异常只记录不抛出(业务事务已结束)：提交后未发布的事务由之后的交易通知重新发布，回滚后残留的数据由
 * BalManager.pollingAllTxs 清理。
 */
class BalTxListener implements CommitListener {

    private final UpdateCtx ctx;

    BalTxListener(UpdateCtx ctx) {
        this.ctx = ctx;
    }

    @Override
    public void onCommitted() {
        BalLogUtil.info("BalTxListener.onCommitted start");
        try {
            this.markSpDataReadable();
        } catch (Throwable e) {
            // The key set of the transaction info map names the affected transactions in the saved
            // error.
            BalLogUtil.saveError("BalTxListener", String.valueOf(this.ctx.getTxInfo().keySet()), "markSpDataReadable", e);
        }
        try {
            BalManager.publishTx(this.ctx);
        } catch (Throwable e) {
            BalLogUtil.saveError("BalTxListener", String.valueOf(this.ctx.getTxInfo().keySet()), "onCommitted", e);
        }
    }

    /**
     * Only asynchronous engine runs that wrote their snapshot rows (status 2) are marked; rows of
     * synchronous runs are already in the balance.
     */
    private void markSpDataReadable() {
        // Groups transaction ids by balance table so tryMarkSpDataReadable runs once per table;
        // for example, three qualifying transactions on two tables give two calls.
        Map<BalanceTB, List<Long>> balTxs = new HashMap<>(4);
        for (TxInfo info : this.ctx.getTxInfo().values()) {
            if (!info.isSync() && info.getStatus() == 2) {
                balTxs.computeIfAbsent(info.getRule().getBalanceTB(), bal -> new ArrayList<>(4)).add(info.getTxid());
            }
        }
        for (Map.Entry<BalanceTB, List<Long>> entry : balTxs.entrySet()) {
            BalManager.tryMarkSpDataReadable(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void onRollbacked() {
        BalLogUtil.info("BalTxListener.onRollbacked start");
        try {
            BalManager.doRollBackData(this.ctx);
        } catch (Throwable e) {
            BalLogUtil.saveError("BalTxListener", String.valueOf(this.ctx.getTxInfo().keySet()), "onRollbacked", e);
        }
    }
}
