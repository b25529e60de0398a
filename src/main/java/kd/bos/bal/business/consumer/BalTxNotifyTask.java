/*
 * Runs one notification pass for a balance on one database route. It loads settings, takes a
 * distributed lock named by the message, optionally waits, and then publishes pending work. For
 * part-async messages it reads unpublished transaction ids and sends them in batches grouped by
 * cross-db flag. For all-async messages it first moves rows from a temporary table into the async
 * info table, skipping bill and rule pairs already there, then sends record ids grouped by rule,
 * operation and cross-db flag. Sends go either to a partitioned MQ publisher, whose ids are
 * buffered and later stamped with a publish time, or to a service call, whose failures are queued
 * for one retry; both buffers are drained when run ends.
 */
package kd.bos.bal.business.consumer;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bal.business.core.BalConfig;
import kd.bos.bal.business.core.BalEngineUtil;
import kd.bos.bal.business.core.BalManager;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.QFUtil;
import kd.bos.bal.servicehelper.BalServiceHelper;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.partition.PartitionStrategy;

import org.apache.commons.lang3.StringUtils;

/**
 * Each instance holds one message plus per-run buffers (pending retries and published ids), which
 * run drains in its finally block.
 */
class BalTxNotifyTask implements Runnable {

    /**
     * Application cache shared by all tasks in the process; a value under a message's lock key
     * marks that another task asked for a notify while the lock was held.
     */
    private static final IAppCache cache = AppCache.get("bal");

    /**
     * Message being handled: it supplies the db route key, balance name, app id, lock key and the
     * part-async or all-async choice.
     */
    private final NotifyMsg info;

    /**
     * These fields are filled by initInfo from the message and the balance config, and stay unset
     * until run calls it.
     */
    private DBRoute occDb;
    private String balName;
    private String notifyMsgTb;
    private int notifyTxBatch;
    private int notifyBillBatch;
    private int notifyDelayMs;
    private int notifyPartAsyncMin;
    private int notifyAllAsyncMin;
    private boolean useMq;
    private boolean singleThreadMode;

    /**
     * updateSql is chosen by the publish path (by FID or by FTXID) and must be set before
     * tryFlushPublished2DB runs; serviceName likewise picks the service that is invoked when MQ is
     * off.
     */
    private String updateSql;
    private String serviceName;
    /**
     * Service calls that returned failure; they are retried once when more than 100 accumulate and
     * again at the end of run.
     */
    private final List<ReTryMsg> reTryMsgs = new ArrayList<>(8);

    BalTxNotifyTask(NotifyMsg info) {
        this.info = info;
    }

    private void initInfo() {
        this.occDb = DBRoute.of(info.getDbKey());
        this.balName = info.getBal();
        BalanceTB bal = BalanceTB.getBalanceTB(balName);
        // Part-async messages read the tx table; all-async ones read the async info table and also
        // need the temporary table that feeds it, so tempAsyncInfoTb stays null for part-async.
        this.notifyMsgTb = info.isPartAsyncMsg() ? bal.getOrCreateTxTb(occDb) : bal.getOrCreateAsyncInfoTb(occDb);
        if (!info.isPartAsyncMsg()) {
            this.tempAsyncInfoTb = bal.getOrCreateTempAsyncInfoTb(occDb);
        }
        BalConfig cfg = BalConfig.loadBalConfig(balName);
        this.notifyTxBatch = cfg.getNotifyTxBatch();
        this.notifyDelayMs = cfg.getNotifyDelayMs();
        this.notifyPartAsyncMin = cfg.getNotifyPartAsyncMin();
        this.notifyAllAsyncMin = cfg.getNotifyAllAsyncMin();
        this.notifyBillBatch = cfg.getNotifyBillBatch();
        this.singleThreadMode = cfg.isSingleThreadMode();

        // MQ use comes from a global setting, not from the per-balance config.
        this.useMq = BalConfig.isServiceByMQ();
    }

    private void pubTxMsg() {
        if (info.isPartAsyncMsg()) {
            pubPartAsyncTxMsg();
        } else {
            // Moving comes first so that the publish query in the same pass already sees the rows
            // just moved.
            moveAllAsyncTxMsg();
            pubAllAsyncTxMsg();
        }
    }

