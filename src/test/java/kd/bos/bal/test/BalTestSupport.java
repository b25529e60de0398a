package kd.bos.bal.test;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.example.SampleData;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.OperationResult;
import kd.bos.mq.MQFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Shared steps of the tests: the sample app's data, its operations and reads of the tables.
 */
public final class BalTestSupport {

    public static final DBRoute SCM = DBRoute.of("scm");

    private BalTestSupport() {
    }

    /** Empties the sample bills and the given balances (main, snapshot and work tables). */
    public static void reset(String... balTables) {
        MQFactory.awaitIdle(60000);
        for (String tb : new String[]{"T_SAMPLE_BILL", "T_SAMPLE_BILLENTRY"}) {
            deleteAll(tb);
        }
        for (String tb : balTables) {
            for (String suffix : new String[]{"", "_SP", "_TP", "_TX", "_AS", "_AQ"}) {
                deleteAll(tb + suffix);
            }
        }
        deleteAll("T_BAL_UPDATING");
    }

    private static void deleteAll(String tb) {
        if (DB.exitsTable(SCM, tb)) {
            DB.execute(SCM, "DELETE FROM " + tb);
        }
    }

    public static OperationResult operate(String op, Object... billIds) {
        OperationResult result = (OperationResult) OperationServiceHelper.executeOperate(op, "bal_sample_bill", billIds, null);
        MQFactory.awaitIdle(60000);
        return result;
    }

    /** Material -> quantity of a realtime balance table. */
    public static Map<String, BigDecimal> balance(String tb) {
        Map<String, BigDecimal> map = new HashMap<>();
        try (DataSet ds = DB.queryDataSet("test", SCM, "SELECT FMATERIAL, FQTY FROM " + tb)) {
            for (Row row : ds) {
                map.merge(row.getString("FMATERIAL"), row.getBigDecimal("FQTY").stripTrailingZeros(), BigDecimal::add);
            }
        }
        return map;
    }

    public static int count(String sql) {
        try (DataSet ds = DB.queryDataSet("test", SCM, "SELECT COUNT(1) C FROM " + sql)) {
            return ds.next().getInteger("C");
        }
    }

    public static Map<String, BigDecimal> qty(Object... materialQtys) {
        Map<String, BigDecimal> map = new HashMap<>();
        for (int i = 0; i < materialQtys.length; i += 2) {
            map.put((String) materialQtys[i], new BigDecimal(String.valueOf(materialQtys[i + 1])).stripTrailingZeros());
        }
        return map;
    }

    public static HashSet<Object> ids(Object... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    public static void installRule(String ruleId) {
        SampleData.installRule(ruleId);
    }

    /** Deletes an update rule that installRule saved, so other test classes do not see it. */
    public static void removeRule(String ruleId) {
        DBRoute bal = DBRoute.of("bal");
        if (DB.exitsTable(bal, "T_BAL_UPDATERULE")) {
            DB.execute(bal, "DELETE FROM T_BAL_UPDATERULE WHERE FID = ?", new Object[]{ruleId});
            kd.bos.metadata.balance.BalanceRuleCacheUtils.updateBalVersion("bal_balanceupdaterule");
        }
    }

    /** Saves one record of the entity from name/value pairs and returns its primary key. */
    public static Object saveRow(String entity, Object... nameValues) {
        kd.bos.dataentity.entity.DynamicObject row =
                kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            row.set((String) nameValues[i], nameValues[i + 1]);
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new kd.bos.dataentity.entity.DynamicObject[]{row});
        return row.getPkValue();
    }

    /** A bal_config row holding the defaults with the given changes. */
    public static Object saveConfig(Long id, String bal, Map<String, Object> defaults, Object... changes) {
        List<Object> values = new ArrayList<>();
        defaults.forEach((tag, value) -> {
            values.add(tag);
            values.add(value);
        });
        for (Object change : changes) {
            values.add(change);
        }
        if (id != null) {
            values.add("id");
            values.add(id);
        }
        values.add("bal");
        values.add(bal);
        return saveRow("bal_config", values.toArray());
    }

    /** Runs an operation of any entity the way the platform does, then waits for the queues. */
    public static OperationResult operateOn(String entity, String op, Object... pks) {
        OperationResult result = (OperationResult) OperationServiceHelper.executeOperate(op, entity, pks, null);
        MQFactory.awaitIdle(60000);
        return result;
    }

    /** Sets the quantity of a bill's entry rows of one material in the bill table, as a hand edit would. */
    public static void changeQty(long billId, String material, Object qty) {
        DB.update(SCM, "UPDATE T_SAMPLE_BILLENTRY SET FQTY = ? WHERE FID = ? AND FMATERIAL = ?",
                new Object[]{new BigDecimal(String.valueOf(qty)), billId, material});
    }

    /** Base64 of the SHA-256 of the text: the keycol of a key text such as "material:M1,". */
    public static String keyHash(String keyText) throws Exception {
        return java.util.Base64.getEncoder().encodeToString(java.security.MessageDigest.getInstance("SHA-256")
                .digest(keyText.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    }
}
