/*
 * moveAndUpdate is the only entry point. It loads the configuration and the column positions that
 * later steps read, then runs handleTx for each transaction id in ascending order, and finally
 * runs clearTxs for the transactions that succeeded. handleTx pages through the rows by id and
 * passes each page to moveRows or discardRows. Both of these start with claimTpRows and reuse
 * SpDataHandle4Sync.BalUpdater to sum the rows into the balance, with rollback true only when
 * discarding.
 */
package kd.bos.bal.business.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.bal.business.core.SpDataHandle4Sync.BalUpdater;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.QFUtil;
import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.trace.util.TraceIdUtil;

/**
 * 异步处理事务的临时快照数据
 * <p>有效(已提交)的事务：未同步的数据更新到余额，新数据写入正式快照(状态A)，被替换的快照改为状态B，再清除事务记录和更新中标记；
 * 无效(已回滚)的事务：回滚已同步的余额，清除更新中标记。临时快照都会删除。
 * <p>每个事务分页处理，每页一个新事务；失败只中止该事务，记录日志并置 {@link #hasError}。
 */
class SpDataHandle4Async {

    /**
     * 快照状态：有效
     */
    private static final String STATUS_VALID = "A";

    /**
     * 快照状态：已被替换(回滚)，由清理任务删除
     */
    private static final String STATUS_REPLACED = "B";

    /**
     * Columns that exist only in the temporary snapshot table; they are taken out of the balance's
     * insert columns when a snapshot insert statement is built without a rule.
     */
    private static final String[] TP_ONLY_COLS = {"readtype", "movetype", "coverflag", "sync"};

    private final DBRoute billDB;
    private final BalanceTB bal;
    private final TreeSet<Long> txIds;
    private final boolean valid;

    /**
     * 处理过程中出现了错误
     */
    boolean hasError;

    private BalConfig cfg;
    /**
     * Maps each insert column name to its position in a queried row; moveAndUpdate sets it and get
     * reads it, so the row helpers may only run after moveAndUpdate has started.
     */
    private Map<String, Integer> colIdx;
    private final Map<String, UpdateRule> rules = new HashMap<>(4);

    SpDataHandle4Async(DBRoute billDB, BalanceTB bal, TreeSet<Long> txIds, boolean valid) {
        this.billDB = billDB;
        this.bal = bal;
        this.txIds = txIds;
        this.valid = valid;
    }

    void moveAndUpdate() {
        BalLogUtil.info("SpDataHandle4Async.moveAndUpdate start: bal = {}, txIds = {}, valid = {}",
            this.bal.getName(), this.txIds, this.valid);
        this.cfg = BalConfig.loadBalConfig(this.bal.getName());
        this.colIdx = SpDataHandle4Sync.indexCols(this.bal);
        List<Long> doneTxs = new ArrayList<>(this.txIds.size());
        List<String> failMsgs = new ArrayList<>(2);
        // Transactions are handled in ascending order, so later cover values win.
        for (Long txId : this.txIds) {
            TaskResult result = this.handleTx(txId);
            if (result.isSucces()) {
                doneTxs.add(txId);
            } else {
                this.hasError = true;
                // For a failed transaction the result message holds the current trace id, so the
                // end log lists trace ids that can be matched to the saved errors.
                failMsgs.add(result.getMsg());
            }
        }
        // Failed transactions are left out of the clearing, so their transaction records and
        // updating marks remain.
        if (!doneTxs.isEmpty()) {
            this.clearTxs(doneTxs);
        }
        BalLogUtil.info("SpDataHandle4Async.moveAndUpdate end: done = {}, hasError = {}, traceIds = {}",
            doneTxs.size(), this.hasError, failMsgs);
    }

