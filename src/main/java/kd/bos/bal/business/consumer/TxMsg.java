package kd.bos.bal.business.consumer;

import java.util.Set;

import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.db.DBRoute;

/**
 * 事务消息：一个余额表在一个业务库中待处理的事务号（队列 bal.tx_update）。
 */
public class TxMsg {

    public final BalanceTB bal;

    public final DBRoute billDB;

    public final Set<Long> txs;

    /**
     * true: transactions missing from the tx table are left alone (polling of live ones).
     */
    private boolean skipInvaildTxs;

    public TxMsg(BalanceTB bal, DBRoute billDB, Set<Long> txs) {
        this.bal = bal;
        this.billDB = billDB;
        this.txs = txs;
    }

    public boolean isSkipInvaildTxs() {
        return skipInvaildTxs;
    }

    public void setSkipInvaildTxs(boolean skipInvaildTxs) {
        this.skipInvaildTxs = skipInvaildTxs;
    }
}
