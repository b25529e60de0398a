/*
 * Registers a batch of bills for one balance update rule, then turns their data into sp movement
 * rows and makes sure a balance record exists for every key those rows touch. Each run first
 * writes T_BAL_UPDATING rows under a freshly generated transaction id. handleData then full-joins
 * the bills' current rows with the sp rows written for them earlier, and createTempSpData walks
 * that joined set. createTempSpData inserts sp rows in batches and creates any missing balance
 * records, either real-time or per period. Plugin hooks run around these steps, and the sp row
 * count and decrease flag gathered on the way are passed to the later hooks.
 */
package kd.bos.bal.business.core;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bal.business.consumer.TxMsg;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.QFUtil;
import kd.bos.bal.common.TxInfo;
import kd.bos.biz.balance.engine.IBalanceUpdate;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.biz.balance.model.IBalance;
import kd.bos.biz.balance.model.IBalanceUpdatePlugin;
import kd.bos.biz.balance.model.UpdateCtx;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.balance.BizDataType;
import kd.bos.exception.KDBizException;
import kd.bos.instance.Instance;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Each instance serves one run: the data set is consumed and closed by createTempSpData, and txId,
 * now, the default sp params and the plugin args are fixed once and reused for the whole run.
 */
class BalEngine implements IBalanceUpdate {
    /**
     * True when plugin hooks, sp generation and BalEngineUtil.syncUpdateBal share one transaction.
     * The value comes from the context's force type, or from the balance table setting when no
     * type is forced.
     */
    private final boolean sync;
    /**
     * When false (a rollback-style operation), no bill data is loaded, and handleData makes every
     * row an old sp row to be reversed.
     */
    private final boolean forwardOp;
    private final UpdateRule rule;

    private final BalanceTB balanceTB;
    private final UpdateCtx ctx;
    private final boolean notifyUpdating;
    private final boolean ignoreCover4Zero;
    /**
     * Holds the bill rows after construction (forward operations only), and after handleData holds
     * the joined bill/old-sp rows. createTempSpData closes it.
     */
    private DataSet data;
    /**
     * Number of pending sp rows at which createTempSpData flushes an insert batch.
     */
    private final int engineAddSpBatch;
    /**
     * Number of pending keys at which createTempSpData creates balance records before going on.
     */
    private final int engineAddBalBatch;
    private final boolean engineDistinctEntryId;
    /**
     * End period given to a new per-period record for a key with no existing record. Because
     * createSinglePeriod only reads records whose end period is after the target period, a record
     * ending here matches any later period below this value.
     */
    static final int END_PER = 999999;
    /**
     * Built once and returned as the same map for every sp row. getNewSpData and getOldSpData both
     * overwrite the same set of keys before parseParams reads it, so a row must be converted
     * before the next one is built.
     */
    private Map<String, Object> defaultParam;
    /**
     * 是否检查SP记录数
     */
    private boolean checkSpCount;
    /**
     * 生成的SP记录数
     */
    private int spDataCount;
    /**
     * 是否生成了下降数量
     */
    private boolean generatedDecreaseQty;
    /**
     * keycol 过滤缓存
     */
    private String cacheKey4KeyCol;
    /**
     * One argument object shared by every plugin hook of the run, so flags set in beforeJoinUpdate
     * are still present in afterUpdate.
     */
    private BalanceUpdateArgs args;
    /**
     * Written as FTXID in T_BAL_UPDATING, as updatetime in each sp row and into the plugin args.
     * It is also the key of this run's entry in the context's TxInfo map.
     */
    private long txId;
    private List<IBalanceUpdatePlugin> plugins;
    private String modifyTimeCol;
    /**
     * One timestamp for the run, stamped on every balance record created and on every end-period
     * update.
     */
    private Date now;

    public long getTxId() {
        return txId;
    }

    public boolean isSync() {
        return sync;
    }

    /**
     * Grows by each flushed batch in executeBatch, so it stays zero until createTempSpData writes
     * rows.
     */
    public int getSpDataCount() {
        return spDataCount;
    }

    /**
     * Milliseconds spent inside plugin hooks, summed over beforeUpdate, beforeJoinUpdate and
     * afterUpdate.
     */
    private long pluginUseTime = 0;
    // 库存量字段
    private Set<String> balQtyCol;
    // 转出字段
    private Set<String> outQtyCol;

    long getPluginUseTime() {
        return pluginUseTime;
    }

    /**
     * Reads the rule's table and config, generates txId, and loads bill data only for forward
     * operations. No database rows are written until doUpdate or doReCal runs.
     */
    public BalEngine(UpdateCtx ctx, UpdateRule rule) {
        this.ctx = ctx;
        this.rule = rule;
        this.balanceTB = this.rule.getBalanceTB();

        this.forwardOp = rule.isForwardOp(ctx.getOp());
        if (this.forwardOp) {
            this.data = BalEngineUtil.getData(this.rule, this.ctx.getBillIds(), this.ctx.getEntryIds(), this.ctx.isEnableUpdatedFs());
        }
        int force = ctx.getForceType();
        // 1: 强制同步, 2: 强制异步, 其他按余额表配置
        this.sync = force == 1 ? true : (force == 2 ? false : this.balanceTB.isSyncUpdate());

        // 生成本次更新的TXID
        this.txId = DB.genGlobalLongId();
        BalConfig cfg = BalConfig.loadBalConfig(this.balanceTB.getName());
        this.engineAddSpBatch = cfg.getEngineAddSpBatch();
        this.engineAddBalBatch = cfg.getEngineAddBalBatch();
        this.engineDistinctEntryId = cfg.isEngineDistinctEntryId();
        this.ignoreCover4Zero = cfg.isIgnoreCover4Zero();
        this.notifyUpdating = cfg.isNotityUpdating4Op();
        this.checkSpCount = cfg.isCheckSpCount();

        BalLogUtil.info("BalEngine created");

        this.modifyTimeCol = this.balanceTB.getModifyTimeCol();
        this.now = new Date();
        // When the config disables the keycol cache, cacheKey4KeyCol stays null and is passed as
        // null to every KeyColCache call.
        if (cfg.isUseCache4Keycol()) {
            this.cacheKey4KeyCol = KeyColCache.buildCacheKey(this.balanceTB.getName());
        }
    }

