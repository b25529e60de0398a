/*
 * Prepares balance updates from bills and cleans up their unfinished transactions. Source bill
 * rows for an update rule are queried, given computed and default columns, passed through plugin
 * transforms and mapped to balance-table columns, while matching active snapshot rows are read
 * back with their quantities negated. Row keys are built only from non-default values. Transaction
 * ids are split by whether they exist in a transaction table and handed to synchronous or
 * asynchronous snapshot handles. A poller scans T_BAL_UPDATING in pages, checks stale ids against
 * the transaction tables and publishes the missing ones in batches by MQ or by a service call.
 */
package kd.bos.bal.business.core;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.NumericType;
import kd.bos.algo.datatype.StringType;
import kd.bos.bal.business.consumer.TxMsg;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.BalUtil;
import kd.bos.bal.common.QFUtil;
import kd.bos.bal.servicehelper.BalServiceHelper;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.IBalance;
import kd.bos.biz.balance.model.IBalanceUpdatePlugin;
import kd.bos.biz.balance.model.IDataTransform;
import kd.bos.biz.balance.model.UpdateCtx;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.IBillEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.monitor.service.LivingServiceUtils;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.partition.PartitionStrategy;
import kd.bos.orm.ORM;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 余额相关工具类
 */
public class BalEngineUtil {

    static final String IDS_MOVE = "ids_move";

    /**
     * 待删除的数据
     */
    static final String IDS_DEL = "ids_del";

    /**
     * Used by appendCols and getBillCols4Select to alias each selected source field to its target
     * name.
     */
    private static final String AS = " AS ";
    private static final String EQ = "=?";

    // 日期格式
    private static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Builds one parameter per paramCols entry, in that order. Quantity columns are read as
     * BigDecimal and everything else as a raw value. The result is null when every quantity column
     * compares equal to zero, so 0.00 counts as zero. Example: paramCols [org, qty] with qty =
     * 0.00 gives null, and qty = 5 gives [orgValue, 5]. If no column of paramCols is in qtyCols,
     * allZero never changes and the result is also null.
     */
    static Object[] parseQtyParam(Row row, List<String> paramCols, Set<String> qtyCols) {
        Object[] params = new Object[paramCols.size()];

        boolean allZero = true;

        int len = params.length;
        for (int i = 0; i < len; i++) {
            String col = paramCols.get(i);
            if (qtyCols.contains(col)) {
                BigDecimal qty = row.getBigDecimal(col);
                // Once a non-zero quantity is found, the allZero test short-circuits and later
                // quantities are only copied.
                if (allZero && qty.compareTo(BigDecimal.ZERO) != 0) {
                    allZero = false;
                }
                params[i] = qty;
            } else {
                params[i] = row.get(col);
            }
        }

        return allZero ? null : params;
    }

    /**
     * Treats null, a blank string, a BigDecimal equal to zero by compareTo, and any other value
     * whose toString is exactly "0" as the database default. A Long 0 counts as default, but a
     * Double 0.0 prints as "0.0" and does not.
     */
    static boolean isDbDefaultValue(Object value) {
        if (value == null) {
            return true;
        } else if (value.getClass() == String.class) {
            return StringUtils.isBlank((String)value);
        } else if (value.getClass() == BigDecimal.class) {
            return ((BigDecimal)value).compareTo(BigDecimal.ZERO) == 0;
        } else {
            return value.toString().equals("0");
        }
    }

    /**
     * 查询单据数据
     *
     * @param rule
     * @param billIds
     * @param enableUpdatedFs 是否启用规则设置的单据过滤
     * @return
     */
    static DataSet getData(UpdateRule rule, Set<Object> billIds, Set<Object> entryIds, boolean enableUpdatedFs) {
        // The bill-id filter is always applied. The check/repair setting filter, the entry-id
        // filter and the rule's own filter are each added only when present.
        QFilter fs = new QFilter("id", "in", billIds);
        if (enableUpdatedFs) {
            QFilter ruleUpdatedFs = getRuleUpdatedFs(rule);  // 按规则设置过滤单据
            if (ruleUpdatedFs != null) {
                fs.and(ruleUpdatedFs);
            }
        }

        // entryIds is ignored for rules without an entry, because there is no entry primary key to
        // filter on.
        if (entryIds != null && rule.getEntryName() != null) { // 针对分录局部更新
            fs.and(rule.getEntryPkName(), "in", entryIds);
        }

        QFilter ruleFilter = rule.getFilter();  // 单据过滤
        if (ruleFilter != null) {
            fs.and(ruleFilter);
        }

        String selectCols = getBillCols4Select(rule);
        ORM orm = ORM.create();

        //防止左连接单据头
        final String entryName = rule.getEntryName();
        if (entryName != null) {
            // An entity name gets INNER when it is the entry itself or one of its parent paths.
            // Example with entry "a.b": "a" and "a.b" join INNER, and "c" keeps DEFAULT.
            orm.hint().setJoinHinter(name -> !entryName.equals(name) && !entryName.startsWith(name + ".") ? ORMHint.JoinHint.DEFAULT : ORMHint.JoinHint.INNER);
        }

        DataSet srcData = orm.queryDataSet("BalanceUtil.getSrcData", rule.getEntityNumber(), selectCols, fs.toArray(), null);
        // Constant and expression columns are added before transformData, so the plugin transforms
        // already see billno, entryseq and the rule's expression columns.
        srcData = addFields(srcData, rule);

        return transformData(rule, srcData);

    }

