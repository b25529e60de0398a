/*
 * Brings a balance table's snapshot table and its <balance table>_tp temporary table up to the
 * column set derived from the balance definition. upgradeTB loads the balance by number and
 * rejects one with no snapshot table. It then builds a single ordered column map with buildCols
 * and calls upgradeTable once per table, each with its own index set. upgradeTable creates a
 * missing table from the map, or adds each column an existing table lacks, appends guarded CREATE
 * INDEX statements, and runs the whole batch in one BalTbUtil.executeDDL call. Columns are only
 * ever added; existing ones are never retyped or dropped.
 */
package kd.bos.bal.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.biz.balance.model.BalTbUtil;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 余额重建数据表：按余额表元数据创建快照表及临时快照表（&lt;tb&gt;_tp），已存在时补齐缺少的列。
 * 两表列相同：固定列、数量列的快照列（&lt;列&gt;_sp）、覆盖列、期间列（周期余额表）和 fcreatetime。
 */
public class BalSpTbUpgrade {

    private static final String QTY_TYPE = "DECIMAL(23,10) DEFAULT 0";

    public void upgradeTB(String balNumber, String balTableName, String dbRouteKey) {
        BalLogUtil.info("BalSpTbUpgrade.upgradeTB start: bal = {}, tb = {}, db = {}", balNumber, balTableName,
                dbRouteKey);
        BalanceTB bal = BalanceTB.getBalanceTB(balNumber);
        String snapshotTb = bal.getSnapshotTb();
        if (StringUtils.isBlank(snapshotTb)) {
            throw new KDBizException(ResManager.loadKDString("余额表{0}没有设置快照表。", "BalSpTbUpgrade_0",
                    "bos-biz-balance", balNumber));
        }
        DBRoute db = DBRoute.of(dbRouteKey);
        // One map serves both tables, so a column added to the balance definition reaches the
        // snapshot and temporary tables on the same run.
        Map<String, String> cols = buildCols(bal, MetadataServiceHelper.getDataEntityType(balNumber));

        // A snapshot row keeps its FID for good; the temporary table may hold the same FID twice
        // (a row that replaces an old one carries the old FID), so only the former gets a key.
        upgradeTable(db, snapshotTb, cols, true,
                new String[][] {{"BR", "FBILLID,FUPDATERULEID"}, {"KC", "FKEYCOL"}});
        upgradeTable(db, balTableName + "_tp", cols, false,
                new String[][] {{"ID", "FID"}, {"UT", "FUPDATETIME"}, {"KC", "FKEYCOL"}});
        BalLogUtil.info("BalSpTbUpgrade.upgradeTB end");
    }

    /**
     * Creates the table (with FID as primary key when withPk) when missing, else adds the columns
     * it lacks; then makes sure of the indexes. Each index is {name suffix, columns}.
     */
    private void upgradeTable(DBRoute db, String table, Map<String, String> cols, boolean withPk,
            String[][] indexes) {
        // Uppercasing first gives one spelling to the exitsTable check, the KSQL_INDEXES lookup
        // and every generated statement, e.g. t_bal_inv_tp becomes T_BAL_INV_TP.
        table = table.toUpperCase(Locale.ENGLISH);
        List<String> sqls = new ArrayList<>(8);
        // A missing table gets the full map in one CREATE; an existing one gets an ALTER only for
        // names absent from its current columns, so a rerun on a complete table adds no column
        // statements.
        if (!DB.exitsTable(db, table)) {
            sqls.add(getCreateTbSQL(table, cols));
            if (withPk) {
                // The primary key statement follows the CREATE in the same batch, so it runs
                // against the table just created; it is issued only when the table is new.
                sqls.add("EXEC P_ALTERPK 'PK_" + table + "', '" + table + "', 'FID', '1' ");
            }
        } else {
            Set<String> existCols = getExistCols(db, table);
            for (Map.Entry<String, String> col : cols.entrySet()) {
                // Both sides are uppercase (cols keys from buildCols, existCols from
                // getExistCols), so a column stored in lower case is still recognised.
                if (!existCols.contains(col.getKey())) {
                    sqls.add("ALTER TABLE " + table + " ADD " + col.getKey() + " " + col.getValue());
                }
            }
        }
        for (String[] index : indexes) {
            // With table T_BAL_INV_TP and suffix UT this yields IDX_T_BAL_INV_TP_UT on
            // (FUPDATETIME); the KSQL_INDEXES guard makes the statement do nothing once the index
            // exists, so it is emitted on every run.
            String idxName = "IDX_" + table + "_" + index[0];
            sqls.add("IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '" + idxName + "') "
                    + "CREATE INDEX " + idxName + " ON " + table + " ( " + index[1] + " ) ");
        }
        BalTbUtil.executeDDL(db, sqls.toArray(new String[0]));
        BalLogUtil.info("BalSpTbUpgrade.upgradeTable: {}, statements = {}", table, sqls.size());
    }

    private String getCreateTbSQL(String table, Map<String, String> cols) {
        StringBuilder sql = new StringBuilder(512);
        sql.append("IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '").append(table)
                .append("') CREATE TABLE ").append(table).append(" ( ");
        int i = 0;
        for (Map.Entry<String, String> col : cols.entrySet()) {
            if (i++ > 0) {
                sql.append(',');
            }
            sql.append(col.getKey()).append(' ').append(col.getValue());
        }
        sql.append(") ");
        return sql.toString();
    }

