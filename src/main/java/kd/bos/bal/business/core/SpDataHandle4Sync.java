/*
 * moveAndUpdate reads the fsync '1' temporary rows of each transaction page by page and feeds them
 * into one BalUpdater. The updater sums quantities per keycol and period and keeps the latest
 * cover value per column. Its update method then locks the touched keys and runs the balance
 * table's update statements with named parameters. After a forward update the transaction ids are
 * registered through BalEngineUtil.addTx2ThreadLocal. SpDataHandle4Async also uses the static
 * helpers and BalUpdater, so the column order of queryTpData and the positions from indexCols must
 * stay in step.
 */
package kd.bos.bal.business.core;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowUtil;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.balance.BizDataType;

/**
 * 同步更新余额：读取事务的临时快照数据(fsync='1')，按keycol(及期间)汇总后更新余额表
 * <p>在调用方事务中执行，数据留在临时快照表(提交后由 SpDataHandle4Async 迁移，回滚后由 BalManager 删除)；
 * 回滚时数量取反，覆盖字段不变。
 */
class SpDataHandle4Sync {

    /**
     * fsync: the row is already in the balance
     */
    static final String SYNC = "1";

    /**
     * fmovetype: new snapshot row ('0' carries the id of the snapshot row it replaces)
     */
    static final String MOVE_NEW = "1";

    /**
     * fcoverflag: the row's cover values are written to the balance
     */
    static final String COVER = "1";

    /**
     * Parameter names for the year range bound into a period balance's statements; buildParams
     * derives their values from the period.
     */
    private static final String PER_YEAR_START = "per_year_start";
    private static final String PER_YEAR_END = "per_year_end";

    private final BalanceTB bal;
    private final TreeSet<Long> txIds;
    /**
     * When true, already applied rows are reversed: quantities are negated and cover values are
     * ignored.
     */
    private final boolean rollback;

    SpDataHandle4Sync(BalanceTB bal, TreeSet<Long> txIds, boolean rollback) {
        this.bal = bal;
        this.txIds = txIds;
        this.rollback = rollback;
    }

    void moveAndUpdate() {
        BalLogUtil.info("SpDataHandle4Sync.moveAndUpdate start: bal = {}, txIds = {}, rollback = {}",
            this.bal.getName(), this.txIds, this.rollback);
        BalConfig cfg = BalConfig.loadBalConfig(this.bal.getName());
        // One updater serves all transactions, so totals for the same key from several
        // transactions merge into a single parameter row per key.
        BalUpdater updater = new BalUpdater(this.bal, cfg, this.rollback);
        int top = cfg.getMoveMaxQueryBatch();
        for (Long txId : this.txIds) {
            // Pages through the rows of the transaction by id; the totals are kept per key only.
            Long lastId = null;
            List<Object[]> rows;
            do {
                rows = queryTpData(this.bal, txId, SYNC, lastId, top);
                for (Object[] row : rows) {
                    updater.add(row);
                }
                if (!rows.isEmpty()) {
                    lastId = updater.getId(rows.get(rows.size() - 1));
                }
            } while (rows.size() >= top);
        }
        updater.update();
        // Only a forward update registers the transactions, and the rollback path leaves the
        // thread local unchanged.
        if (!this.rollback) {
            for (Long txId : this.txIds) {
                BalEngineUtil.addTx2ThreadLocal(this.bal.getName(), txId);
            }
        }
        BalLogUtil.info("SpDataHandle4Sync.moveAndUpdate end");
    }