    private void moveAllAsyncTxMsg() {
        BalLogUtil.info("BalTxNotifyTask.moveAllAsyncTxMsg started");
        // This is null only for part-async messages, where there is nothing to move.
        if (tempAsyncInfoTb == null) {
            return;
        }
        // At most the 100000 oldest rows are handled per pass; the rest wait for a later run.
        String sql = " SELECT TOP 100000 FID,FBILLID,FRULEID,FCREATETIME FROM " + tempAsyncInfoTb + " ORDER BY FCREATETIME ASC ";
        DataSet datas = null;
        try {
            datas = DB.queryDataSet("BalTxNotifyTask.moveAllAsyncTxMsg", occDb, sql);
            // Adds an empty ids_del column for the reduce step to fill; as read below, each
            // reduced row gives one FID to move plus a comma-separated list of FIDs to delete.
            datas = datas.addFields(new String[]{"''"}, new String[]{"ids_del"});
            RowMeta rowMeta = datas.getRowMeta();
            IdxInfo idxInfo = buildIdxInfo(rowMeta);
            datas = datas.groupBy(new String[]{"FBILLID", "FRULEID"}).reduceGroup(new AsyncTxMsgReduceGroup(rowMeta, idxInfo));

            List<Long> billIds = new ArrayList<>(16);
            List<String> ruleIds = new ArrayList<>(16);
            List<Long> ids = new ArrayList<>(16);
            List<Long> idsDel = new LinkedList<>();
            // Both lists flush once they pass 1000 entries, which keeps each IN filter bounded;
            // ids_del can pass 1000 by several at once because one row may add many ids.
            for (Row row : datas) {
                ids.add(row.getLong(idxInfo.idIdx));
                billIds.add(row.getLong(idxInfo.billIdIdx));
                ruleIds.add(row.getString(idxInfo.ruleIdIdx));
                parseLongIds(idsDel, row.getString(idxInfo.idsDelIdx));
                if (idsDel.size() > 1000) {
                    delTempAsyncInfoInNewTx(idsDel);
                    idsDel.clear();
                }
                if (ids.size() > 1000) {
                    moveAsyncMsgs(ids, billIds, ruleIds);
                    ids.clear();
                    billIds.clear();
                    ruleIds.clear();
                }
            }
            // Flushes the tail left after the loop, e.g. 2500 reduced rows move as 1001, 1001 and
            // then 498.
            if (idsDel.size() > 0) {
                delTempAsyncInfoInNewTx(idsDel);
            }
            if (ids.size() > 0) {
                moveAsyncMsgs(ids, billIds, ruleIds);
            }
        } finally {
            if (datas != null) {
                datas.close();
            }
        }
    }

    /**
     * The three lists are parallel: index i describes one temporary row.
     */
    private void moveAsyncMsgs(List<Long> ids, List<Long> billIds, List<String> ruleIds) {
        String sql = "SELECT FBILLID,FRULEID FROM " + notifyMsgTb
                + " WHERE FBILLID " + QFUtil.getIdsFilter(new HashSet<>(billIds))
                + " AND FRULEID " + QFUtil.getIdsFilter(new HashSet<>(ruleIds), true);
        Set<String> billRules = new HashSet<>(8);
        try (DataSet dataSet = DB.queryDataSet("BalTxNotifyTask.moveAsyncMsgs", occDb, sql)) {
            RowMeta rowMeta = dataSet.getRowMeta();
            int billIdIdx = rowMeta.getFieldIndex("FBILLID");
            int ruleIdx = rowMeta.getFieldIndex("FRULEID");
            for (Row row : dataSet) {
                // The key is the bill id text followed by the rule id, e.g. bill 12 with rule R5
                // gives 12R5; the check below builds its keys the same way.
                billRules.add(row.getLong(billIdIdx) + row.getString(ruleIdx));
            }
        }

        // 跳过消息表中已存在相同单据+规则的记录
        List<Long> resultIds = new ArrayList<>(ids.size());
        int len = ids.size();
        for (int i = 0; i < len; i++) {
            if (!billRules.contains(billIds.get(i) + ruleIds.get(i))) {
                resultIds.add(ids.get(i));
            }
        }

        // Insert and delete run in their own transaction, so a row either moves or stays; on error
        // the transaction is rolled back and logged but not rethrown, leaving those rows for a
        // later run. Skipped rows are not deleted by this method.
        if (!resultIds.isEmpty()) {
            String fs = QFUtil.getIdsFilter(resultIds);
            String cols = "FID,FBILLID,FRULEID,FBAL,FBILLENTITY,FOP,FDB,FXDBFLAG,FCREATERID,FCREATETIME";
            String insertSql = "INSERT INTO " + notifyMsgTb + "(" + cols + ") SELECT " + cols + " FROM " + tempAsyncInfoTb + " WHERE FID " + fs;
            String delSql = getDelSql(fs);
            try (TXHandle tx = TX.requiresNew("moveAsyncMsgs")) {
                try {
                    DB.execute(occDb, insertSql);
                    DB.execute(occDb, delSql);
                } catch (Exception e) {
                    tx.markRollback();
                    BalLogUtil.error("moveAsyncMsgs error : resultIds.size = " + resultIds.size(), e);
                }
            }
        }
    }