    /**
     * 返回单据过滤
     *
     * @param rule
     * @return
     */
    static QFilter getRuleUpdatedFs(UpdateRule rule) {
        // Reads the rule's check/repair setting. hasfilter A deserializes the CRCondition JSON in
        // billfs_tag and builds a QFilter against the source entity's metadata. B returns null,
        // meaning no extra filter. C, or no setting row at all, limits to billstatus C. Any other
        // value throws.
        QFilter fs = new QFilter("ruleentry.rule", "=", rule.getId());

        DynamicObject data = QueryServiceHelper.queryOne("bal_check_repair_setting",
            "ruleentry.rule.sourceentitynumber.number,ruleentry.hasfilter,ruleentry.billfs_tag", fs.toArray());

        if (data == null) {
            return new QFilter("billstatus", "=", "C");
        }

        String filter = data.getString("ruleentry.hasfilter");
        if ("A".equals(filter)) {
            String billName = data.getString("ruleentry.rule.sourceentitynumber.number");
            String fsStr = data.getString("ruleentry.billfs_tag");
            CRCondition condition = SerializationUtils.fromJsonString(fsStr, CRCondition.class);
            FilterBuilder filterBuilder = new FilterBuilder(MetadataServiceHelper.getDataEntityType(billName), condition.getFilterCondition());
            filterBuilder.buildFilter();
            return filterBuilder.getQFilter();
        } else if ("B".equals(filter)) {
            return null;
        } else if ("C".equals(filter)) {
            return new QFilter("billstatus", "=", "C");
        } else {
            throw new KDBizException("CheckRepairUtil.getRuleUpdatedFs error : hasfilter=" + filter);
        }
    }

    /**
     * Each plugin adds transforms to one shared list in plugin order, and the transforms are then
     * applied one after another, each to the previous output. Missing balance columns are added
     * after the transforms, so they are not in the row meta the transforms receive.
     */
    private static DataSet transformData(UpdateRule rule, DataSet srcData) {
        //执行数据转换插件
        BalanceTB bal = rule.getBalanceTB();
        List<IDataTransform> transCollector = new ArrayList<>();
        List<IBalanceUpdatePlugin> ps = getTbPlugin(bal);
        for (IBalanceUpdatePlugin plugin : ps) {
            plugin.addTransform(transCollector, rule);
        }
        for (IDataTransform transform : transCollector) {
            BalLogUtil.info("IDataTransform :" + transform.getClass().getName());
            srcData = transform.doTransform(srcData);
        }

        srcData = addCols(rule, srcData);

        // 字段映射，规则的映射与余额表的映射进行统一
        srcData = srcData.map(new SpDataMapFunc(srcData.getRowMeta(), rule));

        return srcData;
    }

    /**
     * Ensures every quantity column (OCC, IN, INIT, OUT) and every cover column of the balance
     * table exists in the dataset. Quantity columns the rule doesn't update get the constant 0.0.
     * Cover columns get a literal chosen by type. Period balances also get the period column set
     * to 0.
     */
    private static DataSet addCols(UpdateRule rule, DataSet srcData) {
        BalanceTB balanceTB = rule.getBalanceTB();
        List<String> names = new ArrayList<>(8);
        List<String> exprs = new ArrayList<>(8);

        Set<String> balQtyCols = getBalQtyCols(balanceTB);
        Set<String> qtyCols = rule.getOccCol4Update();
        for (String occCol : balQtyCols) {
            if (!qtyCols.contains(occCol)) {
                names.add(occCol);
                exprs.add("0.0");
            }
        }

        Map<String, DataType> coverColType = balanceTB.getCoverColType();
        Set<String> coverCols = rule.getCoverCol4Update();
        for (Map.Entry<String, DataType> entry : coverColType.entrySet()) {
            String col = entry.getKey();
            if (!coverCols.contains(col)) {
                names.add(col);
                exprs.add(getDefValExprs(entry.getValue()));
            }
        }

        if (balanceTB.isPerBal()) {
            names.add(balanceTB.getPeriodCol());
            exprs.add("0");
        }

        // addFields is skipped when nothing is missing, leaving the dataset unchanged.
        if (!names.isEmpty()) {
            srcData = srcData.addFields(exprs.toArray(new String[0]), names.toArray(new String[0]));
        }

        return srcData;
    }

    static Set<String> getBalQtyCols(BalanceTB balanceTB) {
        return balanceTB.getColsByDataType(BizDataType.OCC, BizDataType.IN, BizDataType.INIT, BizDataType.OUT);
    }

    /**
     * Numeric types get 0 and string or boolean types get an empty quoted string. Every other
     * type, such as dates, gets a null literal.
     */
    private static String getDefValExprs(DataType value) {
        if (value instanceof NumericType) {
            return "0"; //转成数值，数值不需要加单引号
        } else if (value instanceof StringType || value instanceof BooleanType) {
            return "''";
        }
        return "null";
    }