    /**
     * 查询一个事务的临时快照数据
     * <p>Each row holds the values of {@link BalanceTB#getInsertFields()} in that order (see
     * {@link #indexCols(BalanceTB)}); at most top rows with an id above afterId, ordered by id.
     * @param sync null for all rows, else the fsync value
     */
    static List<Object[]> queryTpData(BalanceTB bal, long txId, String sync, Long afterId, int top) {
        // TOP together with the fid filter and ORDER BY fid gives keyset paging: each call resumes
        // after the largest id already read.
        StringBuilder sql = new StringBuilder("SELECT TOP ").append(top).append(' ');
        sql.append(String.join(",", bal.getInsertFields()));
        sql.append(" FROM ").append(bal.getTmpSnapshotTb()).append(" WHERE fupdatetime = ?");
        List<Object> params = new ArrayList<>(3);
        params.add(txId);
        if (sync != null) {
            sql.append(" AND fsync = ?");
            params.add(sync);
        }
        if (afterId != null) {
            sql.append(" AND fid > ?");
            params.add(afterId);
        }
        sql.append(" ORDER BY fid");
        List<Object[]> rows = new ArrayList<>(16);
        // Rows are copied into arrays so they outlive the data set, which is closed when the try
        // block ends.
        try (DataSet datas = DB.queryDataSet("SpDataHandle.queryTpData", bal.getDbRoute(), sql.toString(), params.toArray())) {
            for (Row row : datas) {
                rows.add(RowUtil.toArray(row));
            }
        }
        return rows;
    }

    /**
     * Position of each insert column (id, keycol, sync, qty columns, ...) in a row of queryTpData.
     */
    static Map<String, Integer> indexCols(BalanceTB bal) {
        List<String> cols = bal.getInsertCols();
        Map<String, Integer> colIdx = new HashMap<>(cols.size());
        for (int i = 0; i < cols.size(); i++) {
            // Positions match the query only because getInsertCols is in the same order as
            // getInsertFields, which queryTpData selects.
            colIdx.put(cols.get(i), i);
        }
        return colIdx;
    }

    /**
     * Runs the statement in batches of batchSize parameter rows; returns the number of rows changed.
     */
    static long executeBatch(DBRoute db, String sql, List<Object[]> params, int batchSize) {
        long changed = 0;
        int size = params.size();
        for (int from = 0; from < size; from += batchSize) {
            // The sublist is copied so each batch is an independent list. For example, 2500
            // parameter rows with batchSize 1000 give batches of 1000, 1000 and 500.
            List<Object[]> batch = new ArrayList<>(params.subList(from, Math.min(size, from + batchSize)));
            for (int count : DB.executeBatch(db, sql, batch)) {
                // The per-row counts are summed; the claim in SpDataHandle4Async compares this sum
                // with the number of rows it read.
                changed += count;
            }
        }
        return changed;
    }

    static long toLong(Object value) {
        // Expects a non-null Number.
        return ((Number) value).longValue();
    }

    static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        // Null counts as zero, so a missing quantity adds nothing; other numeric types are
        // converted through their string form.
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    static String toStr(Object value) {
        // Trimmed so padded values still compare equal to the one-character flag constants.
        return value == null ? null : value.toString().trim();
    }

    /**
     * 按keycol(期间余额按keycol和期间)汇总临时快照数据，并用余额表的更新语句写入余额
     * <p>The BalanceTB statements are bound by parameter name (for a period balance also q_in, q_out,
     * q_bal and the year range; each cover column with its flag). Keys are locked and written in
     * keycol order.
     */
    static final class BalUpdater {
        private final BalanceTB bal;
        private final BalConfig cfg;
        private final boolean rollback;
        private final Map<String, Integer> colIdx;
        private final Set<String> qtyCols;
        private final List<String> coverCols;
        private final Set<String> initCols;
        private final String periodCol;
        /**
         * Cover columns each rule writes; a rule only overwrites the cover columns it maps.
         */
        private final Map<String, Set<String>> ruleCoverCols = new HashMap<>(4);
        /**
         * Maps keycol to period to totals. Both levels are sorted, so update and lockKeycols visit
         * keys in keycol order and, within one keycol, in period order.
         */
        private final TreeMap<String, TreeMap<Integer, Agg>> aggs = new TreeMap<>();

