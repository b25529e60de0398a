/*
 * Compiles a balance update rule's metadata element into an immutable runtime description of how a
 * source document updates a balance table. The static factory runs initRule once, which fills the
 * fields in a fixed order. It loads the balance structure, then parses the operation sets, filter,
 * field mappings, period and logic columns, source field paths, update columns, key columns and
 * snapshot insert columns. The getters then expose the results, and a few of them derive grouped
 * columns or SQL text on demand. Equality and hash code depend only on the rule id.
 */
package kd.bos.biz.balance.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.BalUtil;
import kd.bos.biz.balance.engine.UpdateCol;
import kd.bos.biz.balance.engine.policy.CalPeriodByDate;
import kd.bos.biz.balance.engine.policy.CalPeriodByPeriod;
import kd.bos.biz.balance.engine.policy.CalPeriodByYearMonth;
import kd.bos.biz.balance.engine.policy.CalPeriodToZero;
import kd.bos.biz.balance.engine.policy.ICalPeriodPolicy;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.metadata.balance.BalanceUpdateRuleElement;
import kd.bos.metadata.balance.policy.BalanceCondition;
import kd.bos.metadata.balance.policy.BalanceFieldMapItem;
import kd.bos.metadata.balance.policy.BalanceFieldMapPolicy;
import kd.bos.metadata.balance.policy.BalanceFormula;
import kd.bos.metadata.balance.policy.BalanceLogicConf;
import kd.bos.metadata.balance.policy.BalanceSortCol;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.lang3.StringUtils;

@SdkPublic
public class UpdateRule implements Serializable {

    private static final long serialVersionUID = 1L;
    private String id;
    private String entityNumber;
    private String balanceNo;
    private String ruleNo;
    /** 余额结构 **/
    private BalanceTB balanceTB;
    /** 本次更新涉及到的分录名 **/
    private String entryName;
    /** 过滤条件 **/
    private QFilter filter;
    /** 前向更新操作标记 **/
    private Set<String> update;
    /** 逆向更新操作标记 **/
    private Set<String> rollback;
    /** 参与更新的发生数据字段（含发生、期初、入、出类型） **/
    private Set<String> occCol4Update;
    /** 参与更新的覆盖字段 **/
    private Set<String> coverCol4Update;
    /** 参与更新的待重算字段 **/
    private Set<String> rddCol4Update;
    /** 单据上对应余额表字段对应的单据字段，k余额表字段名，v单据字段名 **/
    private Map<String, String> targetSrcColMap;
    /** 数量字段及数量字段的计算公式 **/
    private Map<String, String> qtyCalConf;
    /** 额外的辅助字段 **/
    private Set<String> extCols;
    /** k是单据字段名，v是单据字段全名带包含父直至根节点的路径名 **/
    private Map<String, String> srcColFullNameMap;
    /** 余额表字段名对应到用户填充的表达式 **/
    private Map<String, Expr> colExpr;
    /** 余额表字段名主键 **/
    private List<String> updateKeyCol;
    /** 更新方向系数（1 或 -1） **/
    private int updateType = 0;
    /** 默认值字段 **/
    private List<String> defValCOls;
    /** 逻辑字段 **/
    private Map<String, String> logicColMap;
    private boolean matchAll = true;
    /** 快照表插入的列 **/
    private List<String> insertCols;
    private List<String> insertFields;
    /** 期间计算方式**/
    private ICalPeriodPolicy perCalPolicy;
    /** 期间过滤配置**/
    private String periodPolicy;
    private String readableType;
    /** 期间字段映射**/
    private Map<String, String> periodColMap;
    private List<BalanceSortCol> sortCols;
    /**
     * Bill number field of the source entity, set only when that entity is a bill type, otherwise
     * null.
     */
    private String srcNumberCol;
    /**
     * True when the system status is "0"; isEnable also requires custEnable.
     */
    private boolean sysEnable;
    private boolean custEnable;
    private String perQtyType;
    /**
     * Cover-update SQL per table, built on the first call to getUpdateCoverSqls and reused
     * afterwards.
     */
    private Map<String, List<String>> updateCoverSqls;