    /**
     * 查询历史快照数据
     *
     * @param rule
     * @param billIds
     * @return
     */
    static DataSet queryOldSpData(UpdateRule rule, Set<Object> billIds, Set<Object> entryIds) {
        // Selects the rule's active snapshot rows (fstatus A) for the given bills, aliasing each
        // column through toOldSpCol so the old values can sit beside the new ones in one row.
        BalanceTB balanceTB = rule.getBalanceTB();
        Set<String> qtyCols = getBalQtyCols(balanceTB);
        Set<String> otherCols = balanceTB.getColsByDataType(BizDataType.COVER, BizDataType.PER);

        int size = qtyCols.size() + otherCols.size() + 5;
        List<String> colExprs = new ArrayList<>(size);
        colExprs.add(buildColExpr("fid", balanceTB.toOldSpCol("id")));
        colExprs.add(buildColExpr("fkeycol", balanceTB.toOldSpCol("keycol")));
        colExprs.add(buildColExpr("fbillno", balanceTB.toOldSpCol("billno")));
        colExprs.add(buildColExpr("fbillid", balanceTB.toOldSpCol("billid")));
        colExprs.add(buildColExpr("fentryid", balanceTB.toOldSpCol("entryid")));
        colExprs.add(buildColExpr("fentryseq", balanceTB.toOldSpCol("entryseq")));

        Map<String, String> colFieldMap = balanceTB.getColFieldMap();
        List<String> qtyColsAs = new ArrayList<>(qtyCols.size());
        for (String qtyCol : qtyCols) {
            String colAs = balanceTB.toOldSpCol(qtyCol);
            qtyColsAs.add(colAs);
            // Each quantity is selected as "0-" plus its snapshot field, so a stored 10 is read
            // back as -10.
            colExprs.add(buildColExpr("0-" + BalanceTB.parse2SnapName(colFieldMap.get(qtyCol)), colAs));
        }

        for (String otherCol : otherCols) {
            colExprs.add(buildColExpr(colFieldMap.get(otherCol), balanceTB.toOldSpCol(otherCol)));
        }

        SqlBuilder sql = new SqlBuilder();
        sql.append(" SELECT ", new Object[0]).append(String.join(",", colExprs), new Object[0])
            .append(" FROM ", new Object[0]).append(balanceTB.getSnapshotTb(), new Object[0]);

        sql.append(" WHERE ", new Object[0]).appendIn("fbillid", billIds.toArray());
        sql.append(" AND ", new Object[0]).append("fstatus=?", new Object[] {"A"});
        sql.append(" AND ", new Object[0]).append("fupdateruleid=?", new Object[] {rule.getId()});

        // Mirrors the entry filter in getData: entryIds narrows the query only for rules that have
        // an entry.
        if (entryIds != null && rule.getEntryName() != null) { // 支持分录更新
            sql.append(" AND ", new Object[0]).appendIn("fentryid", entryIds.toArray());
        }

        DataSet oldSpData = DB.queryDataSet("BalUpdate.queryOldSpData", balanceTB.getDbRoute(), sql);

        // The negated quantity aliases are passed to HandleNullMapFunc along with the row meta of
        // the query result.
        oldSpData = oldSpData.map(new HandleNullMapFunc(oldSpData.getRowMeta(), qtyColsAs));

        return oldSpData;
    }

    private static String buildColExpr(String name, String asName) {
        return BalUtil.buildColExpr(name, asName);
    }

    /**
     * Every expression is evaluated once through FormulaEngine. Null results are left out of the
     * map. A failure is logged and its message collected, and evaluation continues with the other
     * fields. After the loop, any collected message raises a single KDBizException that names the
     * rule number and lists every failed field, so the call fails as a whole.
     */
    private static Map<String, Object> getExprVals(Map<String, Expr> colExpr, UpdateRule rule) {
        Map<String, Object> values = new HashMap<>(colExpr.size());
        List<String> msgs = new ArrayList<>(colExpr.size());
        for (Map.Entry<String, Expr> entry : colExpr.entrySet()) {
            try {
                Object val = FormulaEngine.execExcelFormula(entry.getValue());

                if (val == null) {
                    ResManager.loadKDString("字段{0}：计算后不能为NULL。", "BalEngineUtil_0", "bos-biz-balance", new Object[]{entry.getKey()});
                    continue;
                }

                values.put(entry.getKey(), val);
            } catch (Throwable e) {
                String msg = ResManager.loadKDString("字段{0}：{1}。", "BalEngineUtil_1", "bos-biz-balance", new Object[]{entry.getKey(), e.getMessage()});
                msgs.add(msg);
                BalLogUtil.error(msg, e);
            }
        }

        if (!msgs.isEmpty()) {
            String no = rule.getRuleNo();
            String tempMsg = StringUtils.join(msgs, ",");
            String msg = ResManager.loadKDString("规则{0}运行时，表达式计算错误：{1}。", "BalEngineUtil_2", "bos-biz-balance", new Object[]{no, tempMsg});
            throw new KDBizException(msg);
        }

        return values;
    }