        BalUpdater(BalanceTB bal, BalConfig cfg, boolean rollback) {
            this.bal = bal;
            this.cfg = cfg;
            this.rollback = rollback;
            this.colIdx = indexCols(bal);
            this.qtyCols = BalEngineUtil.getBalQtyCols(bal);
            this.coverCols = new ArrayList<>(bal.getCoverCols());
            // INIT columns are read only for period balances; buildParams derives their _in, _out
            // and _bal parameters.
            this.initCols = bal.isPerBal() ? bal.getColsByDataType(BizDataType.INIT) : new HashSet<>(0);
            this.periodCol = bal.isPerBal() ? bal.getPeriodCol() : null;
        }

        Object get(Object[] row, String col) {
            return row[this.colIdx.get(col)];
        }

        long getId(Object[] row) {
            return toLong(this.get(row, "id"));
        }

        void add(Object[] row) {
            String keycol = toStr(this.get(row, "keycol"));
            Object periodVal = this.periodCol == null ? null : this.get(row, this.periodCol);
            // Non-period balances always use period 0, so each keycol gets a single Agg.
            int period = periodVal == null ? 0 : ((Number) periodVal).intValue();
            Agg agg = this.aggs.computeIfAbsent(keycol, key -> new TreeMap<>())
                .computeIfAbsent(period, per -> new Agg(keycol, per, this.coverCols.size()));
            for (String qtyCol : this.qtyCols) {
                BigDecimal qty = toDecimal(this.get(row, qtyCol));
                // Zero quantities are skipped, so a row holding only zeros creates an Agg that
                // isQtyChanged still reports as unchanged.
                if (qty.signum() != 0) {
                    agg.addQty(qtyCol, this.rollback ? qty.negate() : qty);
                }
            }
            // Cover values apply only to forward updates, only when the balance has cover columns
            // and the row's coverflag is '1', and only to the columns mapped by the row's rule.
            if (!this.rollback && !this.coverCols.isEmpty() && COVER.equals(toStr(this.get(row, "coverflag")))) {
                Set<String> covers = this.getRuleCoverCols(toStr(this.get(row, "updaterule")));
                // updatetime holds the transaction id, which is the first ordering key when
                // deciding which row's cover value wins.
                long txId = toLong(this.get(row, "updatetime"));
                long id = this.getId(row);
                for (int i = 0; i < this.coverCols.size(); i++) {
                    String coverCol = this.coverCols.get(i);
                    if (covers.contains(coverCol)) {
                        agg.setCover(i, this.get(row, coverCol), txId, id);
                    }
                }
            }
        }

        private Set<String> getRuleCoverCols(String ruleId) {
            Set<String> covers = this.ruleCoverCols.get(ruleId);
            if (covers == null) {
                UpdateRule rule = UpdateRuleCache.getUpdateRuleFromCache(ruleId);
                // A missing rule gives an empty set, so its rows change no cover column; the empty
                // set is cached, so the message is logged once per rule id.
                covers = rule == null ? new HashSet<>(0) : rule.getCoverCol4Update();
                if (rule == null) {
                    BalLogUtil.info("SpDataHandle.getRuleCoverCols: rule {} not found, cover columns are kept", ruleId);
                }
                this.ruleCoverCols.put(ruleId, covers);
            }
            return covers;
        }