    public Map<String, String> getQtyCalConf() {
        return qtyCalConf;
    }

    public ICalPeriodPolicy getPerCalPolicy() {
        return perCalPolicy;
    }

    public String getPeriodPolicy() {
        return periodPolicy;
    }

    public String getReadableType() {
        return readableType;
    }

    public Map<String, String> getPeriodColMap() {
        return periodColMap;
    }

    public Map<String, String> getLogicColMap() {
        return logicColMap;
    }

    public List<BalanceSortCol> getSortCols() {
        return sortCols;
    }

    public Set<String> getRddCol4Update() {
        return rddCol4Update;
    }

    public Set<String> getExtCols() {
        return extCols;
    }

    public boolean isEnable() {
        return sysEnable && custEnable;
    }

    public boolean isSysEnable() {
        return sysEnable;
    }

    public boolean isMatchAll() {
        return matchAll;
    }

    public boolean isCustEnable() {
        return custEnable;
    }

    private UpdateRule() {
    }

    public String getId() {
        return id;
    }

    public static UpdateRule getUpdateRule(BalanceUpdateRuleElement rule) {
        // The constructor is private, so every instance comes from here with all fields already
        // filled by initRule.
        UpdateRule updateRule = new UpdateRule();
        updateRule.initRule(rule);
        return updateRule;
    }

    private void setInsertCols() {
        // cols holds the logical column names and Fields holds the physical names. Both lists grow
        // in step, so entry i of one always pairs with entry i of the other, and getInsertSql's
        // placeholders follow that order.
        List<String> cols = new ArrayList<>(40);
        // 系统级字段
        cols.add("id");
        cols.add("billno");
        cols.add("entryseq");
        cols.add("keycol");
        cols.add("billname");
        cols.add("updatetime");
        cols.add("updatetype");
        cols.add("updaterule");
        cols.add("status");
        cols.add("billid");
        cols.add("entryid");
        cols.add("isnew");

        // The twelve system columns are added first, in the same order as in cols.
        List<String> Fields = new ArrayList<>(40);
        Fields.add("fid");
        Fields.add("fbillno");
        Fields.add("fentryseq");
        Fields.add("fkeycol");
        Fields.add("fbillname");
        Fields.add("fupdatetime");
        Fields.add("fupdatetype");
        Fields.add("fupdateruleid");
        Fields.add("fstatus");
        Fields.add("fbillid");
        Fields.add("fentryid");
        Fields.add("fisnew");

        Map<String, String> colFieldMap = balanceTB.getColFieldMap();
        // 发生字段
        for (String occ : occCol4Update) {
            cols.add(BalanceTB.parse2SnapName(occ));
            Fields.add(BalanceTB.parse2SnapName(colFieldMap.get(occ)));
        }
        // 覆盖字段
        for (String cover : coverCol4Update) {
            cols.add(cover);
            Fields.add(colFieldMap.get(cover));
        }
        String type = balanceTB.getType();
        // Only period-type balances store the period column in the snapshot.
        if ("period".equals(type)) {
            String periodCol = balanceTB.getPeriodCol();
            cols.add(periodCol);
            Fields.add(colFieldMap.get(periodCol));
        }
        insertCols = Collections.unmodifiableList(cols);
        insertFields = Collections.unmodifiableList(Fields);
    }

    public List<String> getInsertCols() {
        return insertCols;
    }

    public List<String> getInsertFields() {
        return insertFields;
    }

    public Set<String> getOccCol4Update() {
        return occCol4Update;
    }

    public Set<String> getRollback() {
        return rollback;
    }

    public String getEntryName() {
        return entryName;
    }

    public String getEntryPkName() {
        // Header-only rules key on the bill id. When mapped fields come from an entry, for example
        // "entryentity", the result is "entryentity.id".
        if (entryName == null) {
            return "id";
        }
        return entryName + ".id";
    }

    public List<String> getUpdateKeyCol() {
        return updateKeyCol;
    }