    /**
     * 增加字段值
     *
     * @param srcData
     * @param rule
     * @return
     */
    private static DataSet addFields(DataSet srcData, UpdateRule rule) {

        // Adds constant columns to every row. billno becomes '-' when the rule has no source
        // number column, and entryseq becomes 0 for header-only rules; both are added exactly when
        // getBillCols4Select did not select them. Each rule expression is evaluated once, and its
        // value becomes a literal shared by all rows.
        Map<String, Expr> colExpr = rule.getColExpr();
        List<String> names = new ArrayList<>(colExpr.size() + 2);
        List<String> vals = new ArrayList<>(colExpr.size() + 2);

        if (StringUtils.isBlank(rule.getSrcNumberCol())) {
            vals.add("'-'");
            names.add("billno");
        }

        if (rule.getEntryName() == null) {
            vals.add("0");
            names.add("entryseq");
        }

        if (!colExpr.isEmpty()) {

            Map<String, Object> exprVals = getExprVals(colExpr, rule);

            // The formatter is created lazily, only when a Date value appears, and stays local to
            // this call.
            SimpleDateFormat mat = null;

            for (Map.Entry<String, Object> entry : exprVals.entrySet()) {
                names.add(entry.getKey());
                Object val = entry.getValue();

                if (val == null) {
                    vals.add(null);
                } else if (val instanceof String) {
                    // Strings are wrapped in single quotes, so a value abc becomes the literal
                    // 'abc'. Other non-date values use String.valueOf, so 3.5 becomes 3.5.
                    vals.add("'" + val + "'");
                } else if (val instanceof Date) {
                    if (mat == null) {
                        mat = new SimpleDateFormat(DATE_FORMAT_PATTERN);
                    }

                    // A Date becomes to_date('<formatted value>','yyyy-MM-dd HH:mm:ss'), with the
                    // same pattern used both to format the value and to parse it back.
                    vals.add("to_date('" + mat.format((Date) val) + "','" + DATE_FORMAT_PATTERN + "')");
                } else {
                    vals.add(String.valueOf(val));
                }
            }
        }

        if (!names.isEmpty()) {
            srcData = srcData.addFields(vals.toArray(new String[0]), names.toArray(new String[0]));
        }

        return srcData;

    }

    /**
     * Each map entry goes from target to source. The source name is resolved to its full field
     * path, giving ",<full path> AS <target>".
     */
    private static void appendCols(StringBuilder srcSelectCols, Map<String, String> targetSrcCol, Map<String, String> srcColFullNameMap) {
        for (Map.Entry<String, String> col : targetSrcCol.entrySet()) {
            srcSelectCols.append(',').append(srcColFullNameMap.get(col.getValue())).append(AS).append(col.getKey());
        }
    }

    /**
     * The select list always starts with "id AS billid,<entry pk> AS entryid". The rule's target,
     * period and logic columns follow. billno and entryseq are appended only when the rule
     * supplies a number column or an entry.
     */
    private static String getBillCols4Select(UpdateRule rule) {
        StringBuilder srcSelectCols = new StringBuilder();

        Map<String, String> targetSrcColMap = rule.getTargetSrcColMap();
        Map<String, String> srcColFullNameMap = rule.getSrcColFullNameMap();

        srcSelectCols.append("id").append(AS).append("billid");
        srcSelectCols.append(',').append(rule.getEntryPkName()).append(AS).append("entryid");

        appendCols(srcSelectCols, targetSrcColMap, srcColFullNameMap);
        appendCols(srcSelectCols, rule.getPeriodColMap(), srcColFullNameMap);
        appendCols(srcSelectCols, rule.getLogicColMap(), srcColFullNameMap);

        if (StringUtils.isNotBlank(rule.getSrcNumberCol())) { // 按指定的单据编号字段取单据编号
            srcSelectCols.append(',').append(rule.getSrcNumberCol()).append(AS).append("billno");
        }

        if (rule.getEntryName() != null) {
            srcSelectCols.append(',').append(rule.getEntryName()).append(".seq").append(AS).append("entryseq");
        }

        return srcSelectCols.toString();
    }

    /**
     * 判断key是否相同
     *
     * @param balanceTB
     * @param key
     * @param oldKey
     * @param row
     * @return
     */
    static boolean isTheSameKey(BalanceTB balanceTB, String key, String oldKey, Row row) {
        // The keys must be equal. For period balances, the current period column must also equal
        // the old snapshot period column, compared as int, so the same key in periods 3 and 4
        // counts as different.
        boolean isSame = key.equals(oldKey);
        return balanceTB.isPerBal() ? isSame && row.getInteger(balanceTB.getPeriodCol()).intValue() == row.getInteger(balanceTB.toOldSpCol(balanceTB.getPeriodCol())).intValue() : isSame;
    }

    /**
     * Copies map values in cols order, and a column missing from the map yields null in its slot.
     */
    static Object[] parseParams(Map<String, Object> param, List<String> cols) {
        Object[] params = new Object[cols.size()];

        for (int i = 0; i < params.length; i++) {
            params[i] = param.get(cols.get(i));
        }

        return params;
    }

    /**
     * 计算key
     *
     * @param row
     * @param keyCols
     * @return
     */
    static Key calKey(Row row, List<String> keyCols) {
        // Appends "col:value," for each key column that does not hold a database default, in
        // keyCols order, then passes the text to BalKeyHandle.getKeyStr. Example: keys [org,
        // material, lot] with org = 1, material = 7 and lot = "" give "org:1,material:7,", so a
        // blank lot and a null lot produce the same key. The values map keeps only the non-default
        // columns.
        Map<String, Object> values = new HashMap<>(keyCols.size());

        StringBuilder sb = new StringBuilder();

        for (String keyCol : keyCols) {
            Object value = row.get(keyCol);
            if (!isDbDefaultValue(value)) {
                sb.append(keyCol).append(':').append(value).append(',');
                values.put(keyCol, value);
            }
        }

        return new Key(BalKeyHandle.getKeyStr(sb.toString()), values);
    }