        void update() {
            List<Agg> changed = new ArrayList<>(this.aggs.size());
            for (TreeMap<Integer, Agg> periods : this.aggs.values()) {
                for (Agg agg : periods.values()) {
                    // Keys whose totals net to zero and that set no cover value are dropped. For
                    // example, +5 in one transaction and -5 in another for the same key and period
                    // produce no statement.
                    if (agg.isQtyChanged() || agg.isCoverChanged()) {
                        changed.add(agg);
                    }
                }
            }
            BalLogUtil.info("SpDataHandle.BalUpdater.update: bal = {}, keys = {}, rollback = {}", this.bal.getName(),
                changed.size(), this.rollback);
            if (changed.isEmpty()) {
                return;
            }
            // Locks are taken before any update statement so that every writer locks its keys in
            // the same sorted keycol order.
            this.lockKeycols(changed);
            Date now = new Date();
            List<Map<String, Object>> values = new ArrayList<>(changed.size());
            for (Agg agg : changed) {
                values.add(this.buildParams(agg, now));
            }
            Set<String> qtyParams = this.getQtyParamNames();
            Set<String> coverFlags = new HashSet<>(this.coverCols.size());
            for (String coverCol : this.coverCols) {
                coverFlags.add(BalanceTB.parseCoverFlag(coverCol));
            }
            int batchSize = this.bal.isPerBal() ? this.cfg.getMoveUpdatePerBatch() : this.cfg.getMoveUpdateRealBatch();
            DBRoute db = this.bal.getDbRoute();
            // Each entry pairs a statement with the parameter names it binds, in binding order.
            for (Map.Entry<String, List<String>> entry : this.getUpdateSqls().entrySet()) {
                List<String> cols = entry.getValue();
                // touchQty and touchCover tell which kinds of change a statement writes, and they
                // decide per key whether that key is bound.
                boolean touchQty = containsAny(cols, qtyParams);
                boolean touchCover = containsAny(cols, coverFlags);
                List<Object[]> params = new ArrayList<>(changed.size());
                for (int i = 0; i < changed.size(); i++) {
                    Agg agg = changed.get(i);
                    // A statement runs only for keys it changes; a modify-time-only statement runs
                    // for every changed key.
                    boolean need = (!touchQty && !touchCover) || (touchQty && agg.isQtyChanged())
                        || (touchCover && agg.isCoverChanged());
                    if (need) {
                        params.add(BalEngineUtil.parseParams(values.get(i), cols));
                    }
                }
                // Runs even when params is empty, in which case executeBatch sends nothing.
                executeBatch(db, entry.getKey(), params, batchSize);
            }
        }

        /**
         * One merged statement per table when configured and possible, otherwise separate quantity,
         * cover and modify-time statements.
         */
        private Map<String, List<String>> getUpdateSqls() {
            Map<String, List<String>> sqls = new LinkedHashMap<>(8);
            // A null merged map falls back to separate statements, and the cover statements are
            // left out on rollback.
            Map<String, List<String>> merged = this.cfg.isMergeSql() ? this.bal.getUpdateSql(this.rollback) : null;
            if (merged != null) {
                sqls.putAll(merged);
            } else {
                sqls.putAll(this.bal.getUpdateQtySql());
                if (!this.rollback) {
                    sqls.putAll(this.bal.getUpdateCoverSqls());
                }
                sqls.putAll(this.bal.getUpdateModifyTimeSql());
            }
            return sqls;
        }

        private Set<String> getQtyParamNames() {
            Set<String> names = new HashSet<>(this.qtyCols);
            for (String initCol : this.initCols) {
                // The derived period parameters count as quantity parameters, so a statement that
                // binds only them still runs for keys whose quantities changed.
                names.add(initCol + "_in");
                names.add(initCol + "_out");
                names.add(initCol + "_bal");
            }
            return names;
        }

        private static boolean containsAny(List<String> cols, Set<String> names) {
            for (String col : cols) {
                if (names.contains(col)) {
                    return true;
                }
            }
            return false;
        }

        private Map<String, Object> buildParams(Agg agg, Date now) {
            Map<String, Object> params = new HashMap<>(32);
            params.put("keycol", agg.keycol);
            for (String qtyCol : this.qtyCols) {
                params.put(qtyCol, agg.getQty(qtyCol));
            }
            if (this.periodCol != null) {
                params.put(this.periodCol, agg.period);
                // Integer arithmetic drops the last two digits: period 202403 gives a year start
                // of 202400 and a year end of 202500.
                int yearStart = agg.period / 100 * 100;
                params.put(PER_YEAR_START, yearStart);
                params.put(PER_YEAR_END, yearStart + 100);
                for (String initCol : this.initCols) {
                    BigDecimal in = agg.getQty(initCol + "_in");
                    BigDecimal out = agg.getQty(initCol + "_out");
                    params.put(initCol + "_in", in);
                    params.put(initCol + "_out", out);
                    // For example, a total of 10 with an _in of 4 and an _out of 3 gives an _bal
                    // of 11.
                    params.put(initCol + "_bal", agg.getQty(initCol).add(in).subtract(out));
                }
            }
            for (int i = 0; i < this.coverCols.size(); i++) {
                String coverCol = this.coverCols.get(i);
                params.put(coverCol, agg.covers[i]);
                // Each cover value is bound together with its flag, which is '1' when some row set
                // the value and '0' otherwise.
                params.put(BalanceTB.parseCoverFlag(coverCol), agg.coverSet[i] ? COVER : "0");
            }
            String modifyTimeCol = this.bal.getModifyTimeCol();
            if (modifyTimeCol != null) {
                params.put(modifyTimeCol, now);
            }
            return params;
        }

