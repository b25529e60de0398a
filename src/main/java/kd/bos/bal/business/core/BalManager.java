/*
 * Coordinates balance updates caused by bill operations. It loads the matching update rules, runs
 * the synchronous ones through BalEngine instances and defers rules of asynchronous balance tables
 * as async-info rows in the bill's database. Before the engines run, it also writes transaction
 * rows and registers the bill database for each balance table. On failure, the recorded TxInfo of
 * the context is reversed: synchronous transactions with status 2 are rolled back, updating marks
 * are cleared and temporary snapshot rows are deleted. doReUpdate follows the same path with
 * forced recalculation inside a required transaction. publishTx and notifyMQConsumer tell
 * consumers about new work, and pollingAllTxs polls under a distributed lock.
 */
package kd.bos.bal.business.core;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bal.business.consumer.NotifyMsg;
import kd.bos.bal.business.consumer.ReUpdateMsg;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.QFUtil;
import kd.bos.bal.common.TxInfo;
import kd.bos.bal.servicehelper.BalServiceHelper;
import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.biz.balance.model.BalReUpdateParam;
import kd.bos.biz.balance.model.BalUpdateParam;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.IBalance;
import kd.bos.biz.balance.model.IRuleFilter;
import kd.bos.biz.balance.model.UpdateCtx;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.MainEntityType;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.partition.PartitionStrategy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class BalManager {
    /**
     * Builds an UpdateCtx from the param and registers a BalTxListener that holds this same ctx
     * object. Whatever doUpdate(ctx) records in the context (async balance names, transaction
     * info, the success flag) is therefore visible to the listener when the transaction commits.
     */
    public static void doUpdate(BalUpdateParam param) {
        BalLogUtil.info("BalManager.doUpdate start: BalUpdateParam");
        final UpdateCtx ctx = new UpdateCtx(param.getOp(), param.getEntityNumber(), param.getBillIds());
        ctx.setOpAlias(param.getOpAlias());
        ctx.setEntryIds(param.getEntryIds());
        ctx.setWaitType(param.getWaitType());

        BalTxListener listener = new BalTxListener(ctx);
        TX.addCommitListener(listener);
        doUpdate(ctx);
    }

    /**
     * Loads the rules for the entity and op, orders them, optionally waits for pending work on the
     * same bills, then updates. On any Throwable the failure is logged, the recorded work is
     * rolled back through doRollBackData and the exception is rethrown. The log is saved on both
     * paths.
     */
    public static void doUpdate(UpdateCtx ctx) {
        BalLogUtil.info("BalManager.doUpdate start: UpdateCtx");
        BalanceLog balanceLog = new BalanceLog();
        try {
            final List<UpdateRule> rules = loadUpdateRule(ctx.getEntityNumber(), ctx.getOp());
            sortRules(rules, ctx.getOp());/* 先加再减 */
            tryWaitUpdate(ctx, rules);
            updateRules(balanceLog, ctx, rules, false);
            ctx.setOverAndSuccess(true);
        } catch (Throwable ex) {
            balanceLog.setFail(ctx, ex);
            doRollBackData(ctx);
            throw ex;
        } finally {
            balanceLog.save();
        }
    }

    /**
     * Compares the hash codes of the balance numbers first, so rules of one balance table sit next
     * to each other. Within a group the comparator returns r2 minus r1, which puts the larger
     * increase type first. Example: rules with increase types 1 and -1 on the same balance run in
     * the order 1, then -1.
     */
    private static void sortRules(List<UpdateRule> rules, final String op) {
        rules.sort((r1, r2) -> {
            int hashCode = Integer.compare(r1.getBalanceNo().hashCode(), r2.getBalanceNo().hashCode());
            return hashCode == 0 ? (getIncreaseType(r2, op) - getIncreaseType(r1, op)) : hashCode;
        });
    }

    /* op = + ,加的优先执行 */
    private static int getIncreaseType(UpdateRule rule, String op) {
        // The sign flips when op is not the rule's forward op. Example: updateType 1 gives 1 for
        // its forward op and -1 for any other op.
        return rule.getUpdateType() * (rule.isForwardOp(op) ? 1 : -1);
    }

    /**
     * Does nothing unless a wait type with a positive timeout is set. It then sleeps type.interval
     * milliseconds at a time until no updating or async-info row exists for these bills, or until
     * the timeout passes. After a timeout it returns normally, so the update still starts. An
     * interrupt also ends the wait and is only logged.
     */
    private static void tryWaitUpdate(UpdateCtx ctx, List<UpdateRule> rules) {
        WaitType type = ctx.getWaitType();
        if (type == null || type.timeOut <= 0) {
            return;
        }
        BalLogUtil.info("BalManager.tryWaitUpdate start: " + type);
        long limitTime = System.currentTimeMillis() + type.timeOut;
        int sleepCount = 0;
        try {
            DBRoute billDB = DBRoute.of(ctx.getBillType().getDBRouteKey());
            // A Set removes duplicates, so several rules sharing one balance table query its
            // async-info table only once per round.
            String[] asyncInfoTbs = rules.stream()
                    .map(rule -> rule.getBalanceTB().getOrCreateAsyncInfoTb(billDB))
                    .collect(Collectors.toSet()).toArray(new String[0]);
            String whereStr = QFUtil.getIdsFilter(ctx.getBillIds());
            while (limitTime > System.currentTimeMillis()) {
                if (needWait(asyncInfoTbs, billDB, whereStr)) {
                    Thread.sleep(type.interval);
                    sleepCount++;
                } else {
                    break;
                }
            }
        } catch (InterruptedException ex) {
            BalLogUtil.error("wait error:", ex);
        } finally {
            // limitTime is start plus timeOut, so this works out to now minus start. Example:
            // timeOut 5000, finished 1200 ms after start gives 1200 - 5000 + 5000 = 1200.
            long waitTime = System.currentTimeMillis() - limitTime + type.timeOut;
            BalLogUtil.info("TotalWaitTime={}ms,SleepCount={}", waitTime, sleepCount);
        }
    }

    private static boolean needWait(String[] asyncInfoTbs, DBRoute billDB, String where) {
        // Only existence matters, so a single row of T_BAL_UPDATING, or of an asynchronous info
        // table in the bill's database, matching any of the bill ids is enough.
        try (DataSet data = DB.queryDataSet("look_bal_updating", IBalance.BAL_DB,
                "SELECT TOP 1 FID FROM T_BAL_UPDATING WHERE FBILLID " + where)) {
            // The shared balance database is checked before the bill database's async tables, and
            // the method returns at the first hit.
            if (!data.isEmpty()) {
                return true;
            }
        }
        for (String asyncInfoTb : asyncInfoTbs) {
            try (DataSet data = DB.queryDataSet("look_bal_async", billDB,
                    "SELECT TOP 1 FID FROM " + asyncInfoTb + " WHERE FBILLID " + where)) {
                if (!data.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reverses the work recorded in the context's TxInfo map. It returns at once for a null ctx or
     * once rollBackOver is set, so a second call on the same context does nothing. isReUpdate is
     * only logged. The log is created only when saveLog is true.
     */
    private static void doRollBackData(UpdateCtx ctx, boolean isReUpdate, boolean saveLog) {
        BalLogUtil.info("BalManager.doRollBackData start : isReUpdate = {}, saveLog = {}",
                isReUpdate, saveLog);
        if (ctx == null || ctx.isRollBackOver()) {
            return;
        }
        BalanceLog balanceLog = saveLog ? new BalanceLog() : null;
        // The context is flagged as a business rollback before any reversal work starts.
        ctx.setBizRollback(true);
        try {
            Map<Long, TxInfo> txInfo = ctx.getTxInfo();
            List<UpdateRule> rules = txInfo.values().stream()
                    .map(tx -> tx.getRule()).collect(Collectors.toList());
            if (balanceLog != null) {
                balanceLog.startLog(rules, ctx);
                logStart(balanceLog, rules);
            }
            // An empty map means no transaction was recorded, so only the completion flag is set.
            if (!txInfo.isEmpty()) {
                Map<BalanceTB, List<TxInfo>> balTxs = groupTxByBal(txInfo);
                // Synchronous reversal comes first, then the updating marks for all recorded tx
                // ids are cleared, then the snapshot rows are deleted. The reversal and the
                // deletion each run in their own requiresNew transaction.
                rollBackSyncRules(ctx, balTxs);
                BalEngineUtil.clearUpdating(txInfo.keySet());
                clearSpData(balTxs);
            }
            // The flag is set only after every step succeeded, so after a failed rollback a later
            // call tries again.
            ctx.setRollBackOver(true);
            if (balanceLog != null) {
                logSuccess(balanceLog, rules);
            }
        } catch (Throwable ex) {
            if (balanceLog != null) {
                balanceLog.setFail(ctx, ex);
            }
            throw ex;
        } finally {
            if (balanceLog != null) {
                balanceLog.save();
            }
        }
    }

    public static void doRollBackData(UpdateCtx ctx) {
        doRollBackData(ctx, false, true);
    }

    /**
     * Sets freadtype from '0' to '1' on snapshot rows whose fupdatetime is one of the given tx
     * ids, in a separate requiresNew transaction. Because of the freadtype='0' condition, a repeat
     * call changes no rows. Any failure is written through saveError and swallowed, so the caller
     * never sees an exception.
     */
    static void tryMarkSpDataReadable(BalanceTB bal, List<Long> txs) {
        StringBuilder sql = new StringBuilder();
        try {
            sql.append(" UPDATE ").append(bal.getTmpSnapshotTb());
            sql.append(" SET ").append("freadtype")
                    .append("='").append("1").append("'");
            sql.append(" WHERE ").append("fupdatetime").append(QFUtil.getIdsFilter(txs));
            sql.append(" AND ").append("freadtype")
                    .append("='").append("0").append("' ");
            try (TXHandle tx = TX.requiresNew("markSpDataReadable")) {
                try {
                    DB.update(bal.getDbRoute(), sql.toString());
                } catch (Exception ex) {
                    tx.markRollback();
                    throw ex;
                }
            }
        } catch (Throwable t) {
            BalLogUtil.saveError("BalManager", sql.toString(), "markSpDataReadable", t);
        }
    }

    /**
     * Recalculates the given rules for the given bills inside TX.required. It returns with no work
     * when there are no rules or no bill ids. All rules must belong to one bill entity. Only the
     * rules that match the effective op are kept, and if none match, updateRules runs with an
     * empty set and writes nothing. Because isReCal is true, every rule runs through a BalEngine
     * doReCal, including rules of asynchronous balance tables.
     */
    public static void doReUpdate(BalReUpdateParam param) {
        BalLogUtil.info("BalManager.doReUpdate(BalReUpdateParam) start");
        try (TXHandle tx = TX.required()) {
            Set<UpdateRule> rules = param.getReUpdateRules();
            Set<Object> billIds = param.getBillIds();
            if (rules.isEmpty() || billIds == null || billIds.isEmpty()) {
                return;
            }
            String billEntity = getAndCheckEntity(rules);
            // A blank op is replaced by "#re_rollback#" when the param asks for rollback, and by
            // "#re_cal#" otherwise.
            String op = StringUtils.isBlank(param.getOp())
                    ? (param.isRollBack() ? "#re_rollback#" : "#re_cal#")
                    : param.getOp();
            rules = rules.stream().filter(rule -> rule.isMatchUpdate(op)).collect(Collectors.toSet());
            UpdateCtx ctx = new UpdateCtx(op, billEntity, billIds);
            ctx.setForceType(2);
            ctx.setEnableUpdatedFs(param.isEnableUpdatedFs());
            BalTxListener listener = new BalTxListener(ctx);
            TX.addCommitListener(listener);
            BalanceLog balanceLog = param.isSaveLog() ? new BalanceLog() : null;
            try {
                updateRules(balanceLog, ctx, rules, true);
                ctx.setOverAndSuccess(true);
            } catch (Throwable ex) {
                // Recorded work is reversed before the failure is logged. The rollback writes its
                // own log only when isSaveLog is true.
                doRollBackData(ctx, true, param.isSaveLog());
                if (balanceLog != null) {
                    balanceLog.setFail(ctx, ex);
                }
                throw ex;
            } finally {
                if (balanceLog != null) {
                    // The log is saved as the async-task type whether the recalculation succeeded
                    // or failed.
                    balanceLog.setTypeAsyncTask();
                    balanceLog.save();
                }
            }
        }
    }

    /**
     * Wraps one rule and the bill ids in a BalReUpdateParam and runs the parameter-based
     * doReUpdate.
     */
    public static void doReUpdate(Set<Object> billIds, UpdateRule rule) {
        BalReUpdateParam updateParam = new BalReUpdateParam(billIds, null, false);
        updateParam.addReUpdateRules(rule);
        doReUpdate(updateParam);
    }

    /**
     * A rollback has no engine metrics, so each rule is logged as successful with zero plugin time
     * and zero snapshot rows.
     */
    private static void logSuccess(BalanceLog balanceLog, List<UpdateRule> rules) {
        for (UpdateRule rule : rules) {
            balanceLog.setSuccess(rule, 0, 0);
        }
    }

    private static void logStart(BalanceLog balanceLog, List<UpdateRule> rules) {
        for (UpdateRule rule : rules) {
            balanceLog.startRule(rule);
        }
    }

    /**
     * Groups TxInfo entries by the balance table of their rule. Each new list is presized to the
     * total entry count, which covers the case where every entry belongs to one table.
     */
    private static Map<BalanceTB, List<TxInfo>> groupTxByBal(Map<Long, TxInfo> txInfo) {
        final Map<BalanceTB, List<TxInfo>> balTxs = new HashMap<>(8);
        int size = txInfo.size();
        for (TxInfo info : txInfo.values()) {
            BalanceTB bal = info.getRule().getBalanceTB();
            List<TxInfo> txs = balTxs.get(bal);
            if (txs == null) {
                txs = new ArrayList<>(size);
                balTxs.put(bal, txs);
            }
            txs.add(info);
        }
        return balTxs;
    }

    /**
     * Only synchronous entries with status 2 are reversed. The tx ids go in as a TreeSet, so each
     * table receives them deduplicated in ascending order.
     */
    private static void rollBackSyncRules(UpdateCtx ctx, Map<BalanceTB, List<TxInfo>> balTxs) {
        BalLogUtil.info("BalManager.rollBackSyncRules start");
        for (Entry<BalanceTB, List<TxInfo>> entry : balTxs.entrySet()) {
            BalanceTB bal = entry.getKey();
            List<Long> txIds = entry.getValue().stream()
                    .filter(info -> info.isSync() && info.getStatus() == 2)
                    .map(info -> info.getTxid()).collect(Collectors.toList());
            if (!txIds.isEmpty()) {
                syncRollbackBal(ctx, bal, new TreeSet<>(txIds));
            }
        }
    }

    /**
     * Runs in a new transaction that is marked for rollback on any failure. A partial reversal of
     * one balance table is therefore not committed, and the exception stops the remaining tables.
     */
    private static void syncRollbackBal(UpdateCtx ctx, BalanceTB bal, TreeSet<Long> txIds) {
        BalLogUtil.info("BalManager.syncRollbackBal start");
        try (TXHandle tx = TX.requiresNew("syncRollbackBal")) {
            try {
                BalEngineUtil.syncRollbackBal(bal, txIds);
            } catch (Throwable ex) {
                tx.markRollback();
                throw ex;
            }
        }
    }

    /**
     * Writes one async-info row for every pair of asynchronous rule and bill id. All ids are
     * allocated in one call. Example: 2 rules and 3 bills give size 6, and ids[0] to ids[5] are
     * used in rule order, then bill order. Rows are grouped by balance table. Each table first
     * registers the bill database with type "1", then inserts its rows.
     */
    private static void createAsyncInfo(UpdateCtx ctx, List<UpdateRule> asyncRules) {
        BalLogUtil.info("BalManager.createAsyncInfo start");
        final Set<Object> billIds = ctx.getBillIds();
        int size = asyncRules.size() * billIds.size();
        // With no asynchronous rules or no bill ids, size is 0 and nothing is written or
        // registered.
        if (size == 0) {
            return;
        }
        final String billEntity = ctx.getEntityNumber();
        final String op = ctx.getOp();
        final Date now = new Date();
        int xdbFlag = ctx.getXdbFlag();
        String db = ctx.getBillType().getDBRouteKey();
        int i = 0;
        long[] ids = DB.genGlobalLongIds(size);
        long userId = RequestContext.getOrCreate().getCurrUserId();
        Map<BalanceTB, List<Object[]>> asyncInfoParams = new HashMap<>(4);
        for (UpdateRule rule : asyncRules) {
            BalanceTB bal = rule.getBalanceTB();
            List<Object[]> params = asyncInfoParams.get(bal);
            if (params == null) {
                params = new ArrayList<>(size);
                asyncInfoParams.put(bal, params);
            }
            String ruleId = rule.getId();
            for (Object billId : billIds) {
                // The element order must match the column list in addAsyncInfo2BizDB.
                // notifyAsyncInfo also reads the rule id from index 2.
                params.add(new Object[]{ids[i++], billId, ruleId, rule.getBalanceNo(), billEntity, op,
                        db, xdbFlag, userId, now});
            }
        }
        String appId = ctx.getBillType().getAppId();
        DBRoute billDb = DBRoute.of(db);
        for (Entry<BalanceTB, List<Object[]>> asyncInfoParam : asyncInfoParams.entrySet()) {
            BalanceTB bal = asyncInfoParam.getKey();
            tryAddBizDBRecord(bal, appId, db, "1");
            addAsyncInfo2BizDB(ctx, bal, asyncInfoParam.getValue(), billDb);
        }
    }

    /**
     * Writes one transaction row per engine, holding the engine's tx id and balance name. Rows are
     * grouped by balance table, and each table registers the bill database with type "2" before
     * inserting.
     */
    private static void createTxInfo(UpdateCtx ctx, List<BalEngine> engines) {
        BalLogUtil.info("BalManager.createTxInfo start");
        final Date now = new Date();
        long userId = RequestContext.getOrCreate().getCurrUserId();
        int xdbFlag = ctx.getXdbFlag();
        String db = ctx.getBillType().getDBRouteKey();
        Map<BalanceTB, List<Object[]>> txParams = new HashMap<>(4);
        for (BalEngine engine : engines) {
            BalanceTB bal = engine.getRule().getBalanceTB();
            List<Object[]> params = txParams.get(bal);
            if (params == null) {
                params = new ArrayList<>(2);
                txParams.put(bal, params);
            }
            // The order matches the columns of addTx2BizDB. The publish time is left null at
            // insert.
            params.add(new Object[]{engine.getTxId(), bal.getName(),
                    db, xdbFlag, userId, now, null});
        }
        DBRoute billDb = DBRoute.of(db);
        String appId = ctx.getBillType().getAppId();
        for (Entry<BalanceTB, List<Object[]>> txParam : txParams.entrySet()) {
            BalanceTB bal = txParam.getKey();
            tryAddBizDBRecord(bal, appId, db, "2");
            addTx2BizDB(bal, txParam.getValue(), billDb);
        }
    }

    /**
     * Splits the rules. Unless this is a recalculation, rules whose balance table updates
     * asynchronously are only recorded as async-info rows, and the others get a BalEngine.
     * Transaction rows are written before any engine runs. Engines run in rule order, and the
     * first failure is logged against that rule and rethrown, which stops the rest.
     */
    private static void updateRules(BalanceLog balanceLog, UpdateCtx ctx, Collection<UpdateRule> rules,
                                    boolean isReCal) {
        boolean saveLog = balanceLog != null;
        if (saveLog) {
            balanceLog.startLog(rules, ctx);
        }
        List<BalEngine> engines = new ArrayList<>(rules.size());
        List<UpdateRule> asyncRules = new ArrayList<>(rules.size());
        for (UpdateRule rule : rules) {
            if (!isReCal && rule.getBalanceTB().isAsyncUpdate()) {
                asyncRules.add(rule);
                // Names in allAsyncBals and partAsyncBals later become NotifyMsg entries flagged
                // false and true in publishTx.
                ctx.getAllAsyncBals().add(rule.getBalanceNo());
            } else {
                engines.add(new BalEngine(ctx, rule));
                ctx.getPartAsyncBals().add(rule.getBalanceNo());
            }
        }
        createTxInfo(ctx, engines);
        UpdateRule tempRule = null;
        BalEngine tempEngine = null;
        try {
            for (BalEngine engine : engines) {
                tempEngine = engine;
                tempRule = engine.getRule();
                if (saveLog) {
                    balanceLog.startRule(tempRule);
                }
                if (isReCal) {
                    engine.doReCal();
                } else {
                    engine.doUpdate();
                }
                if (saveLog) {
                    balanceLog.setSuccess(tempRule, engine.getPluginUseTime(), engine.getSpDataCount());
                }
            }
        } catch (Throwable ex) {
            // tempEngine and tempRule point to the engine that failed, so its plugin time and
            // snapshot count go into the failure log.
            if (tempRule != null && saveLog) {
                long useTime = 0;
                int spDataCount = 0;
                if (tempEngine != null) {
                    useTime = tempEngine.getPluginUseTime();
                    spDataCount = tempEngine.getSpDataCount();
                }
                balanceLog.setFail(tempRule, useTime, spDataCount, ex);
            }
            throw ex;
        }
        // Reached only after every engine succeeded, so a failing synchronous rule leaves no
        // async-info rows behind.
        createAsyncInfo(ctx, asyncRules);
    }

    /**
     * Returns the entity of the first rule and throws as soon as any other rule names a different
     * one. An empty collection returns null.
     */
    private static String getAndCheckEntity(Collection<UpdateRule> rules) {
        String entity = null;
        for (UpdateRule rule : rules) {
            String ruleEntity = rule.getEntityNumber();
            if (entity == null) {
                entity = ruleEntity;
            } else if (!entity.equals(ruleEntity)) {
                throw new RuntimeException(ResManager.loadKDString("重算的规则集合，必须为同一个单据的规则。",
                        "BalManager_0", "bos-biz-balance"));
            }
        }
        return entity;
    }

    /**
     * Unlike rollBackSyncRules, this deletes snapshot rows for every recorded tx id, whatever its
     * sync flag or status.
     */
    private static void clearSpData(Map<BalanceTB, List<TxInfo>> balTxs) {
        BalLogUtil.info("BalManager.clearSpData start");
        for (Entry<BalanceTB, List<TxInfo>> entry : balTxs.entrySet()) {
            BalanceTB bal = entry.getKey();
            List<Long> txIds = entry.getValue().stream()
                    .map(info -> info.getTxid()).collect(Collectors.toList());
            if (!txIds.isEmpty()) {
                clearSpData(bal.getDbRoute(), String.format("DELETE FROM %s WHERE FUPDATETIME %s ",
                        bal.getTmpSnapshotTb(), QFUtil.getIdsFilter(txIds)));
            }
        }
    }

    /**
     * The delete commits in its own transaction. On failure it is marked for rollback and the
     * error propagates.
     */
    private static void clearSpData(DBRoute db, String sql) {
        try (TXHandle tx = TX.requiresNew("CLEAR_SPDATA")) {
            try {
                DB.execute(db, sql);
            } catch (Throwable ex) {
                tx.markRollback();
                throw ex;
            }
        }
    }

    /**
     * The transaction table is fetched or created in the bill database, and all rows go in one
     * batch.
     */
    private static void addTx2BizDB(BalanceTB bal, List<Object[]> params, DBRoute billDb) {
        String txTb = bal.getOrCreateTxTb(billDb);
        String sql = "INSERT INTO " + txTb
                + " (FTXID,FBAL,FDB,FXDBFLAG,FCREATERID,FCREATETIME,FPUBLISHTIME) VALUES (?,?,?,?,?,?,?) ";
        DB.executeBatch(billDb, sql, params);
    }

    /**
     * Inserts into the temporary async-info table. Any error other than a unique-key violation
     * propagates unchanged. A violation ends in throwUpdatingMsg, so the caller still fails.
     */
    private static void addAsyncInfo2BizDB(UpdateCtx ctx, BalanceTB bal,
                                           List<Object[]> params, DBRoute billDb) {
        try {
            String asyncInfoTb = bal.getOrCreateTempAsyncInfoTb(billDb);
            String sql = "INSERT INTO " + asyncInfoTb
                    + " (FID,FBILLID,FRULEID,FBAL,FBILLENTITY,FOP,FDB,FXDBFLAG,FCREATERID,FCREATETIME) VALUES (?,?,?,?,?,?,?,?,?,?) ";
            DB.executeBatch(billDb, sql, params);
        } catch (Exception ex) {
            if (!BalLogUtil.isUniqueError(ex)) {
                throw ex;
            }
            /* 异步信息已存在：先立即重算已存在的数据，再提示正在更新 */
            notifyAsyncInfo(ctx, bal, params, billDb);
            BalEngineUtil.throwUpdatingMsg(ctx, true);
        }
    }

    /**
     * 查出异步表中已存在的数据，按规则和操作分组后立即重算。
     * 重算后比对异步表，数据已被其他请求处理时回滚。
     */
    private static void notifyAsyncInfo(UpdateCtx ctx, BalanceTB bal, List<Object[]> params, DBRoute billDb) {
        // When the balance configuration disables this, nothing is recalculated and only the
        // updating message is thrown by the caller.
        if (!BalConfig.loadBalConfig(bal.getName()).isNotityAsyncInfo4Op()) {
            return;
        }
        BalLogUtil.info("BalManager.notifyAsyncInfo start");
        Set<String> ruleIds = new HashSet<>(4);
        for (Object[] param : params) {
            ruleIds.add((String) param[2]);
        }
        Map<String, ReUpdateMsg> reUpdateMsgMap = new HashMap<>(4);
        // Reads the non-temporary async-info table for these rule ids and bill ids, grouping the
        // rows by rule and op.
        try (TXHandle tx = TX.requiresNew("notifyAsyncInfo")) {
            String sql = " SELECT FID, FBILLID,FRULEID,FOP FROM " + bal.getOrCreateAsyncInfoTb(billDb)
                    + " WHERE FRULEID " + QFUtil.getIdsFilter(ruleIds, true)
                    + " AND FBILLID " + QFUtil.getIdsFilter(ctx.getBillIds());
            try (DataSet datas = DB.queryDataSet("BalManager.notifyAsyncInfo", billDb, sql)) {
                RowMeta rowMeta = datas.getRowMeta();
                int fbillIdIdx = rowMeta.getFieldIndex("FBILLID");
                int fruleIdx = rowMeta.getFieldIndex("FRULEID");
                int fopIdx = rowMeta.getFieldIndex("FOP");
                int fidIdx = rowMeta.getFieldIndex("FID");
                for (Row data : datas) {
                    // The group key is the rule id concatenated with the op, e.g. rule "R1" with
                    // op "save" gives "R1save". Each group collects its bill ids and row ids.
                    String ruleAndOp = data.getString(fruleIdx) + data.getString(fopIdx);
                    ReUpdateMsg reUpdateMsg = reUpdateMsgMap.computeIfAbsent(ruleAndOp, key -> new ReUpdateMsg(billDb,
                            UpdateRuleCache.getUpdateRuleFromCache(data.getString(fruleIdx)),
                            data.getString(fopIdx)));
                    reUpdateMsg.getBillIds().add(data.getLong(fbillIdIdx));
                    reUpdateMsg.getIds().add(data.getLong(fidIdx));
                    reUpdateMsgMap.put(ruleAndOp, reUpdateMsg);
                }
            }

        }
        // Each group is recalculated separately. A failing group is logged and does not stop the
        // others.
        for (ReUpdateMsg param : reUpdateMsgMap.values()) {
            try {
                notifyAsyncInfoUpdateNow(param);
            } catch (Throwable ex) {
                BalLogUtil.saveError("BalManager", String.valueOf(param), "notifyAsyncInfo", ex);
            }
        }
    }

    /**
     * Recalculates the group in a new transaction, then checks that its async rows still exist. If
     * they are gone, checkMsgExists marks the transaction for rollback. The rows are deleted after
     * the transaction closes, and only when the check succeeded.
     */
    private static void notifyAsyncInfoUpdateNow(ReUpdateMsg reUpdateMsg) {
        BalLogUtil.info("BalManager.notifyAsyncInfoUpdateNow start");
        try (TXHandle tx = TX.requiresNew("notifyAsyncInfoUpdateNow")) {
            try {
                BalReUpdateParam updateParam = new BalReUpdateParam(reUpdateMsg.getBillIds(), null, false);
                updateParam.addReUpdateRules(reUpdateMsg.rule);
                updateParam.setOp(reUpdateMsg.op);
                doReUpdate(updateParam);
                checkMsgExists(reUpdateMsg, tx);
            } catch (Throwable ex) {
                tx.markRollback();
                throw ex;
            }
        }
        clearUpdateInfo(reUpdateMsg);
    }

    /**
     * Starts by treating every id as missing and removes each id found in the async-info table.
     * Example: ids {1,2,3} with rows 1 and 3 found leave {2}. The transaction is then marked for
     * rollback, a warning is saved and msgSuccess is set to false.
     */
    public static void checkMsgExists(ReUpdateMsg param, TXHandle tx) {
        Set<Object> ids = param.getIds();
        String sql = "SELECT FID FROM "
                + param.rule.getBalanceTB().getOrCreateAsyncInfoTb(param.occDb)
                + " WHERE FID " + QFUtil.getIdsFilter(ids);
        Set<Object> errorIds = new HashSet<>(ids);
        try (DataSet dataSet = DB.queryDataSet("checkMsgExists",
                param.occDb, sql)) {
            int idx = dataSet.getRowMeta().getFieldIndex("FID");
            for (Row row : dataSet) {
                errorIds.remove(row.getLong(idx));
            }
        }
        if (errorIds.size() > 0) {
            tx.markRollback();
            String msg = ResManager.loadKDString("警告信息：单据已在其他请求处理完毕，当前请求不能重复处理，已回滚。",
                    "BalManager_1", "bos-biz-balance");
            BalLogUtil.saveWarn("BalManager", "param=" + param + ", errorIds=" + errorIds,
                    "checkMsgExist", msg);
            param.setMsgSuccess(false);
        } else {
            param.setMsgSuccess(true);
        }
    }

    public static void clearUpdateInfo(ReUpdateMsg param) {
        BalLogUtil.info("BalManager.clearUpdateInfo start: msgSuccess={},ids.size={}",
                param.isMsgSuccess(), param.getIds().size());
        // With no ids there is nothing to delete, and with a failed check the rows stay for later
        // processing.
        if (param.getIds().size() == 0) {
            return;
        }
        if (param.isMsgSuccess()) {
            try (TXHandle tx = TX.requiresNew("clearUpdateInfo")) {
                String sql = "DELETE FROM " + param.rule.getBalanceTB().getOrCreateAsyncInfoTb(param.occDb)
                        + " WHERE FID " + QFUtil.getIdsFilter(param.getIds());
                try {
                    DB.execute(param.occDb, sql);
                } catch (Throwable ex) {
                    tx.markRollback();
                    throw ex;
                }
            }
        }
    }

    /**
     * Inserts a bal_occurred_dbs record for the database, balance and type only if none exists, in
     * its own transaction. A concurrent insert can still pass the existence check. The resulting
     * unique-key violation is logged and not thrown, and any other error is rethrown.
     */
    private static void addBizDBRecord(String balName, String appId, String dbKey, String type) {
        BalLogUtil.info("BalManager.addBizDBRecord start");
        QFilter fs = new QFilter("db", "=", dbKey)
                .and("bal", "=", balName)
                .and("type", "=", type);
        if (!QueryServiceHelper.exists("bal_occurred_dbs", fs.toArray())) {
            try (TXHandle tx = TX.requiresNew("ADD_BIZ_DB_RECORD")) {
                try {
                    DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bal_occurred_dbs");
                    record.set("bal", balName);
                    record.set("db", dbKey);
                    record.set("app", appId);
                    record.set("type", type);
                    record.set("creater", RequestContext.getOrCreate().getCurrUserId());
                    record.set("createtime", new Date());
                    SaveServiceHelper.save(new DynamicObject[]{record});
                } catch (Throwable ex) {
                    tx.markRollback();
                    if (BalLogUtil.isUniqueError(ex)) {
                        /* 唯一异常只记录日志，不抛出 */
                        BalLogUtil.saveError("BalManager", String.format("dbKey=%s", dbKey), "addBizDBRecord", ex);
                    } else {
                        throw ex;
                    }
                }
            }
        }
    }

    /**
     * 每个余额表按应用和类型只注册一次。
     */
    private static void tryAddBizDBRecord(BalanceTB bal, String appId, String dbKey, String type) {
        // The key joins appId and type only, e.g. app "fi" with type "2" gives "fi2". dbKey is not
        // part of it.
        String cacheKey = appId + type;
        // putIfAbsent returns null only for the first caller, so only one caller per key writes
        // the record.
        if (bal.getOccAppCache().putIfAbsent(cacheKey, cacheKey) == null) {
            try {
                addBizDBRecord(bal.getName(), appId, dbKey, type);
            } catch (Throwable ex) {
                // A failed write frees the key, so a later caller registers the record again.
                bal.getOccAppCache().remove(cacheKey);
                throw ex;
            }
        }
    }

    /**
     * 程序加载更新规则集合。
     *
     * @param balanceTB —— 余额表
     * @return —— 存余额表的更新规则
     */
    public static List<UpdateRule> loadUpdateRule(String balanceTB) {
        // Returns an unmodifiable list, which is empty when the balance table is disabled.
        BalanceTB bal = BalanceTB.getBalanceTB(balanceTB);
        List<UpdateRule> matchRules = new ArrayList<>();
        if (bal.isEnable()) {
            matchRules = UpdateRuleCache.getUpdateRuleByBal(balanceTB, null);
        }
        return Collections.unmodifiableList(matchRules);
    }

    private static List<UpdateRule> loadUpdateRule(String srcBillNumber, final String op) {
        // Keeps rules that are enabled, match the op and belong to an enabled balance table.
        List<UpdateRule> rules = UpdateRuleCache.getUpdateRuleByBill(srcBillNumber, new IRuleFilter() {
            @Override
            public boolean filter(UpdateRule rule) {
                return rule.isEnable() && rule.isMatchUpdate(op)
                        && rule.getBalanceTB().isEnable();
            }
        });
        BalLogUtil.info("BalManager.loadUpdateRule size = " + rules.size());
        return rules;
    }

    /**
     * 告之消费者，有新的数据处理。
     */
    static void publishTx(UpdateCtx ctx) {
        // A null ctx publishes nothing. Balance names from partAsyncBals are flagged true and
        // names from allAsyncBals false.
        if (ctx != null) {
            MainEntityType billType = ctx.getBillType();
            String dbKey = billType.getDBRouteKey();
            String appId = billType.getAppId();
            List<NotifyMsg> notifyMsgs = new ArrayList<>(4);
            for (String bal : ctx.getPartAsyncBals()) {
                notifyMsgs.add(new NotifyMsg(dbKey, appId, bal, true));
            }
            for (String bal : ctx.getAllAsyncBals()) {
                notifyMsgs.add(new NotifyMsg(dbKey, appId, bal, false));
            }
            notifyMQConsumer(notifyMsgs);
        }
    }

    public static void notifyMQConsumer(Collection<NotifyMsg> notifyMsgs) {
        if (notifyMsgs != null) {
            notifyMQConsumer(notifyMsgs.toArray(new NotifyMsg[0]));
        }
    }

    /**
     * With MQ enabled, each message is published as JSON to a publisher partitioned by app id, and
     * the publisher is closed even if publishing fails. Otherwise each message is sent through a
     * "mockNotifyMsg" service call on its app.
     */
    public static void notifyMQConsumer(NotifyMsg... notifyMsgs) {
        if (notifyMsgs == null || notifyMsgs.length == 0) {
            return;
        }
        boolean useMQ = BalConfig.isServiceByMQ();
        BalLogUtil.info("BalManager.notifyMQConsumer start: " + Arrays.toString(notifyMsgs) + ",useMQ: " + useMQ);
        if (useMQ) {
            MessagePublisher pub = null;
            try {
                pub = MQFactory.get().createPartitionPublisher("bal_queue",
                        "bal.tx_notify", PartitionStrategy.APP_ID);
                for (NotifyMsg info : notifyMsgs) {
                    pub.publish(JSON.toJSONString(info), info.getAppId());
                }
            } finally {
                if (pub != null) {
                    pub.close();
                }
            }
        } else {
            for (NotifyMsg info : notifyMsgs) {
                BalServiceHelper.invokeBalService(info.getAppId(), "mockNotifyMsg", JSON.toJSONString(info));
            }
        }
        BalLogUtil.info("BalManager.notifyMQConsumer end");
    }

    /**
     * Returns false without polling when another holder has the lock. The lock is released when
     * the try block closes.
     */
    public static boolean pollingAllTxs() {
        BalLogUtil.info("BalManager.pollingAllTxs start");
        try (DLock lock = DLock.create("bal_pollingAllTxs")) {
            boolean canDo = lock.tryLock();
            if (canDo) {
                BalEngineUtil.pollingAllTxs();
            }
            return canDo;
        }
    }
}
