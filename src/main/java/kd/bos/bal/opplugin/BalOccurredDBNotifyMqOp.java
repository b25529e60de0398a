/*
 * Notifies the MQ consumer about business-database records before the operation transaction
 * begins. Records with a blank app first get the app id of their database, taken from the source
 * entities of the balance update rules, and only those records are saved. NotifyMsg then builds
 * messages from all records, and BalManager delivers them.
 */
package kd.bos.bal.opplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.business.consumer.NotifyMsg;
import kd.bos.bal.business.core.BalManager;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 查询实体 ---> 业务数据库
 */
public class BalOccurredDBNotifyMqOp extends AbstractOperationServicePlugIn {
    /**
     * db and app are used by the app fill-in. bal and type are loaded but not read in this class.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> cols = e.getFieldKeys();
        cols.add("db");
        cols.add("app");
        cols.add("bal");
        cols.add("type");
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        checkAndFillApp(datas);

        Collection<NotifyMsg> msgs = NotifyMsg.buildNotifyMsg(datas);
        BalManager.notifyMQConsumer(msgs);
    }

    private void checkAndFillApp(DynamicObject[] datas) {
        List<DynamicObject> noAppDatas = new ArrayList<>(datas.length);
        for (DynamicObject data : datas) {
            if (StringUtils.isBlank(data.getString("app"))) {
                noAppDatas.add(data);
            }
        }

        // The rule lookup runs only when at least one record lacks an app. A record whose db
        // matches no rule entity gets a null app.
        if (!noAppDatas.isEmpty()) {
            Map<String, String> allDBApps = getAllDBApps();
            for (DynamicObject data : noAppDatas) {
                data.set("app", allDBApps.get(data.getString("db")));
            }
            // Only the records that were filled in are saved. Messages are built afterwards from
            // all records, filled or not.
            SaveServiceHelper.save(noAppDatas.toArray(new DynamicObject[0]));
        }
    }

    private Map<String, String> getAllDBApps() {
        //单据标识
        Set<String> billEntitys = new HashSet<>(128);
        // Reads every balance update rule without a filter and keeps each distinct, non-blank
        // source entity number.
        try (DataSet datas = QueryServiceHelper.queryDataSet("getAllDBApps", "bal_balanceupdaterule", "sourceentitynumber", null, null)) {
            for (Row row : datas) {
                String billName = row.getString("sourceentitynumber");
                if (StringUtils.isNotBlank(billName)) {
                    billEntitys.add(billName);
                }
            }
        }
        //业务数据库，首次填充应用标识（只填充一次）
        Map<String, String> appMaps = new HashMap<>(16);
        MainEntityType type = null;
        // Maps each entity's DB route key to its app id. When several entities share a route key,
        // the last one iterated wins, and HashSet iteration order is not defined.
        for (String bill : billEntitys) {
            type = getMainEntityType(bill);
            if (type != null) {
                appMaps.put(type.getDBRouteKey(), type.getAppId());
            }
        }

        return appMaps;
    }

    /**
     * Any error while loading metadata, such as an unknown entity number, is swallowed and gives
     * null, so that entity is skipped.
     */
    private MainEntityType getMainEntityType(String billEntity) {
        MainEntityType type = null;
        try {
            type = MetadataServiceHelper.getDataEntityType(billEntity);
        } catch (Throwable ignored) {
            //ignored
        }
        return type;
    }

}