        /**
         * 按keycol顺序锁定余额记录(更新占用写锁字段)，避免并发更新时死锁
         */
        private void lockKeycols(List<Agg> changed) {
            String lockCol = this.bal.getMainOccCol();
            String field = lockCol == null ? null : this.bal.getColFieldMap().get(lockCol);
            // Only a column of the main table can be reached by fkeycol.
            if (field == null || !"".equals(this.bal.getColTbMap().get(lockCol))) {
                return;
            }
            List<Object[]> params = new ArrayList<>(changed.size());
            String preKey = null;
            for (Agg agg : changed) {
                // changed is in keycol order, so comparing with the previous key is enough to send
                // each keycol once, even when it has several periods.
                if (!agg.keycol.equals(preKey)) {
                    params.add(new Object[] {agg.keycol});
                    preKey = agg.keycol;
                }
            }
            // Setting the column to itself changes no value but takes the row lock in the caller's
            // transaction.
            String sql = "UPDATE " + this.bal.getTb() + " SET " + field + " = " + field + " WHERE fkeycol = ?";
            executeBatch(this.bal.getDbRoute(), sql, params, this.cfg.getMoveKeycolBatch());
        }
    }

    /**
     * 一个keycol(及期间)的汇总数据
     */
    private static final class Agg {
        private final String keycol;
        private final int period;
        private final Map<String, BigDecimal> qtys = new HashMap<>(8);
        private final Object[] covers;
        private final boolean[] coverSet;
        /**
         * Record which row last set each cover column, for the comparison in setCover.
         */
        private final long[] coverTxIds;
        private final long[] coverIds;

        Agg(String keycol, int period, int coverSize) {
            this.keycol = keycol;
            this.period = period;
            this.covers = new Object[coverSize];
            this.coverSet = new boolean[coverSize];
            this.coverTxIds = new long[coverSize];
            this.coverIds = new long[coverSize];
        }

        void addQty(String col, BigDecimal qty) {
            this.qtys.merge(col, qty, BigDecimal::add);
        }

        BigDecimal getQty(String col) {
            BigDecimal qty = this.qtys.get(col);
            return qty == null ? BigDecimal.ZERO : qty;
        }

        /**
         * The latest row wins: the later transaction, within one transaction the larger id.
         */
        void setCover(int idx, Object value, long txId, long id) {
            // Rows (tx 7, id 30) and then (tx 5, id 90) keep the first value because 5 < 7, while
            // a later (tx 7, id 40) replaces it.
            if (!this.coverSet[idx] || txId > this.coverTxIds[idx] || (txId == this.coverTxIds[idx] && id > this.coverIds[idx])) {
                this.covers[idx] = value;
                this.coverSet[idx] = true;
                this.coverTxIds[idx] = txId;
                this.coverIds[idx] = id;
            }
        }

        /**
         * Any non-zero total counts as a change, and opposite amounts that sum to zero do not.
         */
        boolean isQtyChanged() {
            for (BigDecimal qty : this.qtys.values()) {
                if (qty.signum() != 0) {
                    return true;
                }
            }
            return false;
        }

        boolean isCoverChanged() {
            for (boolean set : this.coverSet) {
                if (set) {
                    return true;
                }
            }
            return false;
        }
    }
}
