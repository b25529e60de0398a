/*
 * Builds and runs repeatable DDL that restores balance-related tables. Each builder upper-cases
 * the given name with the English locale and returns an ordered array. It starts with a CREATE
 * TABLE guarded against KSQL_USERTABLES, then a P_ALTERPK call that sets the primary key. Some
 * builders add CREATE INDEX statements guarded against KSQL_INDEXES. executeDDL runs such an array
 * in order inside a new transaction on the given route, so the table exists before its key and
 * indexes are applied.
 */
package kd.bos.biz.balance.model;

import java.util.Locale;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * 业务对账相关表自愈相关
 */
public class BalTbUtil {

    static String[] getCreateKeycolTbSQL(String keycolTb) {
        // Locale.ENGLISH keeps the upper-casing independent of the default locale. The name goes
        // into the SQL verbatim, so it must be a plain table identifier.
        keycolTb = keycolTb.toUpperCase(Locale.ENGLISH);
        // The table has a single FKEYCOL column of up to 50 characters, which becomes its primary
        // key.
        return new String[] {"IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '" + keycolTb
            + "') "
            + " CREATE TABLE " + keycolTb + " (\t"
            + "FKEYCOL VARCHAR(50) NOT NULL DEFAULT ' ' "
            + ") ",
            "EXEC P_ALTERPK 'PK_" + keycolTb + "', '" + keycolTb + "', 'FKEYCOL', '1' "};
    }

    /**
     * Produces the same statements as getCreateKeycolTbSQL; only the table name differs.
     */
    static String[] getCreateUpdateLockTbSQL(String updateLockTb) {
        updateLockTb = updateLockTb.toUpperCase(Locale.ENGLISH);
        return new String[] {"IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '"
            + updateLockTb + "') "
            + " CREATE TABLE " + updateLockTb + " (\t"
            + "FKEYCOL VARCHAR(50) NOT NULL DEFAULT ' ' "
            + ") ",
            "EXEC P_ALTERPK 'PK_" + updateLockTb + "', '" + updateLockTb + "', 'FKEYCOL', '1' "};
    }

    /**
     * 事务消息表
     */
    public static String[] getCreateTxTbSQL(String txTb) {
        txTb = txTb.toUpperCase(Locale.ENGLISH);
        // Keyed by FTXID, with one index on FPUBLISHTIME. For "t_tx", the names are T_TX, PK_T_TX
        // and IDX_T_TX_FCT.
        return new String[] {
            "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '" + txTb + "') "
                + "CREATE TABLE " + txTb + " ( "
                + "FTXID BIGINT NOT NULL DEFAULT '0',"
                + "FBAL VARCHAR(36) NOT NULL DEFAULT ' ',"
                + "FDB VARCHAR(20) NOT NULL DEFAULT ' ',"
                + "FXDBFLAG INT NOT NULL DEFAULT '0',"
                + "FCREATERID BIGINT NOT NULL DEFAULT '0',"
                + "FCREATETIME TIMESTAMP NULL DEFAULT NULL,"
                + "FPUBLISHTIME TIMESTAMP NULL DEFAULT NULL) ",
            "EXEC P_ALTERPK 'PK_" + txTb + "', '" + txTb + "', 'FTXID', '1' ",
            "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_" + txTb + "_FCT') "
                + "CREATE INDEX IDX_" + txTb + "_FCT ON " + txTb + " ( FPUBLISHTIME) "};
    }