    private void initRule(BalanceUpdateRuleElement ruleElement) {
        BalLogUtil.info("UpdateRule.initRule start" + ruleElement.getId());
        entityNumber = ruleElement.getSourceEntityNumber();
        ruleNo = ruleElement.getNumber();
        id = ruleElement.getId();
        // 更新操作
        Set<String> ops = new HashSet<>(4);
        ops.add("#re_cal#");
        String flag = ruleElement.getUpdate();
        if (StringUtils.isNotBlank(flag)) {
            String[] updateKeys = flag.split(",");
            addOp(updateKeys, ops);
        }
        update = Collections.unmodifiableSet(ops);
        // 逆向操作
        ops = new HashSet<>(4);
        ops.add("#re_rollback#");
        flag = ruleElement.getRollback();
        if (StringUtils.isNotBlank(flag)) {
            String[] rollbackKeys = flag.split(",");
            addOp(rollbackKeys, ops);
        }
        rollback = Collections.unmodifiableSet(ops);
        // The two statuses use opposite codes: the system status is on at "0", the custom status
        // is on at "1".
        sysEnable = "0".equals(ruleElement.getSysStatus());
        custEnable = "1".equals(ruleElement.getCustStatus());
        // Maps "0" to +1 and any other value, null included, to -1.
        updateType = "0".equals(ruleElement.getUpdateType()) ? 1 : -1;
        balanceNo = ruleElement.getBalanceTableNumber();
        perQtyType = ruleElement.getPeriodQtyType();
        readableType = ruleElement.getReadableType();
        // The balance structure must load before the steps below, because each of them reads
        // balanceTB.
        balanceTB = BalanceTB.getBalanceTB(balanceNo);
        handleCompatible(ruleElement); // 兼容处理
        parseFilter(ruleElement); // 过滤条件
        // The order matters. parseSrcColFullNameMap reads the mapping, period and logic maps, so
        // it must run after them. parseUpdateCols and parseUpdateKeyCol read targetSrcColMap and
        // colExpr. setInsertCols needs the occurrence and cover sets.
        parseTargetSrcColMap(ruleElement); // 字段映射
        parsePeriodCols(ruleElement);
        parseLogicCol(ruleElement);
        // Besides building full names, this step sets entryName through getColFullName.
        parseSrcColFullNameMap();
        parseUpdateCols(); // 待更新字段
        parseUpdateKeyCol();
        sortCols = ruleElement.getSortEntryRows();
        setInsertCols();

        BalLogUtil.info("UpdateRule.initRule end");
    }

    private void parseLogicCol(BalanceUpdateRuleElement ruleElement) {
        List<BalanceLogicConf> logicConfs = ruleElement.getLogicConfs();
        Map<String, String> logicConfMap = new HashMap<>(logicConfs.size());
        // Entries with a blank logic column or source are skipped. If a logic column repeats, the
        // later entry wins.
        String logicSrc = null, logicCol = null;
        for (BalanceLogicConf logicConf : logicConfs) {
            logicCol = logicConf.getLogicCol();
            logicSrc = logicConf.getLogicSrc();
            if (StringUtils.isNoneBlank(logicCol, logicSrc)) {
                logicConfMap.put(logicCol, logicSrc);
            }
        }
        logicColMap = Collections.unmodifiableMap(logicConfMap);
    }

    private void parsePeriodCols(BalanceUpdateRuleElement ruleElement) {
        Map<String, String> localPeriodColMap = new HashMap<>(4);
        // Non-period balances keep periodPolicy and perCalPolicy null and get an empty
        // periodColMap.
        if ("period".equals(balanceTB.getType())) {
            periodPolicy = ruleElement.getPeriodFilterType();
            switch (periodPolicy) {
            // Period mode reads a single business date field into "per_date".
            case "1":// 业务日期
                localPeriodColMap.put("per_date", ruleElement.getBizDateField());
                perCalPolicy = new CalPeriodByDate();
                break;
            // Year and month are read through the period field, for example
            // "<periodField>.<yearField>".
            case "2":// 期间
                localPeriodColMap.put("per_year",
                        ruleElement.getPeriodField() + "." + ruleElement.getYearField());
                localPeriodColMap.put("per_month",
                        ruleElement.getPeriodField() + "." + ruleElement.getMonthField());
                perCalPolicy = new CalPeriodByPeriod();
                break;
            // Year and month come straight from two bill fields.
            case "0":// 年月
                localPeriodColMap.put("per_year", ruleElement.getYearField());
                localPeriodColMap.put("per_month", ruleElement.getMonthField());
                perCalPolicy = new CalPeriodByYearMonth();
                break;
            // Zero-period mode maps no bill fields at all.
            case "3":// 零期间
                perCalPolicy = new CalPeriodToZero();
                break;
            // Any other code leaves perCalPolicy null and the map empty.
            default:
                break;
            }
        }
        periodColMap = Collections.unmodifiableMap(localPeriodColMap);
    }

