/*
 * Holds one recalculation request. The route, rule and operation are fixed at construction. The
 * FID and bill id sets are mutable, and BalReCalConsumer fills them in place through the getters.
 * msgSuccess starts false, and nothing in this class sets it; BalReCalConsumer notifies waiting
 * rows only once it is true.
 */
package kd.bos.bal.business.consumer;

import java.util.HashSet;
import java.util.Set;

import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.db.DBRoute;

/**
 * 重算消息：一个规则和操作下，异步信息表（_as）中待重算的记录及其单据（队列 bal.recal）。
 */
public class ReUpdateMsg {

    public final DBRoute occDb;

    public final UpdateRule rule;

    public final String op;

    /**
     * Bill ids of the async info rows.
     */
    private final Set<Object> billIds = new HashSet<>();

    /**
     * FIDs of the async info rows.
     */
    private final Set<Object> ids = new HashSet<>();

    private boolean msgSuccess;

    public ReUpdateMsg(DBRoute occDb, UpdateRule rule, String op) {
        this.occDb = occDb;
        this.rule = rule;
        this.op = op;
    }

    public Set<Object> getBillIds() {
        return billIds;
    }

    public Set<Object> getIds() {
        return ids;
    }

    public boolean isMsgSuccess() {
        return msgSuccess;
    }

    public void setMsgSuccess(boolean msgSuccess) {
        this.msgSuccess = msgSuccess;
    }

    @Override
    public String toString() {
        // Prints null instead of failing when the route or rule is null.
        return "ReUpdateMsg[db=" + (occDb == null ? null : occDb.getRouteKey()) + ", rule="
                + (rule == null ? null : rule.getId()) + ", op=" + op + ", ids=" + ids + ", billIds=" + billIds
                + ", msgSuccess=" + msgSuccess + "]";
    }
}