    /**
     * Unlike moveAsyncMsgs, a failure here rolls back and rethrows, which ends moveAllAsyncTxMsg
     * and reaches the catch in run.
     */
    private void delTempAsyncInfoInNewTx(List<Long> idsDel) {
        try (TXHandle tx = TX.requiresNew("delTempAsyncInfoInNewTx")) {
            try {
                delTempAsyncInfoById(idsDel);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    private void delTempAsyncInfoById(List<Long> idsDel) {
        String sql = getDelSql(QFUtil.getIdsFilter(idsDel));
        DB.update(occDb, sql);
    }

    private String getDelSql(String fs) {
        return "DELETE FROM " + tempAsyncInfoTb + " WHERE FID " + fs;
    }

    /**
     * Blank input adds nothing; "3,7" adds 3 and 7; a non-numeric piece throws
     * NumberFormatException.
     */
    private void parseLongIds(List<Long> ids, String idsStr) {
        if (StringUtils.isNotBlank(idsStr)) {
            String[] idStrs = idsStr.split(",");
            for (String idStr : idStrs) {
                ids.add(Long.valueOf(idStr));
            }
        }
    }

    /**
     * The same indexes are also used on rows produced by the reduce group, which receives this row
     * meta.
     */
    private IdxInfo buildIdxInfo(RowMeta rowMeta) {
        IdxInfo idxInfo = new IdxInfo();
        idxInfo.idIdx = rowMeta.getFieldIndex("FID");
        idxInfo.billIdIdx = rowMeta.getFieldIndex("FBILLID");
        idxInfo.ruleIdIdx = rowMeta.getFieldIndex("FRULEID");
        idxInfo.createTimeIdx = rowMeta.getFieldIndex("FCREATETIME");
        idxInfo.idsDelIdx = rowMeta.getFieldIndex("ids_del");
        return idxInfo;
    }

    private void pubAllAsyncTxMsg() {
        BalLogUtil.info("BalTxNotifyTask.pubAllAsyncTxMsg started: useMq = " + useMq);
        MessagePublisher pub = null;

        Date now = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        // Rows whose publish time is older than notifyAllAsyncMin minutes, or was never set, are
        // sent again; e.g. with 5 minutes at 10:00, a row stamped 9:54 qualifies and one stamped
        // 9:58 does not.
        calendar.add(Calendar.MINUTE, -notifyAllAsyncMin);
        Date limitTime = calendar.getTime();

        DataSet datas = null;
        try {
            String sql = " SELECT TOP 100000 FID,FRULEID,FXDBFLAG,FOP FROM " + notifyMsgTb + " WHERE (FPUBLISHTIME < ? OR FPUBLISHTIME IS NULL) AND FBAL = ? ORDER BY FCREATETIME ASC ";
            datas = DB.queryDataSet("BalTxNotifyTask.pubAllAsyncTxMsg", occDb, sql, new Object[]{limitTime, balName});
            // Re-sorted in memory so that rows with the same rule, op and cross-db flag are
            // adjacent, which the grouping loop below relies on.
            datas = datas.orderBy(new String[]{"FRULEID ASC", "FOP ASC", "FXDBFLAG ASC"});

            if (useMq) {
                // Messages are partitioned by app id, and the matching update stamps the publish
                // time per record FID.
                pub = MQFactory.get().createPartitionPublisher("bal_queue", "bal.recal", PartitionStrategy.APP_ID);
                this.updateSql = "UPDATE " + notifyMsgTb + " SET FPUBLISHTIME = ? WHERE FID = ?";
            } else {
                this.serviceName = "mockReUpdateMsg";
            }

            // ids collects one group, which is published when the key changes or when it reaches
            // notifyBillBatch; e.g. rows (R1,A,0),(R1,A,0),(R2,A,0) with batch 100 send R1/A with
            // two ids, then R2/A with one id after the loop.
            TreeSet<Long> ids = new TreeSet<>();
            String preRuleId = null;
            String preOp = null;
            int preXdbFlag = -1;

            RowMeta rowMeta = datas.getRowMeta();

            int idxRuleId = rowMeta.getFieldIndex("FRULEID");
            int idxXdbFlag = rowMeta.getFieldIndex("FXDBFLAG");
            int idxId = rowMeta.getFieldIndex("FID");
            int idxOp = rowMeta.getFieldIndex("FOP");
            for (Row row : datas) {
                String ruleId = row.getString(idxRuleId);
                int xdbFlag = row.getInteger(idxXdbFlag).intValue();
                Long id = row.getLong(idxId);
                String op = row.getString(idxOp);
                // Taken only for the first row; a null preRuleId means no group has started yet.
                if (preRuleId == null) {
                    ids.add(id);
                    preRuleId = ruleId;
                    preXdbFlag = xdbFlag;
                    preOp = op;
                } else if (!isSameGroup(preRuleId, preXdbFlag, preOp, ruleId, xdbFlag, op)) {
                    pubAllAsyncTxMsg(info.getAppId(), pub, ids, preRuleId, preOp);
                    ids.clear();
                    ids.add(id);
                    preRuleId = ruleId;
                    preXdbFlag = xdbFlag;
                    preOp = op;
                } else {
                    ids.add(id);
                    // Splits a long group: with a batch of 3, five matching rows go out as 3 and
                    // then 2.
                    if (ids.size() >= notifyBillBatch) {
                        pubAllAsyncTxMsg(info.getAppId(), pub, ids, ruleId, op);
                        ids.clear();
                    }
                }
            }
            if (!ids.isEmpty()) {
                pubAllAsyncTxMsg(info.getAppId(), pub, ids, preRuleId, preOp);
            }
        } finally {
            if (datas != null) {
                datas.close();
            }
            if (pub != null) {
                pub.close();
            }
        }
    }

    /**
     * Sends one group either to MQ, then buffers its ids for a publish-time stamp, or to the
     * service; any exception is logged and swallowed so the caller's loop goes on to the next
     * group.
     */
    private void pubAllAsyncTxMsg(String appId, MessagePublisher pub, TreeSet<Long> ids, String ruleId, String op) {
        if (ids.isEmpty()) {
            return;
        }
        BalLogUtil.info("BalTxNotifyTask.pubAllAsyncTxMsg started: ids.size={},ruleId={},op={}", new Object[]{ids.size(), ruleId, op});
        JSONObject param = new JSONObject();
        param.put("db", occDb.getRouteKey());
        param.put("appid", appId);
        param.put("op", op);
        param.put("ids", new TreeSet<>(ids)); // a copy: a retry is sent after ids is cleared for the next group
        param.put("ruleId", ruleId);
        try {
            if (pub != null) {
                pub.publish(param.toJSONString(), appId);

                for (Long id : ids) {
                    addPublished(id);
                }
            } else if (!invokeBalService(appId, param)) {
                addReTryMsgs(new ReTryMsg(appId, param));
            }
        } catch (Throwable e) {
            BalLogUtil.saveError("BalTxNotifyTask", String.valueOf(param), "pubAllAsyncTxMsg", e);
        }
        BalLogUtil.info("NotifyAllAsyncTask.pubAllAsyncTxMsg end");
    }

    /**
     * The flush happens on the 101st queued entry.
     */
    private void addReTryMsgs(ReTryMsg msg) {
        reTryMsgs.add(msg);
        if (reTryMsgs.size() > 100) {
            tryFlushMsgs();
        }
    }

    /**
     * Cross-db flag, rule and op must all match for a row to join the current group.
     */
    private boolean isSameGroup(String preRuleId, int preXdbFlag, String preOp, String ruleId, int xdbFlag, String op) {
        return (preXdbFlag == xdbFlag) && (preRuleId.equals(ruleId)) && (preOp.equals(op));
    }

    /**
     * Same shape as pubAllAsyncTxMsg but over transaction ids, grouped only by cross-db flag and
     * batched by notifyTxBatch; repeated FTXID rows collapse in the TreeSet.
     */
    private void pubPartAsyncTxMsg() {
        BalLogUtil.info("BalTxNotifyTask.pubPartAsyncTxMsg started: useMq ={}, singleThreadMode={} ", useMq, singleThreadMode);
        MessagePublisher pub = null;

        Date now = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        // The republish window here is notifyPartAsyncMin instead of notifyAllAsyncMin.
        calendar.add(Calendar.MINUTE, -notifyPartAsyncMin);
        Date limitTime = calendar.getTime();

        DataSet txData = null;
        try {
            String sql = " SELECT TOP 100000 FTXID,FXDBFLAG FROM " + notifyMsgTb + " WHERE (FPUBLISHTIME < ? OR FPUBLISHTIME IS NULL) AND FBAL = ? ORDER BY FTXID ASC ";
            txData = DB.queryDataSet("BalTxNotifyTask.pubPartAsyncTxMsg", occDb, sql, new Object[]{limitTime, balName});
            txData = txData.orderBy(new String[]{"FXDBFLAG ASC", "FTXID ASC"});

            if (useMq) {
                pub = MQFactory.get().createPartitionPublisher("bal_queue", "bal.tx_update", PartitionStrategy.APP_ID);
                // The publish time is stamped on every row that shares the transaction id.
                this.updateSql = "UPDATE " + notifyMsgTb + " SET FPUBLISHTIME = ? WHERE FTXID = ? ";
            } else {
                this.serviceName = "mockTxMsg";
            }

            TreeSet<Long> txs = new TreeSet<>();
            int preXdbFlag = -1;

            RowMeta rowMeta = txData.getRowMeta();

            int idxXdbFlag = rowMeta.getFieldIndex("FXDBFLAG");
            int idxTx = rowMeta.getFieldIndex("FTXID");
            for (Row row : txData) {
                int xdbFlag = row.getInteger(idxXdbFlag).intValue();
                Long tx = row.getLong(idxTx);

                // -1 means no row has been seen yet; a change of flag flushes the current batch,
                // e.g. flags 0,0,1 send two txs and then one.
                if (preXdbFlag == -1) {
                    txs.add(tx);
                    preXdbFlag = xdbFlag;
                } else if (preXdbFlag != xdbFlag) {
                    pubPartAsyncTxMsg(info.getAppId(), pub, txs);
                    txs.clear();
                    txs.add(tx);
                    preXdbFlag = xdbFlag;
                } else {
                    txs.add(tx);
                    if (txs.size() >= notifyTxBatch) {
                        pubPartAsyncTxMsg(info.getAppId(), pub, txs);
                        txs.clear();
                    }
                }
            }
            if (!txs.isEmpty()) {
                pubPartAsyncTxMsg(info.getAppId(), pub, txs);
            }
        } finally {
            if (txData != null) {
                txData.close();
            }
            if (pub != null) {
                pub.close();
            }
        }
    }

    /**
     * The TreeSet drops repeated ids, so a record published twice in one run is stamped only once.
     */
    private final Set<Long> publishedCacheIds = new TreeSet<>();

    private void addPublished(Long recordId) {
        this.publishedCacheIds.add(recordId);
        // Flushes when 200 ids are buffered.
        if (PUBLISHED_CACHE_SIZE <= this.publishedCacheIds.size()) {
            tryFlushPublished2DB();
        }
    }

    /**
     * All buffered ids get one timestamp and one batch update in a new transaction, which is
     * rolled back and logged on failure. The buffer is cleared either way, so failed stamps are
     * not retried here, and those rows match the time-window query of a later run.
     */
    private void tryFlushPublished2DB() {
        if (this.publishedCacheIds.isEmpty()) {
            return;
        }
        List<Object[]> sqlParams = new ArrayList<>(this.publishedCacheIds.size());
        try (TXHandle tx = TX.requiresNew("tryFlushPublished2DB")) {
            try {
                Date now = new Date();
                for (Long publishedCacheId : this.publishedCacheIds) {
                    sqlParams.add(new Object[]{now, publishedCacheId});
                }
                DB.executeBatch(occDb, this.updateSql, sqlParams);
            } catch (Throwable e) {
                tx.markRollback();
                BalLogUtil.saveError("BalTxNotifyTask", String.valueOf(this.publishedCacheIds), "tryFlushPublished2DB", e);
            } finally {
                this.publishedCacheIds.clear();
            }
        }
    }

    private void pubPartAsyncTxMsg(String appId, MessagePublisher pub, TreeSet<Long> txs) {
        if (txs.isEmpty()) {
            return;
        }
        BalLogUtil.info("BalTxNotifyTask.pubPartAsyncTxMsg started: txs.size={}", txs.size());
        // Single-thread mode hands the batch to the engine in this thread and records no publish
        // time.
        if (singleThreadMode) {
            BalEngineUtil.handleTxMsg(new TxMsg(BalanceTB.getBalanceTB(balName), occDb, new HashSet<>(txs)));
        } else {
            // The tx ids travel as one comma-joined string in ascending order from the TreeSet,
            // e.g. 4,9,15.
            String txFs = StringUtils.join(txs, ",");
            JSONObject param = new JSONObject();
            param.put("db", occDb.getRouteKey());
            param.put("txs", txFs);
            param.put("bal", balName);
            param.put("appid", appId);
            try {

                if (pub != null) {
                    pub.publish(param.toJSONString(), appId);

                    for (Long tx : txs) {
                        addPublished(tx);
                    }
                } else if (!invokeBalService(appId, param)) {
                    addReTryMsgs(new ReTryMsg(appId, param));
                }
            } catch (Throwable e) {
                BalLogUtil.saveError("BalTxNotifyTask", String.valueOf(param), "pubPartAsyncTxMsg", e);
            }
        }
        BalLogUtil.info("BalTxNotifyTask.pubPartAsyncTxMsg end");
    }

    private boolean invokeBalService(String appId, JSONObject param) {
        Object result = BalServiceHelper.invokeBalService(appId, this.serviceName, this.balName, param.toJSONString());
        // Only the string "1" counts as success; null or any other result is logged and returns
        // false.
        boolean success = "1".equals(result);
        if (!success) {
            BalLogUtil.warn("invokeBalService faild, result = {}, param = {}", result, param);
        }
        return success;
    }

    /**
     * Only one task per lock key publishes at a time. A task that fails tryLock leaves a flag in
     * the shared cache. The holder clears the flag on taking the lock and, after publishing and
     * releasing it, re-sends the message if a flag appeared meanwhile.
     */
    private void doNotify() throws InterruptedException {
        BalLogUtil.info("BalTxNotifyTask.doNotify started: notifyDelayMs={0}", notifyDelayMs);
        String lockKey = info.getDLockKey();
        boolean locked = false;
        try (DLock lock = DLock.create(lockKey)) {
            if (lock.tryLock()) {
                // Clearing first means only flags raised during this pass trigger the republish
                // below.
                cache.remove(lockKey);
                locked = true;
                // Optional wait in milliseconds before the pending rows are read.
                if (notifyDelayMs > 0) {
                    Thread.sleep(notifyDelayMs);
                }
                pubTxMsg();
            } else {
                // 未抢到锁时做标记，由持锁者处理完后重新发布
                cache.put(lockKey, "1");
            }
        }

        // Only the task that held the lock checks, and only after the lock has been released by
        // the try block.
        if (locked && cache.get(lockKey, String.class) != null) {
            BalLogUtil.info("BalTxNotifyTask.doNotify republish");
            BalManager.notifyMQConsumer(info);
        }
        BalLogUtil.info("BalTxNotifyTask.doNotify end");
    }

    @Override
    public void run() {
        try {
            initInfo();
            doNotify();
        } catch (Throwable e) {
            BalLogUtil.saveError("BalTxNotifyTask", String.valueOf(info), "run", e);
        } finally {

            // Drains whichever buffer the mode uses; if initInfo failed before useMq was read,
            // useMq is still false and the empty retry list returns at once.
            if (useMq) {
                tryFlushPublished2DB();
            } else {
                tryFlushMsgs();
            }
        }
    }

    /**
     * Each queued call is retried once and its result is ignored; the list is cleared even if the
     * loop stops early.
     */
    private void tryFlushMsgs() {
        if (reTryMsgs.isEmpty()) {
            return;
        }
        try {
            for (ReTryMsg reTryMsg : reTryMsgs) {
                tryPublishMsg(reTryMsg);
            }
        } finally {
            reTryMsgs.clear();
        }
    }

    /**
     * Errors are logged and swallowed so that one failing retry does not stop the others.
     */
    private void tryPublishMsg(ReTryMsg reTryMsg) {
        try {
            invokeBalService(reTryMsg.app, reTryMsg.param);
        } catch (Throwable e) {
            BalLogUtil.error("BalTxNotifyTask", reTryMsg.param.toString(), "tryPublishMsg", e);
        }
    }

    /**
     * Pairs an app id with the payload to send again.
     */
    private static class ReTryMsg {
        final String app;

        final JSONObject param;

        private ReTryMsg(String app, JSONObject param) {
            this.app = app;
            this.param = param;
        }
    }

    /**
     * Buffer size at which addPublished writes publish times to the database.
     */
    private static final int PUBLISHED_CACHE_SIZE = 200;

    /**
     * Temporary all-async table; it stays null for part-async messages.
     */
    private String tempAsyncInfoTb;
}
