/*
 * Carries one notify request as JSON and builds such requests from bal_occurred_dbs rows.
 * buildNotifyMsg turns type 2 rows into part-async messages and type 1 rows into all-async ones.
 * equals and hashCode cover all four fields and drive the de-duplication. getDLockKey uses db,
 * balance and kind but not appId, so messages that differ only by app share one lock. fastjson
 * rebuilds the message through the no-arg constructor and setters.
 */
package kd.bos.bal.business.consumer;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 交易通知消息（队列 bal.tx_notify，JSON）：业务库、应用、余额表，以及是部分异步（事务表）还是全部异步（异步信息表）。
 */
public class NotifyMsg {

    /**
     * bal_occurred_dbs type of the async info tables (all async).
     */
    private static final String TYPE_ASYNC_INFO = "1";
    /**
     * bal_occurred_dbs type of the transaction table (part async).
     */
    private static final String TYPE_TX = "2";

    /**
     * Route key of the business database; BalReCalConsumer fills it from DBRoute.getRouteKey.
     */
    private String dbKey;

    private String appId;

    private String bal;

    /**
     * true for the transaction table (type 2), false for the async info tables (type 1).
     */
    private boolean partAsyncMsg;

    /**
     * For JSON parsing.
     */
    public NotifyMsg() {
    }

    public NotifyMsg(String dbKey, String appId, String bal, boolean partAsync) {
        this.dbKey = dbKey;
        this.appId = appId;
        this.bal = bal;
        this.partAsyncMsg = partAsync;
    }

    /**
     * One message per distinct (db, app, balance, kind) of the bal_occurred_dbs rows; rows of
     * another type are skipped.
     */
    public static Collection<NotifyMsg> buildNotifyMsg(DynamicObject[] rows) {
        // LinkedHashSet drops repeated (db, app, balance, kind) combinations and keeps the order
        // in which they are first seen.
        Set<NotifyMsg> msgs = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            String type = row.getString("type");
            if (!TYPE_TX.equals(type) && !TYPE_ASYNC_INFO.equals(type)) {
                continue;
            }
            String db = row.getString("db");
            String bal = row.getString("bal.id");
            // Rows without a db or balance id are skipped; a blank app is still accepted.
            if (StringUtils.isAnyBlank(db, bal)) {
                continue;
            }
            // A type 2 row with db scm and balance bal_sample_inv gives a part-async message.
            msgs.add(new NotifyMsg(db, row.getString("app"), bal, TYPE_TX.equals(type)));
        }
        return msgs;
    }

    public String getDbKey() {
        return dbKey;
    }

    public void setDbKey(String dbKey) {
        this.dbKey = dbKey;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getBal() {
        return bal;
    }

    public void setBal(String bal) {
        this.bal = bal;
    }

    public boolean isPartAsyncMsg() {
        return partAsyncMsg;
    }

    public void setPartAsyncMsg(boolean partAsyncMsg) {
        this.partAsyncMsg = partAsyncMsg;
    }

    /**
     * One publisher per database, balance and kind at a time.
     */
    @JSONField(serialize = false)
    public String getDLockKey() {
        // dbKey scm, balance bal_sample_inv and part async give bal_notify_scm_bal_sample_inv_B;
        // all async ends in C.
        return "bal_notify_" + dbKey + "_" + bal + "_" + (partAsyncMsg ? "B" : "C");
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal messages land in the same hash bucket.
        return Objects.hash(dbKey, appId, bal, partAsyncMsg);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NotifyMsg)) {
            return false;
        }
        NotifyMsg other = (NotifyMsg) obj;
        return partAsyncMsg == other.partAsyncMsg && Objects.equals(dbKey, other.dbKey)
                && Objects.equals(appId, other.appId) && Objects.equals(bal, other.bal);
    }

    @Override
    public String toString() {
        return "NotifyMsg[dbKey=" + dbKey + ", appId=" + appId + ", bal=" + bal + ", partAsyncMsg=" + partAsyncMsg
                + "]";
    }
}