    private TaskResult handleTx(long txId) {
        try {
            // A page shorter than top ends the loop. With top 1000, 2500 rows take pages of 1000,
            // 1000 and 500, while exactly 2000 rows need a third, empty page.
            int top = this.cfg.getMoveMaxQueryBatch();
            Long lastId = null;
            int size;
            do {
                // Each page commits on its own, so a failure on a later page leaves the earlier
                // pages applied and their temporary rows already deleted.
                try (TXHandle tx = TX.requiresNew(this.valid ? "SpDataHandle4Async.move" : "SpDataHandle4Async.discard")) {
                    try {
                        List<Object[]> rows = SpDataHandle4Sync.queryTpData(this.bal, txId, null, lastId, top);
                        size = rows.size();
                        if (size > 0) {
                            lastId = SpDataHandle4Sync.toLong(this.get(rows.get(size - 1), "id"));
                            if (this.valid) {
                                this.moveRows(txId, rows);
                            } else {
                                this.discardRows(txId, rows);
                            }
                        }
                    } catch (Throwable e) {
                        // Marked before rethrowing so that the page's claim, balance update and
                        // snapshot writes are undone together when the handle closes.
                        tx.markRollback();
                        throw e;
                    }
                }
            } while (size >= top);
            return new TaskResult(true, String.valueOf(txId));
        } catch (Throwable e) {
            BalLogUtil.saveError("SpDataHandle4Async",
                "bal=" + this.bal.getName() + ",txId=" + txId + ",valid=" + this.valid, "handleTx", e);
            return new TaskResult(false, TraceIdUtil.getCurrentTraceIdString());
        }
    }

    private Object get(Object[] row, String col) {
        return row[this.colIdx.get(col)];
    }