    @Override
    public void doReCal() {
        BalLogUtil.info("BalEngine.doReCal start");
        // 写入TXID
        this.applyUpdate();
        this.handleData();

        try (TXHandle tx = TX.requiresNew("ASYNC_UPDATE")) {
            try {
                this.createTempSpData();
                this.ctx.getTxInfo().get(this.txId).setStatus(2);
            } catch (Throwable e) {
                // The rollback is marked before the error is rethrown, so no partial sp batch or
                // status-2 result survives a failure.
                tx.markRollback();
                this.ctx.getTxInfo().get(this.txId).setStatus(3);
                throw e;
            }
        }
    }

    /**
     * applyUpdate must come first: both update paths look up this.txId in the context's TxInfo
     * map, which only applyUpdate fills.
     */
    @Override public void doUpdate() {
        BalLogUtil.info("BalEngine.doUpdate start");
        // 写入TXID
        this.applyUpdate();
        if (this.sync) {
            this.syncUpdate();
        } else {
            this.asyncUpdate();
        }
    }

    /**
     * 产生更新请求
     */
    private void applyUpdate() {
        BalLogUtil.info("BalEngine.applyUpdate start");
        this.ctx.getTxInfo().put(this.txId, new TxInfo(this.txId, this.rule, this.sync));

        Date now = new Date();
        long userId = RequestContext.getOrCreate().getCurrUserId();
        Set<Object> billIds = ctx.getBillIds();
        List<Object[]> billParams = new ArrayList<>(billIds.size());
        String ruleId = this.rule.getId();
        String billName = this.rule.getEntityNumber();
        String instanceid = Instance.getInstanceId();
        // One global id per bill, taken in the iteration order of billIds through ids[i ++].
        long[] ids = DB.genGlobalLongIds(billIds.size());
        String db = this.ctx.getBillType().getDBRouteKey();
        String app = this.ctx.getBillType().getAppId();
        int i = 0;
        for (Object billId : billIds) {
            // Value order must match the column list of the INSERT in tryAddUpdating: FID,
            // FBILLID, FDB, FAPP, FBAL, FRULEID, FBILLENTITY, FCREATETIME, FTXID, FCREATERID,
            // FINSTANCEID.
            billParams.add(new Object[] {
                ids[i ++],
                billId,
                db,
                app,
                this.rule.getBalanceNo(),
                ruleId,
                billName,
                now,
                this.txId,
                userId,
                instanceid
            });
        }
        this.doAddUpdating(billParams);
    }

    /**
     * When notifyUpdating is false, the first insert already counts as a retry, so a unique-key
     * conflict goes straight to throwUpdatingMsg. When it is true, a conflict returns false,
     * tryHandleVaildTx processes the blocking transactions, and the insert is tried once more as a
     * retry.
     */
    private void doAddUpdating(List<Object[]> billParams) {
        if (!this.tryAddUpdating(billParams, !this.notifyUpdating)) {
            this.tryHandleVaildTx();
            this.tryAddUpdating(billParams, true);
        }
    }

    /**
     * Reads the FTXID values of T_BAL_UPDATING rows for this rule and these bills, and passes them
     * to BalEngineUtil.handleTxMsg with skipInvaildTxs set. Any error is only logged, so the
     * caller's retry insert still runs.
     */
    private void tryHandleVaildTx() {
        BalLogUtil.info("BalEngine.tryHandleVaildTx start");
        try {
            String sql = "SELECT FTXID FROM T_BAL_UPDATING WHERE FRULEID = '" + this.rule.getId() + "' AND FBILLID "
                + QFUtil.getIdsFilter(this.ctx.getBillIds());
            Set<Long> txIds = new HashSet<>(100);
            try (DataSet datas = DB.queryDataSet("tryHandleVaildTx", IBalance.BAL_DB, sql)) {
                int idx = datas.getRowMeta().getFieldIndex("FTXID");
                for (Row row : datas) {
                    txIds.add(row.getLong(idx));
                }
            }
            TxMsg txMsg = new TxMsg(this.balanceTB, DBRoute.of(this.ctx.getBillType().getDBRouteKey()), txIds);
            txMsg.setSkipInvaildTxs(true);
            BalEngineUtil.handleTxMsg(txMsg);
        } catch (Throwable e) {
            BalLogUtil.saveError("BalEngine", null,"tryHandleVaildTx", e);
        }
    }