    /**
     * 抛异常提示
     *
     * @param ctx
     * @param allAsync
     */
    static void throwUpdatingMsg(UpdateCtx ctx, boolean allAsync) {
        // Always throws. The message points to the pending-update list when allAsync is true and
        // to the in-progress list otherwise. It includes bill numbers only when the bill type is
        // an IBillEntityType.
        MainEntityType billType = ctx.getBillType();
        String listPage = allAsync ? ResManager.loadKDString("待更新单据", "BalEngineUtil_3", "bos-biz-balance") : ResManager.loadKDString("更新中单据", "BalEngineUtil_4", "bos-biz-balance");

        String msg;
        if (billType instanceof IBillEntityType) {
            String nos = String.join(",", getBillNos(billType, ctx.getBillIds()));
            msg = ResManager.loadKDString("余额更新业务暂未异步处理完毕，请几分钟后再重试，详情可查看{0}列表，单据：{1}。", "BalEngineUtil_5", "bos-biz-balance", new Object[]{listPage, nos});
        } else {
            msg = ResManager.loadKDString("操作数据中还有余额更新业务暂未异步处理完毕，请几分钟后再重试，详情可查看{0}列表。", "BalEngineUtil_6", "bos-biz-balance", new Object[]{listPage});
        }

        throw new KDBizException(msg);
    }

    private static List<String> getBillNos(MainEntityType billType, Set<Object> billIds) {
        List<String> nos = new ArrayList<>(billIds.size());

        // The bill-number lookup runs under TX.notSupported, outside the caller's transaction.
        try (TXHandle tx = TX.notSupported("BalUtil.getBillNos");) {
            String billNo = ((IBillEntityType) billType).getBillNo();
            DynamicObjectCollection datas = QueryServiceHelper.query(billType.getName(), billNo, new QFilter("id", "in", billIds).toArray());
            for (DynamicObject data : datas) {
                nos.add(data.getString(billNo));
            }
        }

        return nos;
    }

    /**
     * 同步处理余额表
     *
     * @param bal
     * @param txId
     */
    static void syncUpdateBal(BalanceTB bal, long txId) {
        // A single transaction id is wrapped in a sorted set for SpDataHandle4Sync. The update
        // passes false as the last argument and syncRollbackBal passes true.
        TreeSet<Long> txs = new TreeSet<>();
        txs.add(txId);
        new SpDataHandle4Sync(bal, txs, false).moveAndUpdate();
    }

    /**
     * 同步回滚余额表
     *
     * @param bal
     * @param txIds
     */
    static void syncRollbackBal(BalanceTB bal, TreeSet<Long> txIds) {
        new SpDataHandle4Sync(bal, txIds, true).moveAndUpdate();
    }

    /**
     * 根据事务表中是否存在事务ID，将事务分为有效和无效两组
     *
     * @param txMsg
     * @param validTx
     * @param invalidTx
     */
    private static void groupTxs(TxMsg txMsg, TreeSet<Long> validTx, TreeSet<Long> invalidTx) {
        // Works on a copy, so txMsg.txs is left untouched. Ids found in the transaction tables
        // move to validTx and whatever remains becomes invalidTx. If the union query returns an id
        // twice, the second removal and add change nothing.
        Set<Long> allTxs = new HashSet<>(txMsg.txs);

        String txFs = QFUtil.getIdsFilter(allTxs);

        try (DataSet datas = queryTxs4Check(txMsg.bal, txMsg.billDB, txFs);) {
            int idx = datas.getRowMeta().getFieldIndex("FTXID");
            for (Row row : datas) {
                Long txId = row.getLong(idx);
                allTxs.remove(txId);
                validTx.add(txId);
            }
        }

        invalidTx.addAll(allTxs);
    }

    /**
     * 处理事务消息，同步余额数据
     *
     * @param txMsg
     */
    public static void handleTxMsg(TxMsg txMsg) {
        // Valid ids are processed with the last constructor argument true. If that handle reports
        // hasError, a new handle reruns the same set exactly once, and an error on the second run
        // is not retried. Invalid ids are processed with false unless the message asks to skip
        // them.
        BalLogUtil.info("BalEngineUtil.handleTxMsg start");

        if (txMsg.txs.isEmpty()) {
            return;
        }

        TreeSet<Long> validTx = new TreeSet<>();
        TreeSet<Long> invalidTx = new TreeSet<>();

        groupTxs(txMsg, validTx, invalidTx);

        if (!validTx.isEmpty()) {
            SpDataHandle4Async handle = new SpDataHandle4Async(txMsg.billDB, txMsg.bal, validTx, true);
            handle.moveAndUpdate();
            if (handle.hasError) {
                BalLogUtil.info("SpDataHandle4Async result: hasError = true");
                handle = new SpDataHandle4Async(txMsg.billDB, txMsg.bal, validTx, true);
                handle.moveAndUpdate();
            }
        }

        if (!txMsg.isSkipInvaildTxs() && !invalidTx.isEmpty()) {//轮询不处理回滚事务
            new SpDataHandle4Async(txMsg.billDB, txMsg.bal, invalidTx, false).moveAndUpdate();
        }
    }