    /**
     * 更新余额并迁移到正式快照
     */
    private void moveRows(long txId, List<Object[]> rows) {
        this.claimTpRows(txId, rows);
        BalUpdater updater = new BalUpdater(this.bal, this.cfg, false);
        Map<String, List<Object[]>> newRows = new LinkedHashMap<>(4);
        List<Object[]> replacedParams = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            // Rows with fsync '1' were already written to the balance by the synchronous update
            // inside the business transaction, so only the other rows are added here.
            if (!SpDataHandle4Sync.SYNC.equals(SpDataHandle4Sync.toStr(this.get(row, "sync")))) {
                updater.add(row);
            }
            Object id = this.get(row, "id");
            // New rows are grouped by update rule id so that each rule's own insert statement is
            // used. The id of any other row is bound as the fid of a snapshot row that is set to
            // status B.
            if (SpDataHandle4Sync.MOVE_NEW.equals(SpDataHandle4Sync.toStr(this.get(row, "movetype")))) {
                newRows.computeIfAbsent(SpDataHandle4Sync.toStr(this.get(row, "updaterule")), ruleId -> new ArrayList<>(16))
                    .add(row);
            } else {
                replacedParams.add(new Object[] {STATUS_REPLACED, id});
            }
        }
        updater.update();
        this.insertSnapshot(newRows);
        int batchSize = this.cfg.getMoveTpDataBatch();
        DBRoute db = this.bal.getDbRoute();
        SpDataHandle4Sync.executeBatch(db, "UPDATE " + this.bal.getSnapshotTb() + " SET fstatus = ? WHERE fid = ?",
            replacedParams, batchSize);
    }

    /**
     * 回滚已同步更新的余额并删除临时快照
     */
    private void discardRows(long txId, List<Object[]> rows) {
        this.claimTpRows(txId, rows);
        // rollback true makes BalUpdater negate quantities and skip cover values, so only the rows
        // already applied (fsync '1') are reversed.
        BalUpdater updater = new BalUpdater(this.bal, this.cfg, true);
        for (Object[] row : rows) {
            if (SpDataHandle4Sync.SYNC.equals(SpDataHandle4Sync.toStr(this.get(row, "sync")))) {
                updater.add(row);
            }
        }
        updater.update();
    }

    /**
     * 先删除本页的临时快照数据，以此占有这些数据
     * <p>The delete locks the rows; a concurrent handler of the same transaction (the notify
     * consumer and an operation's tryHandleVaildTx may meet) waits for it and then deletes fewer
     * rows than it read, so it rolls back instead of applying the rows a second time.
     */
    private void claimTpRows(long txId, List<Object[]> rows) {
        List<Object[]> delParams = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            delParams.add(new Object[] {txId, this.get(row, "id")});
        }
        String sql = "DELETE FROM " + this.bal.getTmpSnapshotTb() + " WHERE fupdatetime = ? AND fid = ?";
        // fupdatetime holds the transaction id, as in the query filter. If 500 rows were read but
        // only 480 were deleted, the exception rolls back the whole page.
        if (SpDataHandle4Sync.executeBatch(this.bal.getDbRoute(), sql, delParams, this.cfg.getMoveTpDataBatch())
            != delParams.size()) {
            throw new KDBizException(ResManager.loadKDString("临时快照数据已被其他请求处理，本次处理回滚，txId={0}。",
                "SpDataHandle4Async_0", "bos-biz-balance", txId));
        }
    }

    /**
     * 按规则写入正式快照表：规则的插入语句只写规则更新的数量字段(名称为 数量字段_sp)
     */
    private void insertSnapshot(Map<String, List<Object[]>> newRows) {
        int batchSize = this.cfg.getMoveTpDataBatch();
        for (Map.Entry<String, List<Object[]>> entry : newRows.entrySet()) {
            UpdateRule rule = this.getRule(entry.getKey());
            String sql;
            List<String> cols;
            if (rule != null) {
                sql = rule.getInsertSql();
                cols = rule.getInsertCols();
            } else {
                // Without the rule (deleted meanwhile) every snapshot column of the balance is written.
                cols = new ArrayList<>(this.bal.getInsertCols());
                List<String> fields = new ArrayList<>(this.bal.getInsertFields());
                for (String tpCol : TP_ONLY_COLS) {
                    int idx = cols.indexOf(tpCol);
                    cols.remove(idx);
                    fields.remove(idx);
                }
                sql = buildInsertSql(this.bal.getSnapshotTb(), fields);
            }
            List<Object[]> params = new ArrayList<>(entry.getValue().size());
            for (Object[] row : entry.getValue()) {
                // parseParams picks values by the insert column names; toSpValues provides both
                // the plain names and the snapshot quantity names, so either column list finds its
                // values.
                params.add(BalEngineUtil.parseParams(this.toSpValues(row), cols));
            }
            SpDataHandle4Sync.executeBatch(this.bal.getDbRoute(), sql, params, batchSize);
        }
    }

    private static String buildInsertSql(String table, List<String> fields) {
        StringBuilder sql = new StringBuilder(" INSERT INTO ").append(table).append(" (");
        sql.append(String.join(",", fields)).append(") VALUES (");
        for (int i = 0; i < fields.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        return sql.append(')').toString();
    }

    /**
     * Values by insert column name; quantities also under their snapshot name (qty_sp), which the
     * rule's insert statement uses.
     */
    private Map<String, Object> toSpValues(Object[] row) {
        Map<String, Object> values = new HashMap<>(this.colIdx.size() * 2);
        for (Map.Entry<String, Integer> entry : this.colIdx.entrySet()) {
            values.put(entry.getKey(), row[entry.getValue()]);
        }
        for (String qtyCol : BalEngineUtil.getBalQtyCols(this.bal)) {
            values.put(BalanceTB.parse2SnapName(qtyCol), row[this.colIdx.get(qtyCol)]);
        }
        values.put("status", STATUS_VALID);
        return values;
    }

    private UpdateRule getRule(String ruleId) {
        // containsKey is used instead of a null check so that a rule missing from the cache is
        // looked up only once and then stays null.
        if (!this.rules.containsKey(ruleId)) {
            this.rules.put(ruleId, UpdateRuleCache.getUpdateRuleFromCache(ruleId));
        }
        return this.rules.get(ruleId);
    }

    /**
     * 清除已处理事务的事务记录和更新中标记
     */
    private void clearTxs(List<Long> doneTxs) {
        String txFs = QFUtil.getIdsFilter(doneTxs);
        try {
            // Transaction records are cleared only for committed transactions, while updating
            // marks are cleared in both cases.
            if (this.valid) {
                BalEngineUtil.clearBizTxs(this.bal, this.billDB, txFs);
            }
            BalEngineUtil.clearUpdating(txFs);
        } catch (Throwable e) {
            this.hasError = true;
            BalLogUtil.saveError("SpDataHandle4Async", "bal=" + this.bal.getName() + ",txs=" + doneTxs, "clearTxs", e);
        }
    }
}