    private Set<String> getExistCols(DBRoute db, String table) {
        Set<String> cols = new HashSet<>(64);
        try (DataSet data = DB.queryDataSet("BalSpTbUpgrade.getExistCols", db,
                "SELECT * FROM " + table + " WHERE 1 = 0")) {
            for (String name : data.getRowMeta().getFieldNames()) {
                cols.add(name.toUpperCase(Locale.ENGLISH));
            }
        }
        return cols;
    }

    /**
     * Column name (upper case) to its type, in table order. The fixed columns are those of
     * BalanceTB.getInsertSql and UpdateRule.getInsertSql.
     */
    private Map<String, String> buildCols(BalanceTB bal, MainEntityType type) {
        // LinkedHashMap order becomes the CREATE TABLE column order; a later put on an existing
        // key changes its type but not its position.
        Map<String, String> cols = new LinkedHashMap<>(48);
        cols.put("FID", "BIGINT NOT NULL DEFAULT 0");
        cols.put("FBILLNO", "VARCHAR(100) DEFAULT ' '");
        cols.put("FENTRYSEQ", "INT DEFAULT 0");
        cols.put("FKEYCOL", "VARCHAR(50) NOT NULL DEFAULT ' '");
        cols.put("FBILLNAME", "VARCHAR(100) DEFAULT ' '");
        cols.put("FUPDATETIME", "BIGINT DEFAULT 0");
        cols.put("FUPDATETYPE", "INT DEFAULT 0");
        cols.put("FUPDATERULEID", "VARCHAR(36) DEFAULT ' '");
        cols.put("FSTATUS", "VARCHAR(1) DEFAULT ' '");
        cols.put("FBILLID", "BIGINT DEFAULT 0");
        cols.put("FENTRYID", "BIGINT DEFAULT 0");
        cols.put("FISNEW", "VARCHAR(1) DEFAULT '0'");
        cols.put("FREADTYPE", "VARCHAR(1) DEFAULT '0'");
        cols.put("FMOVETYPE", "VARCHAR(1) DEFAULT '0'");
        cols.put("FCOVERFLAG", "VARCHAR(1) DEFAULT '0'");
        cols.put("FSYNC", "VARCHAR(1) DEFAULT '0'");

        Map<String, String> colFieldMap = bal.getColFieldMap();
        Map<String, IDataEntityProperty> fields = type.getAllFields();
        for (String qtyCol : bal.getColsByDataType(BizDataType.OCC, BizDataType.IN, BizDataType.INIT,
                BizDataType.OUT)) {
            // Each quantity column's mapped name goes through parse2SnapName and always gets
            // QTY_TYPE via put, even if an earlier entry used that name.
            cols.put(toColName(BalanceTB.parse2SnapName(colFieldMap.get(qtyCol))), QTY_TYPE);
        }
        for (String coverCol : bal.getCoverCols()) {
            // putIfAbsent keeps whatever type an earlier fixed or quantity column gave the same
            // name; otherwise the type comes from the metadata property named by the balance
            // column, with VARCHAR(255) as fallback.
            cols.putIfAbsent(toColName(colFieldMap.get(coverCol)), getColType(fields, coverCol, "VARCHAR(255)"));
        }
        if (bal.isPerBal()) {
            String periodCol = bal.getPeriodCol();
            // Only per-period balances get this column; e.g. a Long period property gives BIGINT
            // DEFAULT 0, and a property that cannot be typed gives INT DEFAULT 0.
            cols.putIfAbsent(toColName(colFieldMap.get(periodCol)), getColType(fields, periodCol, "INT")
                    + " DEFAULT 0");
        }
        cols.put("FCREATETIME", "TIMESTAMP DEFAULT NULL");
        return cols;
    }

    private String toColName(String name) {
        return name.toUpperCase(Locale.ENGLISH);
    }

    /**
     * SQL type of a balance column from its property type; a reference takes the type of the
     * referenced primary key.
     */
    private String getColType(Map<String, IDataEntityProperty> fields, String col, String defType) {
        IDataEntityProperty property = fields.get(col);
        // A reference is typed by the referenced entity's primary key, so a reference whose key is
        // a Long maps to BIGINT.
        if (property instanceof IComplexProperty) {
            property = ((IComplexProperty) property).getComplexType().getPrimaryKey();
        }
        Class<?> javaType = property == null ? null : property.getPropertyType();
        if (javaType == null) {
            return defType;
        }
        if (Long.class.equals(javaType)) {
            return "BIGINT";
        }
        if (Integer.class.equals(javaType)) {
            return "INT";
        }
        if (BigDecimal.class.equals(javaType)) {
            return "DECIMAL(23,10)";
        }
        if (Boolean.class.equals(javaType)) {
            return "CHAR(1)";
        }
        // isAssignableFrom also accepts Date subclasses such as java.sql.Timestamp, while the
        // other checks need the exact class.
        if (Date.class.isAssignableFrom(javaType)) {
            return "TIMESTAMP";
        }
        if (String.class.equals(javaType)) {
            return "VARCHAR(255)";
        }
        return defType;
    }
}