    /**
     * 清除正在更新的事务
     *
     * @param txFs
     */
    static void clearUpdating(String txFs) {
        // txFs is concatenated directly after "FTXID ", so it must be a complete condition tail.
        // The delete runs in a new transaction, commits independently of the caller, and is rolled
        // back, logged and rethrown on failure.
        try (TXHandle tx = TX.requiresNew("BalUtil.clearUpdating");) {
            try {
                DB.execute(IBalance.BAL_DB, "DELETE FROM T_BAL_UPDATING WHERE FTXID " + txFs);
            } catch (Throwable e) {
                tx.markRollback();
                BalLogUtil.error("BalUtil.clearUpdating", txFs, null, e);
                throw e;
            }
        }
    }

    /**
     * 清除更新中的事务编号
     *
     * @param bal
     * @param occDb
     * @param txFs
     */
    static void clearBizTxs(BalanceTB bal, DBRoute occDb, String txFs) {
        // Same pattern as clearUpdating, but it deletes from the balance's transaction table on
        // the given occurred-data route.
        try (TXHandle tx = TX.requiresNew("BalUtil.clearBizTxs");) {
            try {
                String sql = "DELETE FROM " + bal.getOrCreateTxTb(occDb) + " WHERE FTXID " + txFs;
                DB.execute(occDb, sql);
            } catch (Throwable e) {
                tx.markRollback();
                BalLogUtil.error("BalUtil.clearBizTxs", occDb.getRouteKey() + "," + txFs, null, e);
                throw e;
            }
        }
    }

    static void clearUpdating(Collection<Long> txIds) {
        String idsFilter = QFUtil.getIdsFilter(txIds);
        clearUpdating(idsFilter);
    }

    /**
     * Waits on each future in list order and gathers the failed results. Any exception, including
     * the one from throwAllEx and interruption or execution errors, is wrapped in a single
     * RuntimeException.
     */
    private static void handleTaskResult(List<Future<TaskResult>> results) {
        try {
            List<TaskResult> fails = new ArrayList<>(8);
            for (Future<TaskResult> result : results) {
                TaskResult taskResult = result.get();
                if (!taskResult.isSucces()) {
                    fails.add(taskResult);
                }
            }

            throwAllEx(fails);
        } catch (Throwable e) {
            throw new RuntimeException("BalEngineUtil.moveSnapshot error:", e);
        }
    }

    /**
     * Builds "traceIds=[m1,m2]" followed by CRLF from the failure messages, and returns without
     * throwing when the list is empty.
     */
    private static void throwAllEx(List<TaskResult> fails) {
        if (fails.isEmpty()) {
            return;
        }

        StringBuilder msg = new StringBuilder("traceIds=[");

        int i = 0;
        for (TaskResult fail : fails) {
            if (i++ > 0) {
                msg.append(',');
            }
            msg.append(fail.getMsg());
        }

        msg.append("]").append("\r\n");

        throw new KDBizException("BalEngineUtil error:" + msg);
    }

    /**
     * A row that fails to convert, for example an unknown balance name, is saved as an error and
     * skipped, so the remaining rows still produce parameters.
     */
    private static void addPollingTxParam(List<PollingTxParam> params, Row row) {
        try {
            PollingTxParam param = new PollingTxParam();
            param.db = DBRoute.of(row.getString("db"));
            param.app = row.getString("app");
            param.bal = BalanceTB.getBalanceTB(row.getString("bal"));
            params.add(param);
        } catch (Exception e) {
            BalLogUtil.saveError("BalEngineUtil", String.valueOf(row), "addPollingTxParam", e);
        }
    }

    /**
     * 构建轮询事务的程序参数
     *
     * @return
     */
    private static List<PollingTxParam> buildPollingTxParams() {
        // Takes the distinct db/app/bal combinations of type 2 from bal_occurred_dbs, one polling
        // parameter each.
        List<PollingTxParam> params = new ArrayList<>(16);

        QFilter fs = new QFilter("type", "=", "2");
        try (DataSet data = QueryServiceHelper.queryDataSet("buildPollingTxParams", "bal_occurred_dbs", "db,app,bal", fs.toArray(), null).distinct()) {
            for (Row row : data) {
                addPollingTxParam(params, row);
            }
        }

        return params;
    }

    /**
     * 轮询所有的事务
     */
    static void pollingAllTxs() {
        // Each combination is polled on its own, and a failure is saved as an error without
        // stopping the others.
        List<PollingTxParam> params = buildPollingTxParams();

        for (PollingTxParam param : params) {
            try {
                pollingAllTxs(param);
            } catch (Throwable e) {
                BalLogUtil.saveError("BalEngineUtil", param.toString(), "pollingAllTxs", e);
            }
        }
    }

    private static void pollingAllTxs(PollingTxParam param) {
        // Derives both time limits from the config minutes. Example: with clearSafeMin = 5 and
        // clearInvalidMin = 30, only rows older than 5 minutes are read, and those older than 30
        // minutes count as expired whatever their instance state.
        BalConfig cfg = BalConfig.loadBalConfig(param.bal.getName());

        // A fresh cache per combination means each instance's liveness is looked up at most once
        // per polling run.
        param.aliveCache = new HashMap<>(8);

        Date now = new Date();
        param.expireTime = now.getTime() - cfg.getClearInvalidMin() * 60_000L;
        param.limitTime = new Date(now.getTime() - cfg.getClearSafeMin() * 60_000L);  // 计算安全边界

        param.clearCheckTxBatch = cfg.getClearCheckTxBatch();
        param.clearPubTxBatch = cfg.getClearPubTxBatch();

        // At most 20 pages of up to 50000 rows, each page starting after the previous page's last
        // FTXID.
        int i = 20;

        while (i-- > 0) {
            Long limitTxId = doPollingAllTxs(param);
            if (limitTxId == null) {
                break;
            }
            param.limitTxId = limitTxId;
        }

    }

