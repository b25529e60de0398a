/*
 * Holds one engine transaction's id, rule and sync flag, fixed at construction, plus a status that
 * starts at 1 (running) and is changed through setStatus, which stores any int as given.
 */
package kd.bos.bal.common;

import kd.bos.biz.balance.model.UpdateRule;

/**
 * 引擎事务信息：事务号、规则、同步与否及执行状态（1 执行中，2 成功，3 失败）。
 */
public class TxInfo {

    private static final int STATUS_RUNNING = 1;

    private final long txid;

    private final UpdateRule rule;

    private final boolean sync;

    private int status = STATUS_RUNNING;

    public TxInfo(long txId, UpdateRule rule, boolean sync) {
        this.txid = txId;
        this.rule = rule;
        this.sync = sync;
    }

    public long getTxid() {
        return txid;
    }

    public UpdateRule getRule() {
        return rule;
    }

    public boolean isSync() {
        return sync;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
