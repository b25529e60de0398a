/*
 * SQL text for inserting and batch-reading pending rows of T_BAL_UPDATING, plus a template for
 * deleting snapshot rows by update time.
 */
package kd.bos.bal.business.core;

public class BalSQL {

    /**
     * Eleven placeholders, bound in the column order listed.
     */
    public static final String ADD_UPDATING = "INSERT INTO T_BAL_UPDATING"
            + " (FID,FBILLID,FDB,FAPP,FBAL,FRULEID,FBILLENTITY,FCREATETIME,FTXID,FCREATERID,FINSTANCEID) "
            + "VALUES (?,?,?,?,?,?,?,?,?,?,?) ";

    /**
     * 查询一批要处理的updating, id 字典顺序
     */
    public static final String GET_UPDATING_BY_TIME = "SELECT DISTINCT TOP 50000 FTXID,FBILLENTITY,"
            + "FINSTANCEID,FCREATETIME FROM T_BAL_UPDATING"
            + " WHERE FBAL = ?  AND FDB = ? AND FAPP = ? AND FCREATETIME"
            + " < ?  ORDER BY FTXID ASC ";

    /**
     * 查询一批要处理的updating, id 字典顺序
     */
    public static final String GET_UPDATING_BY_TIME_AND_TXID = "SELECT DISTINCT TOP 50000 FTXID,FBILLENTITY,"
            + "FINSTANCEID,FCREATETIME FROM T_BAL_UPDATING"
            + " WHERE FBAL = ?  AND FDB = ? AND FAPP = ? AND FCREATETIME"
            + " < ? AND FTXID > ? ORDER BY FTXID ASC ";

    /**
     * Format template: the first %s is the table name, and the second supplies the rest of the
     * FUPDATETIME condition.
     */
    public static final String DEL_TP_SNAPSHOT = "DELETE FROM %s WHERE FUPDATETIME %s ";
}