    /**
     * A blank instance id counts as not alive. A first "not alive" answer is confirmed after a
     * 30-second wait, and the second answer is cached. The wait therefore happens at most once per
     * distinct dead instance per run. A failure during the wait is rethrown as a RuntimeException.
     */
    private static boolean isInstanceAlive(Map<String, Boolean> cache, String instanceId) {
        if (StringUtils.isBlank(instanceId)) {
            return false;
        }

        Boolean alive = cache.get(instanceId);

        if (alive == null) {
            boolean isAlive = LivingServiceUtils.isInstanceAlive(instanceId);

            if (!isAlive) {
                try {
                    Thread.sleep(30_000);
                    isAlive = LivingServiceUtils.isInstanceAlive(instanceId);
                } catch (Throwable e) {
                    throw new RuntimeException(e);
                }
            }

            alive = isAlive;

            cache.put(instanceId, alive);
        }

        return alive;
    }

    /**
     * A row is expired when it has no create time or was created before the limit. Otherwise it is
     * expired only when its instance is not alive.
     */
    private static boolean isExpire(long limit, Map<String, Boolean> cache, Row data) {
        Date createTime = data.getDate("FCREATETIME");
        if (createTime != null && createTime.getTime() >= limit) {
            // 未超过失效时间时，以实例是否存活判断
            return !isInstanceAlive(cache, data.getString("FINSTANCEID"));
        }

        return true;
    }

    /**
     * 轮询所有事务的参数
     */
    private static class PollingTxParam {
        /**
         * Holds the state of one polling run. limitTxId is null for the first page and then holds
         * the last FTXID read. expireTime is in epoch milliseconds, and limitTime is the cutoff
         * for reading rows.
         */
        BalanceTB bal;
        DBRoute db;
        String app;

        Long limitTxId;
        long expireTime;
        Date limitTime;

        Map<String, Boolean> aliveCache;

        int clearCheckTxBatch;
        int clearPubTxBatch;
    }

    /**
     * Reads up to 50000 T_BAL_UPDATING rows older than limitTime, ordered by FTXID and past
     * limitTxId when set. Expired ids are buffered, and each full buffer of clearCheckTxBatch ids
     * is checked against the transaction tables. The ids missing there accumulate and are
     * published in batches of clearPubTxBatch, with any remainder published after the loop.
     */
    private static Long doPollingAllTxs(PollingTxParam param) {
        BalLogUtil.info("BalEngineUtil.doPollingAllTxs start: " + param);

        String sql = param.limitTxId == null ? "SELECT DISTINCT TOP 50000 FTXID,FBILLENTITY,FINSTANCEID,FCREATETIME FROM T_BAL_UPDATING " + "WHERE FBAL = ?  AND FDB = ? AND FAPP = ? AND FCREATETIME < ?  ORDER BY FTXID ASC " : "SELECT DISTINCT TOP 50000 FTXID,FBILLENTITY,FINSTANCEID,FCREATETIME FROM T_BAL_UPDATING " + "WHERE FBAL = ?  AND FDB = ? AND FAPP = ? AND FCREATETIME < ? AND FTXID > ? ORDER BY FTXID ASC ";

        Object[] args = param.limitTxId == null ? new Object[] {param.bal.getName(), param.db.getRouteKey(), param.app, param.limitTime} : new Object[] {param.bal.getName(), param.db.getRouteKey(), param.app, param.limitTime, param.limitTxId};

        try (DataSet datas = DB.queryDataSet("POLLING_ALL_TXS", IBalance.BAL_DB, sql, args);) {

            Set<Long> allTxs = new HashSet<>(param.clearCheckTxBatch);

            List<Long> invalidTxs = new ArrayList<>(param.clearCheckTxBatch);

            int count = 0;
            MessagePublisher pub = null;
            Long lastTxId = null;
            try {
                if (BalConfig.isServiceByMQ()) {
                    // A publisher exists only in MQ mode, partitioned by app id. Otherwise pub
                    // stays null and publishing goes through the service call. The finally block
                    // always closes it.
                    pub = MQFactory.get().createPartitionPublisher("bal_queue", "bal.tx_update", PartitionStrategy.APP_ID);
                }

                for (Row data : datas) {

                    lastTxId = data.getLong("FTXID");
                    count++;
                    if (isExpire(param.expireTime, param.aliveCache, data)) {
                        // A set is used because DISTINCT covers four columns and the same FTXID
                        // can appear on several rows.
                        allTxs.add(lastTxId);
                        if (allTxs.size() >= param.clearCheckTxBatch) {
                            collectInvalidTxs(invalidTxs, allTxs, param, pub);
                            allTxs.clear();
                        }
                    }

                }

                if (allTxs.size() > 0) {
                    collectInvalidTxs(invalidTxs, allTxs, param, pub);
                    allTxs.clear();
                }

                if (invalidTxs.size() > 0) {
                    publishInValidTx(invalidTxs, param, pub);
                    invalidTxs.clear();
                }
            } finally {
                if (pub != null) {
                    pub.close();
                }
            }

            // Only a full page of exactly 50000 rows returns its last id, and the caller uses it
            // to start the next page. A shorter page returns null and ends the loop.
            return count < 50000 ? null : lastTxId;
        }
    }