    /**
     * 异步更新临时信息表
     */
    public static String[] getCreateTempAsyncInfoTbSQL(String tempAsyncInfoTb) {
        tempAsyncInfoTb = tempAsyncInfoTb.toUpperCase(Locale.ENGLISH);
        // Keyed by FID, with non-unique indexes on FBILLID (_BI) and FCREATETIME (_CT), so one
        // bill may have several rows here.
        return new String[] {
            "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '" + tempAsyncInfoTb
                + "') CREATE TABLE "
                + tempAsyncInfoTb + " ( "
                + "FID BIGINT NOT NULL DEFAULT '0',"
                + "FBILLID BIGINT NOT NULL DEFAULT '0',"
                + "FRULEID VARCHAR(36) NOT NULL DEFAULT ' ',"
                + "FBAL VARCHAR(36) NOT NULL DEFAULT ' ',"
                + "FBILLENTITY VARCHAR(36) NOT NULL DEFAULT ' ',"
                + "FOP VARCHAR(36) NOT NULL DEFAULT ' ',"
                + "FDB VARCHAR(20) NOT NULL DEFAULT ' ',"
                + "FXDBFLAG INT NOT NULL DEFAULT '0',"
                + "FCREATERID BIGINT NOT NULL DEFAULT '0',"
                + "FCREATETIME TIMESTAMP NULL DEFAULT NULL,"
                + "FPUBLISHTIME TIMESTAMP NULL DEFAULT NULL) ",
            "EXEC P_ALTERPK 'PK_" + tempAsyncInfoTb + "', '" + tempAsyncInfoTb + "', 'FID', '1' ",
            "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_" + tempAsyncInfoTb
                + "_BI') "
                + "CREATE INDEX IDX_" + tempAsyncInfoTb + "_BI ON " + tempAsyncInfoTb + " ( FBILLID ) ",
            "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_" + tempAsyncInfoTb
                + "_CT') "
                + "CREATE INDEX IDX_" + tempAsyncInfoTb + "_CT ON " + tempAsyncInfoTb + " ( FCREATETIME ) "};
    }

    /**
     * 异步更新域信息表
     */
    public static String[] getCreateAsyncInfoTbSQL(String asyncInfoTb) {
        asyncInfoTb = asyncInfoTb.toUpperCase(Locale.ENGLISH);
        // Same columns as the temporary table, but the _BR index on (FBILLID, FRULEID) is unique,
        // allowing one row per bill and rule. For "t_async", that index is IDX_T_ASYNC_BR on
        // T_ASYNC.
        return new String[] {
            "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '" + asyncInfoTb
                + "') CREATE TABLE "
                + asyncInfoTb + " ( "
                + "FID BIGINT NOT NULL DEFAULT '0',"
                + "FBILLID BIGINT NOT NULL DEFAULT '0',"
                + "FRULEID VARCHAR(36) NOT NULL DEFAULT ' ',"
                + "FBAL VARCHAR(36) NOT NULL DEFAULT ' ',"
                + "FBILLENTITY VARCHAR(36) NOT NULL DEFAULT ' ',"
                + "FOP VARCHAR(36) NOT NULL DEFAULT ' ',"
                + "FDB VARCHAR(20) NOT NULL DEFAULT ' ',"
                + "FXDBFLAG INT NOT NULL DEFAULT '0',"
                + "FCREATERID BIGINT NOT NULL DEFAULT '0',"
                + "FCREATETIME TIMESTAMP NULL DEFAULT NULL,"
                + "FPUBLISHTIME TIMESTAMP NULL DEFAULT NULL) ",
            "EXEC P_ALTERPK 'PK_" + asyncInfoTb + "', '" + asyncInfoTb + "', 'FID', '1' ",
            "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_" + asyncInfoTb
                + "_BR') "
                + "CREATE UNIQUE INDEX IDX_" + asyncInfoTb + "_BR ON " + asyncInfoTb + " ( FBILLID, FRULEID) ",
            "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_" + asyncInfoTb
                + "_PT') "
                + "CREATE INDEX IDX_" + asyncInfoTb + "_PT ON " + asyncInfoTb + " ( FPUBLISHTIME) ",
            "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_" + asyncInfoTb
                + "_CT') "
                + "CREATE INDEX IDX_" + asyncInfoTb + "_CT ON " + asyncInfoTb + " ( FCREATETIME) "};

    }

    public static void executeDDL(DBRoute db, String... sqls) {
        // Statements run in array order. The first failure propagates out and the remaining
        // statements are not run.
        try (TXHandle tx = TX.requiresNew("executeDDL")) {
            for (String sql : sqls) {
                executeSingleSql(db, sql);
            }
        }
    }

    private static void executeSingleSql(DBRoute db, String sql) {
        // Executes the statement without reading any result.
        DB.execute(db, sql);
    }
}
