/*
 * Selects every bal_occurred_dbs row whose db is among the given route keys, reading db, app, the
 * balance id and type. It passes all the rows together to NotifyMsg.buildNotifyMsg, and
 * BalManager.notifyMQConsumer receives that one message.
 */
package kd.bos.bal.mservice;

import java.util.Set;

import kd.bos.bal.business.consumer.NotifyMsg;
import kd.bos.bal.business.core.BalManager;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 重新处理交易数据表的数据：为给定业务库登记过的每个余额表和类型（bal_occurred_dbs）发出交易通知，
 * 待处理的事务（_tx）与异步信息（_aq/_as）随之重新发布和处理。
 */
public class BalTxTbUpgrade {

    public void reUpdate(Set<String> dbRouteKeys) {
        BalLogUtil.info("BalTxTbUpgrade.reUpdate start: dbs = {}", dbRouteKeys);
        QFilter fs = new QFilter("db", "in", dbRouteKeys);
        DynamicObject[] rows = QueryServiceHelper.query("bal_occurred_dbs", "db,app,bal.id,type", fs.toArray())
                .toArray(new DynamicObject[0]);
        BalManager.notifyMQConsumer(NotifyMsg.buildNotifyMsg(rows));
    }
}
