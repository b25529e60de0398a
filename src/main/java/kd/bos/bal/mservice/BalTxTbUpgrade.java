package kd.bos.bal.mservice;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.business.consumer.NotifyMsg;
import kd.bos.bal.business.core.BalManager;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 重新处理交易数据表的数据：为给定业务库登记过的每个余额表和类型（bal_occurred_dbs）发出交易通知，
 * 待处理的事务（_tx）与异步信息（_aq/_as）随之重新发布和处理。
 */
public class BalTxTbUpgrade {

    public void reUpdate(Set<String> dbRouteKeys) {
        if (dbRouteKeys == null || dbRouteKeys.isEmpty()) {
            return;
        }
        BalLogUtil.info("BalTxTbUpgrade.reUpdate start: dbs = {}", dbRouteKeys);
        Set<NotifyMsg> msgs = new LinkedHashSet<>();
        QFilter fs = new QFilter("db", "in", dbRouteKeys);
        try (DataSet datas = QueryServiceHelper.queryDataSet("BalTxTbUpgrade.reUpdate", "bal_occurred_dbs",
                "db,app,bal,type", fs.toArray(), null)) {
            for (Row row : datas) {
                String type = row.getString("type");
                String db = row.getString("db");
                String bal = row.getString("bal");
                // Type "2" is the transaction table (part async), "1" the async info tables.
                if (StringUtils.isAnyBlank(db, bal) || !("1".equals(type) || "2".equals(type))) {
                    continue;
                }
                msgs.add(new NotifyMsg(db, row.getString("app"), bal, "2".equals(type)));
            }
        }
        BalManager.notifyMQConsumer(msgs);
        BalLogUtil.info("BalTxTbUpgrade.reUpdate end: msgs = {}", msgs.size());
    }
}