    /**
     * Sends db, bal, appid and the comma-joined ids as JSON, published with the app as partition
     * key or passed to the balance service's mockTxMsg for that app.
     */
    private static void publishInValidTx(List<Long> txs, PollingTxParam param, MessagePublisher pub) {
        JSONObject msg = new JSONObject();
        msg.put("db", param.db.getRouteKey());
        msg.put("bal", param.bal.getName());
        msg.put("appid", param.app);
        msg.put("txs", StringUtils.join(txs, ','));

        if (pub != null) {
            pub.publish(msg.toJSONString(), param.app);
        } else {
            BalServiceHelper.invokeBalService(param.app, "mockTxMsg", param.bal.getName(), msg.toJSONString());
        }
    }

    /**
     * Queries the transaction table on the occurred-data route. When the balance route differs,
     * the same SQL also runs there and the results are unioned. getOrCreateTxTb is invoked for the
     * balance route before that query.
     */
    private static DataSet queryTxs4Check(BalanceTB bal, DBRoute occDb, String txFs) {
        String sql = "SELECT FTXID FROM " + bal.getOrCreateTxTb(occDb) + " WHERE FTXID" + txFs;

        DataSet datas = DB.queryDataSet("queryTxs4Check_occdb", occDb, sql);
        DBRoute balDb = bal.getDbRoute();

        if (!balDb.getRouteKey().equals(occDb.getRouteKey())) {
            bal.getOrCreateTxTb(balDb);
            datas = datas.union(DB.queryDataSet("queryTxs4Check_baldb", balDb, sql));
        }

        return datas;
    }

    /**
     * Removes from txs, in place, every id found in a transaction table. Each remaining id is
     * appended to invalidTxs, which is published and cleared whenever it reaches clearPubTxBatch.
     */
    private static void collectInvalidTxs(List<Long> invalidTxs, Set<Long> txs, PollingTxParam param, MessagePublisher pub) {
        String txIdFs = QFUtil.getIdsFilter(txs);

        try (DataSet datas = queryTxs4Check(param.bal, param.db, txIdFs);) {
            for (Row row : datas) {
                txs.remove(row.getLong("FTXID"));
            }
        }

        for (Long tx : txs) {
            invalidTxs.add(tx);
            if (invalidTxs.size() >= param.clearPubTxBatch) {
                publishInValidTx(invalidTxs, param, pub);
                invalidTxs.clear();
            }
        }
    }

    static List<IBalanceUpdatePlugin> getTbPlugin(BalanceTB bal) {
        return getTbPlugin(bal.getPlugins());
    }

    /**
     * Instantiates each plugin class by name through its no-argument constructor, in list order. A
     * class that can't be found, instantiated or accessed raises KDBizException naming that
     * plugin.
     */
    static List<IBalanceUpdatePlugin> getTbPlugin(List<String> pluginNames) {
        List<IBalanceUpdatePlugin> tempPlugins = new ArrayList<>(pluginNames.size());
        String pluginName = null;
        try {
            for (String plugin : pluginNames) {
                pluginName = plugin;
                Class<?> pluginClass = Class.forName(plugin);
                tempPlugins.add((IBalanceUpdatePlugin) pluginClass.newInstance());
            }

            return tempPlugins;
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            throw new KDBizException(ResManager.loadKDString("插件{0}不存在或者该插件没有实现接口{1}。", "BalEngineUtil_7", "bos-biz-balance", new Object[]{pluginName, IBalanceUpdatePlugin.class.getName()}));
        }
    }

    /**
     * Groups rows by the old entry column and hands each group to DistinctEntryIdReduceGroup
     * together with the indexes of both columns.
     */
    static DataSet distinctEntryId(DataSet data, String entryCol, String oldEntryCol) {
        RowMeta meta = data.getRowMeta();
        int entryIdIdx = meta.getFieldIndex(entryCol);
        int oldEntryIdIdx = meta.getFieldIndex(oldEntryCol);
        return data.groupBy(new String[] {oldEntryCol}).reduceGroup(new DistinctEntryIdReduceGroup(meta, entryIdIdx, oldEntryIdIdx));
    }

    /**
     * Each thread has its own map from name to the transaction ids recorded on that thread.
     */
    private static ThreadLocal<Map<String, List<Long>>> localTxs = ThreadLocal.withInitial(() -> new HashMap<>());

    static void addTx2ThreadLocal(String name, long txId) {
        Map<String, List<Long>> txMap = localTxs.get();
        List<Long> txs = txMap.get(name);
        if (txs == null) {
            txs = new ArrayList<>(4);
            txMap.put(name, txs);
        }
        // Keeps at most 1000 ids per name, and further ids for that name are dropped without
        // notice.
        if (txs.size() < 1000) {
            txs.add(txId);
        }
    }

    /**
     * Does nothing for a null set. Otherwise it copies the current thread's ids for the name into
     * txSet, where duplicates collapse, and leaves the thread-local list in place.
     */
    public static void collectTxFromThreadLocal(String name, Set<Long> txSet) {

        if (txSet == null) {
            return;
        }

        Map<String, List<Long>> txMap = localTxs.get();
        List<Long> txs = txMap.get(name);
        if (txs != null && txs.size() > 0) {
            txSet.addAll(txs);
        }
    }
}