    /**
     * 更新主键：余额表主键中配置了字段映射或表达式的字段
     */
    private void parseUpdateKeyCol() {
        // The result keeps the balance table's key order. A key counts if it has a direct mapping
        // or an expression entry, even one whose parsed value is null.
        List<String> allKeyColsOfbalance = balanceTB.getKeyCols();
        List<String> loaclCols = new ArrayList<>(allKeyColsOfbalance.size());
        for (String keyColsOfbalance : allKeyColsOfbalance) {
            if (targetSrcColMap.containsKey(keyColsOfbalance) || colExpr.containsKey(keyColsOfbalance)) {
                loaclCols.add(keyColsOfbalance);
            }
        }
        updateKeyCol = Collections.unmodifiableList(loaclCols);
    }

    /**
     * Shared by the forward and reverse sets; duplicates collapse in the set.
     */
    private void addOp(String[] keys, Set<String> ops) {
        for (String key : keys) {
            if (StringUtils.isNotBlank(key)) {
                ops.add(key);
            }
        }
    }

    private void parseUpdateCols() {
        // INIT, IN and OUT columns count as occurrence columns here, alongside OCC.
        Set<String> occCols = balanceTB.getColsByDataType(BizDataType.OCC, BizDataType.INIT, BizDataType.IN,
                BizDataType.OUT);
        Set<String> coverCols = balanceTB.getColsByDataType(BizDataType.COVER);
        Set<String> rddCols = balanceTB.getColsByDataType(BizDataType.RDD);
        Set<String> occCol4UpdateSet = new HashSet<>(occCols.size());
        Set<String> coverCol4UpdateSet = new HashSet<>(coverCols.size());
        Set<String> rddCol4UpdateSet = new HashSet<>(rddCols.size());
        // Each mapped balance column goes to the first matching category, checked in the order
        // occurrence, cover, pending recalculation. Mapped columns of any other type are left out
        // of all three sets.
        for (String targetCol : targetSrcColMap.keySet()) {
            if (occCols.contains(targetCol)) {
                occCol4UpdateSet.add(targetCol);
                continue;
            }
            if (coverCols.contains(targetCol)) {
                coverCol4UpdateSet.add(targetCol);
                continue;
            }
            if (rddCols.contains(targetCol)) {
                rddCol4UpdateSet.add(targetCol);
            }
        }
        // A rule with no mapped occurrence column is rejected, so occCol4Update is never empty
        // after init.
        if (occCol4UpdateSet.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("余额更新规则{0}至少需要配置一个发生数据字段。", "UpdateRule_0",
                    "bos-biz-balance", getRuleNo()));
        }
        occCol4Update = Collections.unmodifiableSet(occCol4UpdateSet);
        coverCol4Update = Collections.unmodifiableSet(coverCol4UpdateSet);
        rddCol4Update = Collections.unmodifiableSet(rddCol4UpdateSet);
    }

    private void parseSrcColFullNameMap() {
        // Keys are bill field names as configured, for example "qty". Values are paths from the
        // main entity, for example "entryentity.qty".
        Map<String, String> loaclSrcCols = new HashMap<>(36);
        MainEntityType srcEntity = MetadataServiceHelper.getDataEntityType(entityNumber);
        if (srcEntity instanceof BillEntityType) {
            srcNumberCol = ((BillEntityType) srcEntity).getBillNo();
        }
        // Merging into a set resolves a field that appears in several maps only once.
        Set<String> allBillCols = new HashSet<>(64);
        allBillCols.addAll(targetSrcColMap.values());
        allBillCols.addAll(periodColMap.values());
        allBillCols.addAll(logicColMap.values());
        // getColFullName throws when a field does not exist on the source entity, so a bad mapping
        // stops rule construction here.
        for (String col : allBillCols) {
            loaclSrcCols.put(col, getColFullName(srcEntity, col));
        }
        srcColFullNameMap = Collections.unmodifiableMap(loaclSrcCols);
    }

    /**
     * 是否全部匹配，当前总是返回 true
     */
    private boolean isMatchAll(List<BalanceFieldMapItem> items, Set<String> keyCols) {
        return true;
    }

    private void handleCompatible(BalanceUpdateRuleElement ruleElement) {
        // Occurrence and cover columns are passed together as one set, next to the key columns.
        Set<String> occEntyCols = new HashSet<>(balanceTB.getOccCols());
        occEntyCols.addAll(balanceTB.getCoverCols());
        BalUtil.handleCompatible(ruleElement, balanceTB.getKeyCols(), occEntyCols);
    }

    /**
     * 单据与余额表的字段映射关系
     * @param ruleElement
     */
    private void parseTargetSrcColMap(BalanceUpdateRuleElement ruleElement) {
        BalanceFieldMapPolicy colsMap = ruleElement.getFieldMapPolicy();
        List<BalanceFieldMapItem> items = colsMap.getBalanceFieldMapItems();
        Map<String, String> localColsMap = new HashMap<>(items.size());
        Map<String, Expr> localColExpr = new HashMap<>(2);
        List<String> localDefValCols = new ArrayList<>();
        Map<String, String> localQtyFormula = new HashMap<>(items.size());
        String billCol = null, balCol = null;
        Set<String> loaclExtCols = new HashSet<>();
        Set<String> keyCols = new HashSet<>(balanceTB.getKeyCols());
        Set<String> occCols = balanceTB.getOccCols();
        matchAll = isMatchAll(items, keyCols);
        String valType = null;
        // valType "0" is a direct field mapping, "4" marks a default-value column and "6" is a
        // formula. Items of any other type are ignored.
        for (BalanceFieldMapItem item : items) {
            balCol = item.getTargetField();
            billCol = item.getSourceField();
            valType = item.getValType();
            if ("0".equals(valType)) {
                localColsMap.put(balCol, billCol);
                if (!matchAll && occCols.contains(balCol)) {
                    addQtyConf(localQtyFormula, loaclExtCols, item);
                }
            } else if ("4".equals(valType)) {
                localDefValCols.add(balCol);
            } else if ("6".equals(valType)) {
                localColExpr.put(balCol, parseExpr(item.getExpr()));
            }
        }
        targetSrcColMap = Collections.unmodifiableMap(localColsMap);
        qtyCalConf = Collections.unmodifiableMap(localQtyFormula);
        defValCOls = Collections.unmodifiableList(localDefValCols);
        colExpr = Collections.unmodifiableMap(localColExpr);
        // Balance columns that already have a direct mapping are dropped from the extra columns.
        for (String balField : localColsMap.keySet()) {
            loaclExtCols.remove(balField);
        }
        extCols = Collections.unmodifiableSet(loaclExtCols);
    }

    /**
     * 余额字段填充的表达式
     */
    public Map<String, Expr> getColExpr() {
        return colExpr;
    }

    private Expr parseExpr(BalanceFormula expr) {
        try {
            // A null formula, or one that fails to parse, stores null for that column; a parse
            // failure is logged instead of thrown.
            return expr == null ? null : FormulaEngine.parseFormula(expr.getExpression());
        } catch (Throwable e) {
            BalLogUtil.error("UpdateRule.parseExpr error",e);
            return null;
        }
    }

    /**
     * 获取设置默认值字段
     */
    public List<String> getDefValCols() {
        return defValCOls;
    }

    private void addQtyConf(Map<String, String> localQtyFormula, Set<String> loaclFormulaCols,
            BalanceFieldMapItem item) {
        String balCol = item.getTargetField();
        if (balanceTB.getOccCols().contains(balCol)) {
            BalanceFormula sortQtyFormula = item.getOccAvbQtyFormula();
            if (sortQtyFormula != null) {
                String expression = sortQtyFormula.getExpression();
                if (StringUtils.isBlank(expression)) {
                    localQtyFormula.put(balCol, balCol);
                } else {
                    localQtyFormula.put(balCol, expression);
                    String[] varCols = FormulaEngine.extractVariables(expression);
                    for (String varCol : varCols) {
                        loaclFormulaCols.add(varCol);
                    }
                }
            } else {
                localQtyFormula.put(balCol, balCol);
            }

        }
    }

    private void parseFilter(BalanceUpdateRuleElement ruleElement) {
        // Without a configured condition or filter condition, filter stays null and getFilter
        // returns null.
        BalanceCondition condition = ruleElement.getDfPolicy().getBalanceCondition();
        if (condition == null) {
            return;
        }
        FilterCondition fc = condition.getFilterCondition();
        if (fc == null) {
            return;
        }
        FilterBuilder fb = new FilterBuilder(
                MetadataServiceHelper.getDataEntityType(ruleElement.getSourceEntityNumber()), fc);
        fb.buildFilter();
        filter = fb.getQFilter();
    }

    public QFilter getFilter() {
        // Returns filter.copy() rather than the stored instance.
        return filter == null ? null : filter.copy();
    }

    public Map<String, String> getTargetSrcColMap() {
        return targetSrcColMap;
    }

    public boolean isForwardOp(String op) {
        // Only the forward set is checked; an op found only in rollback gives false.
        return update.contains(op);
    }

    public int getUpdateType() {
        return updateType;
    }

    public Map<String, String> getSrcColFullNameMap() {
        return srcColFullNameMap;
    }

    public String getRuleNo() {
        return ruleNo;
    }

    private String getColFullName(MainEntityType srcEntity, String colName) {
        // Only the part before the first dot is looked up. For "material.name", the property
        // "material" is found, and the suffix rides along as the path is prefixed.
        String simpleName = colName;
        int index = colName.indexOf(".");
        if (index > 0) {
            simpleName = colName.substring(0, index);
        }
        IDataEntityProperty pro = srcEntity.findProperty(simpleName);
        if (pro == null) {
            throw new KDBizException(ResManager.loadKDString(
                    "余额更新规则{0}，字段映射解析错误:元数据{1}不存在字段{2}，请检查元数据或更新规则是否配置正确。", "UpdateRule_1",
                    "bos-biz-balance", ruleNo, srcEntity.getName(), colName));
        }
        int count = 0;
        IDataEntityType parent = null;
        // Walks up from the property's owner, prefixing each non-main parent's name. For "qty" on
        // entry "entryentity", the first pass gives "entryentity.qty". The second pass reaches the
        // main entity and returns it, recording "entryentity" as the entry.
        do {
            parent = parent == null ? pro.getParent() : parent.getParent();
            // When count is 0 the field sits on the header, so the name is returned unchanged and
            // entryName is not touched.
            if (parent instanceof MainEntityType) {
                if (count > 0) {
                    // Dropping the last segment of simpleName leaves the entry path.
                    // "entryentity.subentry.qty" gives "entryentity.subentry".
                    String currentEntryName = simpleName.substring(0, simpleName.lastIndexOf("."));
                    checkAndUpdateEntryName(currentEntryName);
                }
                return colName;
            }
            colName = parent.getName() + "." + colName;
            simpleName = parent.getName() + "." + simpleName;
        } while (++count <= 4);
        throw new KDBizException(ResManager.loadKDString(
                "余额更新规则{0}，元数据{1}循环解析字段{2}错误，请检查元数据或更新规则是否配置正确。", "UpdateRule_2",
                "bos-biz-balance", ruleNo, srcEntity.getName(), colName));
    }

    private void checkAndUpdateEntryName(String currentEntryName) {
        if (currentEntryName == null) {
            return;
        }
        // The first entry seen becomes the rule's entry.
        if (entryName == null) {
            entryName = currentEntryName;
            return;
        }
        // Nested paths are compatible, and the deeper one is kept: "entryentity" with
        // "entryentity.subentry" gives "entryentity.subentry". The added "." keeps "entry" from
        // matching "entry2".
        if (entryName.equals(currentEntryName) || entryName.startsWith(currentEntryName + ".")
                || currentEntryName.startsWith(entryName + ".")) {
            entryName = entryName.length() > currentEntryName.length() ? entryName : currentEntryName;
            return;
        }
        // Fields from two unrelated entries cannot feed one rule.
        throw new KDBizException(ResManager.loadKDString(
                "余额更新规则{0}，字段映射来源单据字段不能同时来自两个不同的分录{1}，{2}。", "UpdateRule_3",
                "bos-biz-balance", ruleNo, entryName, currentEntryName));
    }

    public BalanceTB getBalanceTB() {
        return balanceTB;
    }

    public boolean isMatchUpdate(String op) {
        // True for an op in either the forward or the reverse set.
        return update.contains(op) || rollback.contains(op);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Set<String> getUpdate() {
        return update;
    }

    @Override
    public String toString() {
        return "UpdateRule [entityNumber=" + entityNumber + ", ruleNo=" + ruleNo + "]";
    }

    public String getBalanceNo() {
        return balanceNo;
    }

    public String getSrcNumberCol() {
        return srcNumberCol;
    }

    public Map<String, UpdateCol> getGroupUpdateCols() {
        // Groups the update columns by the physical table they live in. For example, occurrence
        // column qty and cover column price, both in table t1, end up in one UpdateCol for t1. A
        // new map is built on every call.
        Map<String, UpdateCol> tbCols = new HashMap<>(2);
        Set<String> occCols = this.getOccCol4Update();
        Map<String, String> colTbMap = balanceTB.getColTbMap();
        String tb = null;
        UpdateCol col = null;
        for (String occCol : occCols) {
            tb = colTbMap.get(occCol);
            col = tbCols.get(tb);
            if (col == null) {
                col = new UpdateCol(tb);
                tbCols.put(tb, col);
            }
            col.addOccCol(occCol);
        }
        Set<String> coverCols = this.getCoverCol4Update();
        // Cover columns join an existing table group when the occurrence loop already created one.
        for (String coverCol : coverCols) {
            tb = colTbMap.get(coverCol);
            col = tbCols.get(tb);
            if (col == null) {
                col = new UpdateCol(tb);
                tbCols.put(tb, col);
            }
            col.addCoverCol(coverCol);
        }
        return Collections.unmodifiableMap(tbCols);
    }

    public Set<String> getCoverCol4Update() {
        return coverCol4Update;
    }

    public String getPerQtyType() {
        return perQtyType;
    }

    public String getInsertSql() {
        List<String> insertFields = getInsertFields();
        // With the 12 system fields plus two update fields, this yields " INSERT INTO <snapshot>
        // (fid,...) VALUES (?,...)" with 14 placeholders.
        StringBuilder sql = new StringBuilder(" INSERT INTO ");
        sql.append(balanceTB.getSnapshotTb());
        sql.append(" (").append(StringUtils.join(insertFields, ',')).append(") VALUES (");
        for (int i = 0; i < insertFields.size(); i++) {
            if (i != 0) {
                sql.append(',');
            }
            sql.append('?');
        }
        sql.append(')');
        return sql.toString();
    }

    public Map<String, List<String>> getUpdateCoverSqls() {
        // Built from the balance structure on first use, then the same map is returned on later
        // calls.
        if (updateCoverSqls == null) {
            updateCoverSqls = getBalanceTB().getUpdateCoverSqls(getCoverCol4Update());
        }
        return updateCoverSqls;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only id is hashed, matching equals, so two rules with equal ids collide on purpose in
        // sets and maps.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so a subclass instance is never equal to an UpdateRule.
        if (getClass() != obj.getClass()) {
            return false;
        }
        UpdateRule other = (UpdateRule)obj;
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }
        return true;
    }
}