    /**
     * Returns true when the batch is inserted, or when a retry hits a unique-key conflict and
     * throwUpdatingMsg has been called. Returns false only for a unique-key conflict on a first
     * attempt. Other errors are rethrown.
     */
    private boolean tryAddUpdating(List<Object[]> billParams, boolean isRetry) {
        BalLogUtil.info("BalEngine.tryAddUpdating start : isRetry = " + isRetry);
        try (TXHandle tx = TX.requiresNew("APPLY_UPDATE")) {
            try {
                DB.executeBatch(IBalance.BAL_DB,
                    "INSERT INTO T_BAL_UPDATING (FID,FBILLID,FDB,FAPP,FBAL,FRULEID,FBILLENTITY,FCREATETIME,FTXID,FCREATERID,FINSTANCEID) VALUES (?,?,?,?,?,?,?,?,?,?,?) ",
                    billParams);
                return true;
            } catch (Throwable e) {
                // The batch runs in its own transaction, so rolling it back removes any rows it
                // inserted before the failure.
                tx.markRollback();
                if (BalLogUtil.isUniqueError(e)) {
                    if (isRetry) {
                        // 超过重试次数,则抛出异常
                        // 发消息
                        BalEngineUtil.throwUpdatingMsg(this.ctx, false);
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * 同步更新的方式
     */
    private void syncUpdate() {
        BalLogUtil.info("BalEngine.syncUpdate start");
        try (TXHandle tx = TX.requiresNew("SYNC_UPDATE")) {
            try {
                // 执行插件的更新前处理
                this.beforeUpdate();
                // 构造Sp数据
                this.handleData();
                // 生成临时保存和余额记录
                this.createTempSpData();

                this.beforeJoinUpdate();
                // 按顺序更新库存余额数据
                BalEngineUtil.syncUpdateBal(this.rule.getBalanceTB(), this.txId);
                this.afterUpdate();
                this.ctx.getTxInfo().get(this.txId).setStatus(2);
            } catch (Throwable e) {
                tx.markRollback();
                this.ctx.getTxInfo().get(this.txId).setStatus(3);
                throw e;
            }
        }
    }

    /**
     * 执行异步的执行逻辑:
     * 1.创建sp数据
     * 2.创建bal记录
     */
    private void asyncUpdate() {
        BalLogUtil.info("BalEngine.asyncUpdate start");
        this.beforeUpdate();
        // 构造Sp数据
        this.handleData();

        try (TXHandle tx = TX.requiresNew("ASYNC_UPDATE")) {
            try {
                this.createTempSpData();
                this.ctx.getTxInfo().get(this.txId).setStatus(2);
            } catch (Throwable e) {
                tx.markRollback();
                this.ctx.getTxInfo().get(this.txId).setStatus(3);
                throw e;
            }
        }
        this.beforeJoinUpdate();
        this.afterUpdate();
    }

    /**
     * 生成临时保存数据,以及余额数据
     */
    private void createTempSpData() {
        // 待创建库存数据key-value: keycol-key
        Map<String, Key> keyMap = new HashMap<>(128);
        int initSize = this.ctx.getBillIds().size() * 50;
        initSize = initSize < this.engineAddSpBatch ? initSize : this.engineAddSpBatch;
        List<Object[]> spRecords = new ArrayList<>(initSize);

        String insertSql = this.balanceTB.getInsertSql();
        for (Row row : this.data) {
            // The full join in handleData leaves the new side's fields null when an old sp row has
            // no matching bill entry. On a rollback, entryid is added as an all-null field, so
            // every row goes to handleOldSpData.
            boolean hasNewData = row.getLong("entryid") != null;
            boolean hasOldData = row.getLong(this.balanceTB.toOldSpCol("entryid")) != null;
            if (hasNewData && !hasOldData) {
                // 仅新单据对应的数据
                this.handleNewSpData(row, keyMap, spRecords);
            } else if (!hasNewData && hasOldData) {
                // 仅旧单据对应的数据
                this.handleOldSpData(row, spRecords);
            } else {
                // 新旧单据同时存在,则需要对比判断
                this.contrastSpData(row, keyMap, spRecords);
            }
            // tryCreateBalRecord may remove keys from the map itself (cached or already existing).
            // The map is cleared afterwards either way, so a key seen again later is checked
            // again.
            if (keyMap.size() >= this.engineAddBalBatch) {
                this.tryCreateBalRecord(keyMap);
                keyMap.clear();
            }
            if (spRecords.size() >= this.engineAddSpBatch) {
                this.executeBatch(insertSql, spRecords);
                spRecords.clear();
            }
        }
        // Closes the joined data set here, after the loop, so the engine cannot iterate it a
        // second time.
        this.data.close();
        if (!keyMap.isEmpty()) {
            this.tryCreateBalRecord(keyMap);
        }
        keyMap = null;
        if (!spRecords.isEmpty()) {
            this.executeBatch(insertSql, spRecords);
        }
    }

    /**
     * 执行批量保存操作
     * @param sql 保存的sql
     * @param updateDetail 批量的信息
     */
    private void executeBatch(String sql, List<Object[]> updateDetail) {
        // spDataCount counts sp rows actually sent to the database, and checkSpCount uses it to
        // skip the later plugin hooks.
        this.spDataCount += updateDetail.size();
        DB.executeBatch(this.balanceTB.getDbRoute(), sql, updateDetail);
    }

    /**
     * Returns "1" as soon as one cover column differs between the new and old side. Objects.equals
     * treats two nulls as equal. Returns "0" when none differ or there are no cover columns.
     */
    private String calCoverType(Row row) {
        for (String coverCol : this.balanceTB.getCoverCols()) {
            if (!Objects.equals(row.get(coverCol), row.get(this.balanceTB.toOldSpCol(coverCol)))) {
                return "1";
            }
        }
        return "0";
    }

    /**
     * 新旧单据对应的数据有可能存在不匹配的情况,则创建两条数据进行消账
     * @param row
     * @param keyMap
     * @param spRecords
     */
    private void contrastSpData(Row row, Map<String, Key> keyMap, List<Object[]> spRecords) {
        Key key = BalEngineUtil.calKey(row, this.rule.getUpdateKeyCol());
        String oldKey = row.getString(this.balanceTB.toOldSpCol("keycol"));
        if (BalEngineUtil.isTheSameKey(this.balanceTB, key.getkeyStr(), oldKey, row)) {
            String readType = this.calReadType(row);
            String coverType = this.calCoverType(row);
            // readType null means every quantity column's new + old sum is zero.
            if (readType == null && "0".equals(coverType)) {
                // 数量与目标字段均未发生变化, 不需要重算
                return;
            }
            if (readType == null) {
                // 只有目标字段发生了变化,不需要重算
                readType = "0";
            } else {
                // In sync mode a quantity change still gets readtype "0". calReadType has already
                // set generatedDecreaseQty when the change was a decrease.
                if (this.sync) {
                    // 同步的时候不需要跟进重算标识数据
                    readType = "0";
                }
            }
            // keycol相同,则替换原来的数据记录
            Map<String, Object> params = this.getNewSpData(row, oldKey);
            params.put("movetype", "1");
            params.put("coverflag", coverType);
            params.put("readtype", readType);
            // The new row is converted to an array before getOldSpData is called, because both
            // builders fill the same shared default map.
            spRecords.add(BalEngineUtil.parseParams(params, this.balanceTB.getInsertCols()));
            params = this.getOldSpData(row);
            params.put("movetype", "0");
            params.put("coverflag", "0");
            params.put("readtype", readType);
            // 本次增加数量为反方向数量
            spRecords.add(BalEngineUtil.parseParams(params, this.balanceTB.getInsertCols()));
        } else {
            // keycol不相同,则分别添加2条sp数据,负值对应原来的keycol,正值对应新的keycol
            this.handleNewSpData(row, keyMap, key, spRecords);
            this.handleOldSpData(row, spRecords);
        }
    }

    /**
     * 计算统计方式
     * @param row
     * @return
     */
    private String calReadType(Row row) {
        String type = null;
        Set<String> outQtyCols = this.getOutQtyCols();
        for (String qtyCol : this.getBalQtyCols()) {
            int compare = row.getBigDecimal(qtyCol).add(row.getBigDecimal(this.balanceTB.toOldSpCol(qtyCol)))
                .compareTo(BigDecimal.ZERO);
            if (compare == 0) {
                // 库存记录一致，不需要处理
                continue;
            }
            boolean contains = outQtyCols.contains(qtyCol);
            if ((contains && compare > 0) || (!contains && compare < 0)) {
                // 转出字段发生如下变化，需要触发重算
                // 1.更新前 > 更新后: 转出数量增加了,需要重算
                // 2.更新前 < 更新后: 转入字段数量降低了，需要重算
                this.generatedDecreaseQty = true;
                return "1";
            }
            type = "0";
        }
        return type;
    }

    /**
     *
     * @param params 完整的数据
     * @param qtyCols 数量字段
     * @return
     */
    private String calReadType(Map<String, Object> params, Set<String> qtyCols) {
        if (this.sync) {
            if (!this.generatedDecreaseQty && this.isDecreaseQty(params, qtyCols)) {
                this.generatedDecreaseQty = true;
            }
            return "0";
        } else {
            boolean result = this.isDecreaseQty(params, qtyCols);
            if (result) {
                this.generatedDecreaseQty = true;
            }
            return result ? "1" : "0";
        }
    }

    /**
     * True at the first column whose sign marks a decrease: above zero for an out column, below
     * zero for any other. Zero never counts. Each column in qtyCols is read from params as a
     * BigDecimal.
     */
    private boolean isDecreaseQty(Map<String, Object> params, Set<String> qtyCols) {
        Set<String> outQtyCols = this.getOutQtyCols();
        for (String qtyCol : qtyCols) {
            int flag = ((BigDecimal)params.get(qtyCol)).compareTo(BigDecimal.ZERO);
            // 对于转出类型的字段，数量>0,需要重算
            // 对于非转出类型字段，数量<0,需要重算
            boolean contains = outQtyCols.contains(qtyCol);
            if ((contains && flag > 0) || (!contains && flag < 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 根据数据行,创建旧的数量的SpRecords
     * @param row
     * @param spRecords
     */
    private void handleOldSpData(Row row, List<Object[]> spRecords) {
        Map<String, Object> params = this.getOldSpData(row);
        params.put("movetype", "0");
        params.put("coverflag", "0");
        params.put("readtype", this.calReadType(params, this.getBalQtyCols()));
        // 本次增加数量为反方向数量
        spRecords.add(BalEngineUtil.parseParams(params, this.balanceTB.getInsertCols()));
    }

    /**
     * 获取旧单据的sp数据
     * @param row
     * @return
     */
    private Map<String, Object> getOldSpData(Row row) {
        Map<String, Object> params = this.getDefaultParams();
        params.put("id", row.get(this.balanceTB.toOldSpCol("id")));
        if (this.balanceTB.isPerBal()) {
            String periodCol = this.balanceTB.getPeriodCol();
            params.put(periodCol, row.getInteger(this.balanceTB.toOldSpCol(periodCol)));
        }
        params.put("keycol", row.getString(this.balanceTB.toOldSpCol("keycol")));
        params.put("billno", row.get(this.balanceTB.toOldSpCol("billno")));
        params.put("entryseq", row.get(this.balanceTB.toOldSpCol("entryseq")));
        params.put("billid", row.get(this.balanceTB.toOldSpCol("billid")));
        params.put("entryid", row.get(this.balanceTB.toOldSpCol("entryid")));
        BigDecimal value = null;
        for (String col : this.getBalQtyCols()) {
            value = row.getBigDecimal(this.balanceTB.toOldSpCol(col));
            params.put(col, value);
        }
        for (String col : this.balanceTB.getCoverCols()) {
            params.put(col, row.get(this.balanceTB.toOldSpCol(col)));
        }
        return params;
    }

    /**
     * 生成新单据对应数据
     * @param row
     * @param keyMap
     * @param spRecords
     */
    private void handleNewSpData(Row row, Map<String, Key> keyMap, List<Object[]> spRecords) {
        // Computes the key from the rule's update key columns; contrastSpData calls the
        // four-argument overload directly because it has already computed the key.
        Key key = BalEngineUtil.calKey(row, this.rule.getUpdateKeyCol());
        this.handleNewSpData(row, keyMap, key, spRecords);
    }

    private void handleNewSpData(Row row, Map<String, Key> keyMap, Key key, List<Object[]> spRecords) {
        key.setRddColValues(this.getRddColValues(row));
        // For per-period tables the map key is prefixed with the period, for example period 202405
        // and key abc give 202405_abc, while the sp row's keycol stays abc. Rows sharing a map key
        // keep only the last Key and its rdd values.
        String keyStr = this.balanceTB.isPerBal() ? this.calPeriodKey(key.getkeyStr(), row.getInteger(this.balanceTB.getPeriodCol())) : key.getkeyStr();
        keyMap.put(keyStr, key);
        Map<String, Object> params = this.getNewSpData(row, key.getkeyStr());
        params.put("movetype", "1");
        params.put("coverflag", "1");
        // New rows judge readtype over the rule's update occ columns, whereas old rows use the
        // balance quantity columns.
        params.put("readtype", this.calReadType(params, this.rule.getOccCol4Update()));
        spRecords.add(BalEngineUtil.parseParams(params, this.balanceTB.getInsertCols()));
    }

    /**
     * 获取新单据对应的数据
     * @param row
     * @param keyColVal
     * @return
     */
    private Map<String, Object> getNewSpData(Row row, String keyColVal) {
        Map<String, Object> params = this.getDefaultParams();
        params.put("id", DB.genGlobalLongId());
        if (this.balanceTB.isPerBal()) {
            int period = this.rule.getPerCalPolicy().calPeriodVal(row);
            params.put(this.balanceTB.getPeriodCol(), period);
        }
        params.put("keycol", keyColVal);
        params.put("billno", row.get("billno"));
        params.put("entryseq", row.get("entryseq"));
        params.put("billid", row.get("billid"));
        params.put("entryid", row.get("entryid"));
        BigDecimal value = null;
        for (String col : this.getBalQtyCols()) {
            value = row.getBigDecimal(col);
            params.put(col, value);
        }
        for (String col : this.balanceTB.getCoverCols()) {
            params.put(col, row.get(col));
        }
        return params;
    }

    /**
     * Holds the values shared by every sp row of this run: entity number, txId as updatetime, rule
     * id and type, status A, isnew 1, and the sync flag as "1"/"0".
     */
    private Map<String, Object> getDefaultParams() {
        if (this.defaultParam == null) {
            this.defaultParam = new HashMap<>(16);
            this.defaultParam.put("billname", this.ctx.getEntityNumber());
            this.defaultParam.put("updatetime", this.txId);
            this.defaultParam.put("updatetype", this.rule.getUpdateType());
            this.defaultParam.put("updaterule", this.rule.getId());
            this.defaultParam.put("status", "A");
            this.defaultParam.put("isnew", "1");
            this.defaultParam.put("sync", this.sync ? "1" : "0");
        }
        return this.defaultParam;
    }

    /**
     * Returns null when the rule has no rdd columns; putRddColValue then sets nothing.
     */
    private Map<String, Object> getRddColValues(Row row) {
        Set<String> cols = this.rule.getRddCol4Update();
        if (cols.isEmpty()) {
            return null;
        }
        Map<String, Object> result = new HashMap<>(cols.size());
        for (String col : cols) {
            result.put(col, row.get(col));
        }
        return result;
    }

    private String calPeriodKey(String dimKey, int period) {
        return period + "_" + dimKey;
    }

    /**
     * 处理数据,根据不同的操作,需要不同的数据
     */
    private void handleData() {
        DataSet oldSpData = BalEngineUtil.queryOldSpData(this.rule, this.ctx.getBillIds(), this.ctx.getEntryIds());
        // Both sides are filtered with IgnoreCoverFilterFunc over the same quantity columns, each
        // located by index in its own row meta. A rollback operation has no bill data, so only its
        // old sp rows are filtered.
        if (this.ignoreCover4Zero) {
            // 过滤数量
            String[] qtyCols = this.getBalQtyCols().toArray(new String[0]);
            int[] qtyColIdxs = new int[qtyCols.length];
            int[] oldQtyColIdxs = new int[qtyCols.length];
            RowMeta oldRowMeta = oldSpData.getRowMeta();
            // On a rollback there is no bill row meta, so the new-side indexes stay -1. They are
            // never used, because only the old sp set is filtered on that path.
            RowMeta rowMeta = this.forwardOp ? this.data.getRowMeta() : null;
            int len = qtyCols.length;
            for (int i = 0; i < len; i ++) {
                qtyColIdxs[i] = rowMeta == null ? -1 : rowMeta.getFieldIndex(qtyCols[i]);
                oldQtyColIdxs[i] = oldRowMeta.getFieldIndex(this.balanceTB.toOldSpCol(qtyCols[i]));
            }
            oldSpData = oldSpData.filter(new IgnoreCoverFilterFunc(oldQtyColIdxs));
            if (this.forwardOp) {
                this.data = this.data.filter(new IgnoreCoverFilterFunc(qtyColIdxs));
            }
        }
        if (this.forwardOp) {
            JoinDataSet joinData = this.data.fullJoin(oldSpData)
                .on("billid", this.balanceTB.toOldSpCol("billid"))
                .on("entryid", this.balanceTB.toOldSpCol("entryid"));
            this.data = joinData.select(
                this.data.getRowMeta().getFieldNames(), oldSpData.getRowMeta().getFieldNames()
            ).finish();
            if (this.engineDistinctEntryId) {
                // Optionally reduces the joined set by new and old entryid, using the configured
                // distinct flag.
                this.data = BalEngineUtil.distinctEntryId(this.data, "entryid", this.balanceTB.toOldSpCol("entryid"));
            }
        } else {
            this.data = oldSpData.addNullField("entryid");
        }
    }

    /**
     * Loaded once from the balance table and then returned as the same set for the rest of the
     * run.
     */
    private Set<String> getBalQtyCols() {
        if (this.balQtyCol == null) {
            return this.balQtyCol = BalEngineUtil.getBalQtyCols(this.balanceTB);
        } else {
            return balQtyCol;
        }
    }

    private Set<String> getOutQtyCols() {
        if (this.outQtyCol == null) {
            return this.outQtyCol = this.balanceTB.getColsByDataType(BizDataType.OUT);
        } else {
            return this.outQtyCol;
        }
    }

    private List<IBalanceUpdatePlugin> getPlugins() {
        if (this.plugins == null) {
            return this.plugins = BalEngineUtil.getTbPlugin(this.balanceTB);
        } else {
            return this.plugins;
        }
    }

    /**
     * 执行尝试创建余额记录操作,在它自己的事务中
     * @param keyMap
     */
    private void tryCreateBalRecord(Map<String, Key> keyMap) {
        boolean needRetry = this.tryCreateInNewTX(keyMap, true);
        if (needRetry) {
            this.tryCreateInNewTX(keyMap, false);
        }
    }

    /**
     * needRetry is true on the first attempt only. The cache filter may empty keyMap in place, and
     * then nothing is created. After a successful creation, the keys left in keyMap are added to
     * the cache.
     */
    private boolean tryCreateInNewTX(Map<String, Key> keyMap, boolean needRetry) {
        KeyColCache.filterByCache(this.cacheKey4KeyCol, keyMap);
        if (keyMap.isEmpty()) {
            return false;
        }
        // 出现唯一约束异常时，重新尝试创建一次
        try {
            if (this.balanceTB.isPerBal()) {
                this.tryCreatePerBal(keyMap);
            } else {
                this.tryCreateRealBal(keyMap);
            }
            KeyColCache.addCache(this.cacheKey4KeyCol, keyMap);
            return false;
        } catch (Throwable e) {
            if (BalLogUtil.isUniqueError(e)) {
                if (needRetry) {
                    return true;
                } else {
                    throw new KDBizException(ResManager.loadKDString("isUniqueError出现了插入相同的余额记录的情况，请业务重新执行操作。",
                        "BalEngine_0", "bos-biz-balance", new Object[] {}));
                }
            } else {
                throw e;
            }
        }
    }

    /**
     * 创建实时库存余额管理
     * @param keyMap
     */
    private void tryCreateRealBal(Map<String, Key> keyMap) {
        BalLogUtil.info("BalEngine.tryCreateRealBal start");
        QFilter fs = new QFilter("keycol", "in", keyMap.keySet());
        try (DataSet exsistKey =
            QueryServiceHelper.queryDataSet("tryCreateRealBal", this.balanceTB.getName(), "keycol", fs.toArray(), null)) {
            for (Row row : exsistKey) {
                keyMap.remove(row.getString("keycol"));
            }
        }
        if (keyMap.isEmpty()) {
            return;
        }
        DynamicObject[] records = new DynamicObject[keyMap.size()];
        int index = 0;
        long[] globalLongIds = DB.genGlobalLongIds(keyMap.size());
        for (Key tempKey : keyMap.values()) {
            records[index] = BusinessDataServiceHelper.newDynamicObject(this.balanceTB.getName());
            for (Map.Entry<String, Object> values : tempKey.getColValues().entrySet()) {
                records[index].set(values.getKey(), values.getValue());
            }
            this.putRddColValue(records[index], tempKey);
            records[index].set("id", globalLongIds[index]);
            records[index].set("keycol", tempKey.getkeyStr());
            if (this.modifyTimeCol != null) {
                records[index].set(this.modifyTimeCol, this.now);
            }
            index ++;
        }
        // Sorting by keycol gives two batches with overlapping keys the same insert order.
        Arrays.sort(records, (a, b) -> a.getString("keycol").compareTo(b.getString("keycol")));
        try (TXHandle tx = TX.requiresNew("tryCreateRealBal")) {
            try {
                SaveServiceHelper.save(records);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 创建分期管理余额记录
     * @param keyMap
     */
    private void tryCreatePerBal(Map<String, Key> keyMap) {
        BalLogUtil.info("BalEngine.tryCreatePerBal start");
        TreeMap<Integer, Set<String>> periodGroup = new TreeMap<>();
        for (String keyStr : keyMap.keySet()) {
            String[] periodKey = this.unCalPeriodKey(keyStr);
            String key = periodKey[1];
            Integer period = Integer.parseInt(periodKey[0]);
            Set<String> keys = periodGroup.get(period);
            if (keys == null) {
                keys = new HashSet<>();
                periodGroup.put(period, keys);
            }
            keys.add(key);
        }
        for (Map.Entry<Integer, Set<String>> entry : periodGroup.entrySet()) {
            this.tryCreateSinglePeriod(entry.getKey(), entry.getValue(), keyMap);
        }
    }

    /**
     * Inserts one row per keycol into the table's update lock table. A row another run holds for
     * the same keycol makes this batch throw, which stops creation for this period.
     */
    private void applyCreateBal(List<Object[]> lockParams) {
        String sql = "INSERT INTO " + this.balanceTB.getUpdateLockTb() + " (FKEYCOL) VALUES (?) ";
        DB.executeBatch(this.balanceTB.getDbRoute(), sql, lockParams);
    }

    /**
     * Splits at the first underscore, so the period part cannot contain one while the keycol may.
     * For example 202405_a_b gives 202405 and a_b.
     */
    private String[] unCalPeriodKey(String key) {
        int index = key.indexOf("_");
        return new String []{key.substring(0, index), key.substring(index + 1)};
    }

    /**
     * 根据期间和keycol创建对应的余额记录,创建前先写入锁记录
     * @param period 创建的期
     * @param keySet 待创建的keycol
     * @param keyMap 待创建的余额key
     */
    private void tryCreateSinglePeriod(int period, Set<String> keySet, Map<String, Key> keyMap) {
        List<String> keys = this.filterExist(period, keySet);
        if (keys == null) {
            return;
        }
        BalLogUtil.info("BalEngine.tryCreateSinglePeriod start: period = " + period + " keySize = " + keySet.size());
        // 尝试创建该keycol的锁记录:
        List<Object[]> lockParams = this.buildLockParams(keys);
        // The lock transaction is opened already marked for rollback, so its lock rows never
        // commit. They exist only while the nested creation transaction inside it runs and
        // commits.
        try (TXHandle lockTx = TX.requiresNew("applyCreateBal").setRollback(true)) {
            // 创建锁记录,如果失败,会抛出异常
            this.applyCreateBal(lockParams);
            try (TXHandle tx = TX.requiresNew("tryCreateSinglePeriod")) {
                try {
                    // 其他创建
                    this.createSinglePeriod(period, keys, keyMap);
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }

            // 该过程为创建锁记录的事务,需要回滚
        }
    }

    /**
     * Wraps each keycol as a one-element parameter row for the lock insert batch.
     */
    private List<Object[]> buildLockParams(List<String> keys) {
        List<Object[]> lockParams = new ArrayList<>(keys.size());
        for (String keycol : keys) {
            lockParams.add(new Object[] {keycol});
        }
        return lockParams;
    }

    /**
     * Removes, in place from the given set, the keys that already have a record starting at
     * exactly this period. Returns null when none are left, and otherwise the rest in sorted
     * order.
     */
    private List<String> filterExist(int period, Set<String> keys) {
        QFilter fs = new QFilter(this.balanceTB.getPeriodCol(), "=", period);
        fs.and("keycol", "in", keys);
        List<String> notExistKeys;
        try (DataSet keyData =
            QueryServiceHelper.queryDataSet("filterExist", this.balanceTB.getName(), "keycol", fs.toArray(), null)) {
            int keyIdx = keyData.getRowMeta().getFieldIndex("keycol");
            for (Row row : keyData) {
                keys.remove(row.getString(keyIdx));
            }

        }
        if (keys.isEmpty()) {
            return null;
        }
        notExistKeys = new ArrayList<>(keys);
        Collections.sort(notExistKeys);
        return notExistKeys;
    }

    /**
     * Reads the records whose end period is after the target period, one row per keycol after
     * PeriodReduceGroup. Example for period 202403: a row spanning 202401 to 202406 is split into
     * a new 202403 to 202406 record and the original ends at 202403. A row starting at 202406 gets
     * a new 202403 to 202406 record before it. A key with no row gets 202403 to END_PER.
     */
    private void createSinglePeriod(int period, List<String> keys, Map<String, Key> keyMap) {
        Set<String> cols = this.balanceTB.getColsByDataType(BizDataType.BAL);
        String periodCol = this.balanceTB.getPeriodCol(), endPeriodCol = this.balanceTB.getEndPeriodCol();
        // id, keycol and both period columns are added because the loop and the split update read
        // them from each row.
        cols.add("id");
        cols.add("keycol");
        cols.add(periodCol);
        cols.add(endPeriodCol);
        Set<String> yearCols = this.balanceTB.getColsByDataType(BizDataType.YEAR_IN, BizDataType.YEAR_OUT);
        cols.addAll(yearCols);
        Set<String> otherCols = this.balanceTB.getColsByDataType(BizDataType.COVER, BizDataType.AUX);
        // keycol is removed here because getNewRecord sets it from the Key, and it must not be
        // copied again from the row.
        otherCols.remove("keycol");
        cols.addAll(otherCols);
        String selectCols = String.join(",", cols);
        QFilter fs = new QFilter("keycol", "in", keys);
        fs.and(endPeriodCol, ">", period);
        DataSet datas = null;
        try {
            datas = QueryServiceHelper.queryDataSet("BalEngine.createSinglePeriod", this.balanceTB.getName(), selectCols, fs.toArray(), null);
            datas = datas.groupBy(new String[] {"keycol"}).reduceGroup(new PeriodReduceGroup(datas.getRowMeta(), periodCol));
            Map<String, DynamicObject> newRecords = new HashMap<>(16), splitNewRecords = new HashMap<>(16);
            List<Object[]> updateParams = new ArrayList<>();
            Set<String> notExistKeys = new HashSet<>(keys);
            for (Row row : datas) {
                String key = row.getString("keycol");
                // 计算带期间的key
                String keyStr = this.calPeriodKey(key, period);
                // Keys with any row are removed, so after the loop the set holds only keys with no
                // record ending after this period.
                notExistKeys.remove(key);
                int startPer = row.getInteger(periodCol), endPer = row.getInteger(endPeriodCol);
                if (startPer == period) {
                    // 存在对应期间的余额，不需要处理
                    continue;
                } else if (startPer < period && period < endPer) {
                    // 已有余额跨越本期，需要拆分出本期的余额
                    DynamicObject splitRecord = this.getNewRecord(keyMap.get(keyStr));
                    splitNewRecords.put(key, splitRecord);
                    splitRecord.set(periodCol, period);
                    splitRecord.set(endPeriodCol, row.get(endPeriodCol));
                    this.copyOtherCols(splitRecord, otherCols, row);
                    // Parameter order matches getUpdatePeriodSQL: modify time, new end period,
                    // then the original record's id.
                    updateParams.add(new Object[] { this.now, period, row.get("id") });
                } else {
                    DynamicObject record = this.getNewRecord(keyMap.get(keyStr));
                    newRecords.put(key, record);
                    record.set(periodCol, period);
                    // The new record ends where the existing later record starts, so the two
                    // periods meet without overlapping.
                    record.set(endPeriodCol, row.get(periodCol));
                    this.copyOtherCols(record, otherCols, row);
                    this.handleYearCols(period, yearCols, startPer, row, record);
                }
            }
            // 不存在任何期间余额的key,创建从本期开始的余额
            for (String notExistKey : notExistKeys) {
                DynamicObject record = this.getNewRecord(keyMap.get(this.calPeriodKey(notExistKey, period)));
                record.set(periodCol, period);
                record.set(endPeriodCol, END_PER);
                newRecords.put(notExistKey, record);
            }
            // New records and split records are saved in separate new transactions, new ones
            // first.
            this.saveNewRecords(newRecords);
            this.saveSplitNewRecords(splitNewRecords, updateParams, period, periodCol, yearCols);
        } finally {
            if (datas != null) {
                datas.close();
            }
        }
    }

    /**
     * 保存分割的库存数据:
     * 1.更新原记录的结束期间;
     * 2.查询原来数据对应的其他值,设置库存合计值;
     * 3.保存新的库存记录
     * @param splitNewRecords keycol对应的分割余额记录
     * @param updateParams 更新的参数信息
     * @param period 本期
     * @param periodCol 期间字段
     * @param yearCols 年字段
     */
    private void saveSplitNewRecords(Map<String, DynamicObject> splitNewRecords, List<Object[]> updateParams,
        int period, String periodCol, Set<String> yearCols) {
        if (!splitNewRecords.isEmpty()) {
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    DB.executeBatch(this.balanceTB.getDbRoute(), this.getUpdatePeriodSQL(), updateParams);
                    QFilter idFs = new QFilter("id", "in", updateParams.stream().map(param -> param[2]).collect(Collectors.toList()));
                    Set<String> select = this.balanceTB.getColsByDataType(BizDataType.YEAR_IN, BizDataType.YEAR_OUT, BizDataType.BAL);
                    select.add("keycol");
                    select.add(periodCol);
                    try (DataSet qtyDatas = QueryServiceHelper.queryDataSet("splitNewRecord", this.balanceTB.getName(), String.join(",", select), idFs.toArray(), null)) {
                        Set<String> initQtyCols = this.balanceTB.getColsByDataType(BizDataType.INIT);
                        for (Row qtyData : qtyDatas) {
                            String key = qtyData.getString("keycol");
                            DynamicObject splitRecord = splitNewRecords.get(key);
                            for (String qtyCol : initQtyCols) {
                                Object qty = qtyData.get(qtyCol + "_bal");
                                splitRecord.set(qtyCol, qty);
                                splitRecord.set(qtyCol + "_bal", qty);
                            }
                            this.handleYearCols(period, yearCols, qtyData.getInteger(periodCol), qtyData, splitRecord);
                        }
                    }
                    SaveServiceHelper.save(splitNewRecords.values().toArray(new DynamicObject[0]));
                } catch (Throwable e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * 保存新生成的余额记录
     * @param newRecords 对应的余额记录
     */
    private void saveNewRecords(Map<String, DynamicObject> newRecords) {
        if (!newRecords.isEmpty()) {
            long[] ids = DB.genGlobalLongIds(newRecords.size());
            int i = 0;
            for (DynamicObject record : newRecords.values()) {
                record.set("id", ids[i ++]);
            }
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(newRecords.values().toArray(new DynamicObject[0]));
                } catch (Throwable e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }

    private void copyOtherCols(DynamicObject splitRecord, Set<String> otherCols, Row row) {
        for (String otherCol : otherCols) {
            splitRecord.set(otherCol, row.get(otherCol));
        }
    }

    /**
     * Builds "UPDATE <table> SET <modify-time field> = ?, <end-period field> = ? WHERE fid = ?".
     * The table text is the main table name followed directly by the entry the column-table map
     * gives for the end-period column.
     */
    private String getUpdatePeriodSQL() {
        String tb = this.balanceTB.getTb();
        StringBuilder sql = new StringBuilder(" UPDATE ").append(tb).append(this.balanceTB.getColTbMap().get(this.balanceTB.getEndPeriodCol()));
        sql.append(" SET ").append(this.balanceTB.getColFieldMap().get(this.balanceTB.getModifyTimeCol())).append(" = ? ,")
            .append(this.balanceTB.getColFieldMap().get(this.balanceTB.getEndPeriodCol())).append(" = ? WHERE ");
        sql.append("fid").append(" = ?");
        return sql.toString();
    }

    /**
     * 处理年字段的数据
     * @param period 本期
     * @param yearCols 年累计字段
     * @param startPer 开始期间
     * @param row 输入数据
     * @param record 输出数据
     */
    private void handleYearCols(int period, Set<String> yearCols, int startPer, Row row, DynamicObject record) {
        if (yearCols.isEmpty()) {
            return;
        }
        // 同一年度,沿用年累计数据
        if (startPer / 100 == period / 100) {
            for (String yearCol : yearCols) {
                record.set(yearCol, row.get(yearCol));
            }
        } else {
            // 不同年度,年字段置为0
            for (String yearCol : yearCols) {
                record.set(yearCol, BigDecimal.ZERO);
            }
        }
    }

    /**
     * Builds a record from the Key's column and rdd values, its keycol string and the modify time.
     * No id is set here; saveNewRecords assigns ids for its records.
     */
    private DynamicObject getNewRecord(Key key) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(this.balanceTB.getName());
        for (Map.Entry<String, Object> values : key.getColValues().entrySet()) {
            record.set(values.getKey(), values.getValue());
        }
        putRddColValue(record, key);
        record.set("keycol", key.getkeyStr());
        if (this.modifyTimeCol != null) {
            record.set(this.modifyTimeCol, this.now);
        }
        return record;
    }

    private void putRddColValue(DynamicObject record, Key key) {
        Map<String, Object> rddColValues = key.getRddColValues();
        if (rddColValues == null) {
            return;
        }
        for (Map.Entry<String, Object> values : rddColValues.entrySet()) {
            record.set(values.getKey(), values.getValue());
        }
    }

    /**
     * Forward operations call beforeUpdate on each plugin, and rollback operations call
     * beforeRollback instead. Each call's time is added to pluginUseTime.
     */
    private void beforeUpdate() {
        List<IBalanceUpdatePlugin> ps = this.getPlugins();
        BalanceUpdateArgs args = this.createPluginArgs();
        for (IBalanceUpdatePlugin plugin : ps) {
            String pluginName = plugin.getClass().getName();

            long t = System.currentTimeMillis();
            BalLogUtil.info(pluginName + ".beforeUpdate start");
            if (this.forwardOp) {
                plugin.beforeUpdate(args);
            } else {
                plugin.beforeRollback(args);
            }
            t = System.currentTimeMillis() - t;
            BalLogUtil.info(pluginName + ".beforeUpdate end: " + t + "ms");
            this.pluginUseTime += t;
        }
    }

    /**
     * Skipped when checkSpCount is on and no sp row was written. Otherwise the shared args receive
     * the sp and decrease flags before each plugin's beforeJoinUpdate.
     */
    private void beforeJoinUpdate() {
        if (this.checkSpCount && this.spDataCount == 0) {
            BalLogUtil.info("BalEngine.beforeJoinUpdate no need to run : checkSpCount = {}, spDa  taCount = {}", this.checkSpCount, this.spDataCount);
            return;
        }
        List<IBalanceUpdatePlugin> ps = this.getPlugins();
        BalanceUpdateArgs args = this.createPluginArgs();
        args.setGeneratedSpData(this.spDataCount > 0);
        args.setGeneratedDecreaseQty(this.generatedDecreaseQty);
        for (IBalanceUpdatePlugin plugin : ps) {
            String pluginName = plugin.getClass().getName();

            long t = System.currentTimeMillis();
            BalLogUtil.info(pluginName + ".beforeJoinUpdate start");
            plugin.beforeJoinUpdate(args);
            t = System.currentTimeMillis() - t;
            BalLogUtil.info(pluginName + ".beforeUpdate end: " + t + "ms");
            this.pluginUseTime += t;
        }
    }

    /**
     * Creates the args on first use with context, rule and txId, and returns that same object
     * afterwards.
     */
    private BalanceUpdateArgs createPluginArgs() {
        if (this.args == null) {
            BalanceUpdateArgs args = new BalanceUpdateArgs();
            args.setCtx(this.ctx);
            args.setRule(this.rule);
            args.setUpdateTime(this.txId);
            return this.args = args;
        } else {
            return this.args;
        }
    }

    /**
     * Uses the same skip rule and flags as beforeJoinUpdate, then calls each plugin's afterUpdate
     * and adds its time.
     */
    private void afterUpdate() {
        if (this.checkSpCount && this.spDataCount == 0) {
            BalLogUtil.info("BalEngine.afterUpdate no need to run : checkSpCount = {}, spDataCount = {}", this.checkSpCount, this.spDataCount);
            return;
        }
        List<IBalanceUpdatePlugin> ps = this.getPlugins();
        BalanceUpdateArgs args = this.createPluginArgs();
        args.setGeneratedSpData(this.spDataCount > 0);
        args.setGeneratedDecreaseQty(this.generatedDecreaseQty);
        for (IBalanceUpdatePlugin plugin : ps) {
            String pluginName = plugin.getClass().getName();

            long t = System.currentTimeMillis();
            BalLogUtil.info(pluginName + ".afterUpdate start");
            plugin.afterUpdate(args);
            t = System.currentTimeMillis() - t;
            BalLogUtil.info(pluginName + ".afterUpdate end: " + t + "ms");
            this.pluginUseTime += t;
        }
    }

    @Override
    public UpdateRule getRule() {
        return this.rule;
    }
}
