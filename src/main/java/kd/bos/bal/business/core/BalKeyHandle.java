/*
 * Rebuilds the hashed key column (keycol) of every row in a balance table after its key columns
 * change. reSetKey reads id, keycol and the current key columns for all rows and recomputes each
 * key through calKeyStr. It then deletes rows whose new key repeats an earlier one, and
 * batch-updates changed keys in both the balance table and its snapshot table.
 */
package kd.bos.bal.business.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import org.apache.commons.lang3.StringUtils;

class BalKeyHandle {

    /**
     * 重新设置keycols
     */
    static void reSetKey(BalanceTB balanceTb) {
        BalLogUtil.info("BalKeyHandle.reSetKey start");
        List<String> keyCols = balanceTb.getKeyCols();
        // 查询，所有的key和值
        StringBuilder cols = new StringBuilder();
        cols.append("id");
        cols.append(',').append("keycol");
        cols.append(',').append(StringUtils.join(keyCols, ","));
        Set<Object> deleteId = new HashSet<>();
        // key,id
        List<Object[]> params = new ArrayList<>();
        // Pairs of (new key, old key); snapshot rows are matched by their old keycol value, not by
        // id.
        List<Object[]> spParams = new ArrayList<>();
        // The whole table is read unfiltered; the order rows arrive in decides which of several
        // duplicates survives.
        try (DataSet balanceData = QueryServiceHelper.queryDataSet(BalKeyHandle.class.getName(), balanceTb.getName(), cols.toString(), null, null)) {
            String key;
            String oldKey;
            Set<String> exsistKey = new HashSet<>();
            Object id;
            boolean addSuccess = true;
            for (Row row : balanceData) {
                key = calKeyStr(row, keyCols);
                oldKey = row.getString("keycol");
                id = row.getLong("id");
                // add is false for a key seen before. The first row with a key is kept, and
                // updated only if its stored keycol differs; later rows are marked for deletion.
                // For example, if rows 7 and 9 both hash to K, row 7 keeps K and row 9 is deleted.
                addSuccess = exsistKey.add(key);
                if (addSuccess && !key.equals(oldKey)) {
                    // 没有重复
                    params.add(new Object[]{key, id});
                    spParams.add(new Object[]{key, oldKey});
                } else if (!addSuccess) {
                    // 重复keycol将被删除
                    deleteId.add(id);
                }
            }
        }
        // Duplicates are deleted by id through the entity service before any key is rewritten.
        if (!deleteId.isEmpty()) {
            // 删除重复keycol
            DeleteServiceHelper.delete(balanceTb.getName(), new QFilter("id", "in", deleteId).toArray());
        }
        if (!params.isEmpty()) {
            // 批量更新keycol
            StringBuilder updateSql = new StringBuilder(" UPDATE ");
            updateSql.append(balanceTb.getTb());
            updateSql.append(" SET ").append("fkeycol").append(" = ? WHERE ")
                    .append("fid").append(" = ? ");
            DB.executeBatch(balanceTb.getDbRoute(), updateSql.toString(), params);
            // Only surviving rows contributed pairs, so the snapshot is re-keyed only from old
            // keys of kept rows.
            updateSql = new StringBuilder(" UPDATE ");
            updateSql.append(balanceTb.getSnapshotTb());
            updateSql.append(" SET ").append("fkeycol").append(" = ? WHERE ")
                    .append("fkeycol").append(" = ? ");
            DB.executeBatch(balanceTb.getDbRoute(), updateSql.toString(), spParams);
        }
    }

    /**
     * Joins "col:value," for each key column in list order, skipping database default values, then
     * hashes the result. For example, keyCols [a, b] with a=5 and b at its default gives "a:5,",
     * whose 32-byte digest encodes to 44 characters. Adding a key column that holds the default in
     * every row therefore leaves existing keys unchanged.
     */
    static String calKeyStr(Row row, List<String> keyCols) {
        StringBuilder sb = new StringBuilder();
        Object value;
        // 拼接数据来源
        for (String keyCol : keyCols) {
            value = row.get(keyCol);
            if (BalEngineUtil.isDbDefaultValue(value)) {
                continue;
            }
            sb.append(keyCol).append(':').append(value).append(',');
        }
        return getKeyStr(sb.toString());
    }

    static String getKeyStr(String message) {
        return getSHA256Base64Str(message);
    }

    private static String getSHA256Base64Str(String message) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(message.getBytes(StandardCharsets.UTF_8));
            byte[] computation = digest.digest();
            return Base64.getEncoder().encodeToString(computation);
        } catch (NoSuchAlgorithmException e1) {
            // Only a missing SHA-256 provider reaches here; it is rethrown as a business exception
            // carrying the input text.
            throw new KDBizException(String.format("BalanceUtil:[%s] args:[%s]", e1.getMessage(), message));
        }
    }

}
