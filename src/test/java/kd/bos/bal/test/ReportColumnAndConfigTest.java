/*
 * Tests two features. AddUpdateBalTime, mapped over T_SAMPLE_INV_SP rows, must fill the
 * updatebaltime column with a timestamp that falls within the audit that wrote those rows.
 * BalConfig must choose between the shared bal_config row (id 1) and a balance's own row, reject
 * values out of range, and cache a loaded config for a minute. After each test, the config rows it
 * may have created (id 1 and those for t6_bal and t6_other) are deleted.
 */
package kd.bos.bal.test;

import static kd.bos.bal.test.BalTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bal.business.core.BalConfig;
import kd.bos.bal.example.SampleData;
import kd.bos.bal.report.AddUpdateBalTime;
import kd.bos.db.DB;
import kd.bos.entity.operate.OperationResult;
import kd.bos.instance.Instance;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * The report's updatebaltime column and the settings of bal_config.
 */
class ReportColumnAndConfigTest {

    @AfterEach
    void dropConfigRows() {
        DeleteServiceHelper.delete("bal_config",
                new QFilter("id", "=", 1L).or("bal", "in", List.of("t6_bal", "t6_other")).toArray());
    }

    @Test
    void updateBalTimeIsTheTimeCarriedByTheUpdatetimeId() {
        // This test installs the rule and resets the balance table itself, since this class has no
        // setup methods for either.
        installRule("rule_inv");
        reset("T_SAMPLE_INV");
        long start = System.currentTimeMillis();
        OperationResult result = operate("audit", SampleData.saveBill("T6-U1", new Date(), "UA", 1, "UB", 2));
        long end = System.currentTimeMillis();
        assertTrue(result.isSuccess(), result.getMessage());

        List<Date> times = new ArrayList<>();
        // updatebaltime starts as a typed NULL, so the row meta already has a timestamp column for
        // AddUpdateBalTime to fill. FUPDATETIME is read under the name updatetime, which the test
        // name says carries the time.
        try (DataSet ds = DB.queryDataSet("t6", SCM, "SELECT FKEYCOL, FUPDATETIME updatetime, "
                + "CAST(NULL AS TIMESTAMP) updatebaltime FROM T_SAMPLE_INV_SP");
                DataSet mapped = ds.map(new AddUpdateBalTime(ds.getRowMeta()))) {
            RowMeta meta = mapped.getRowMeta();
            assertEquals(DataType.TimestampType, meta.getField(meta.getFieldIndex("updatebaltime")).getDataType());
            for (Row row : mapped) {
                times.add(row.getDate("updatebaltime"));
            }
        }
        // One row per entry of the audited bill, UA and UB.
        assertEquals(2, times.size());
        for (Date time : times) {
            // start and end bracket both the save and the audit, so every update time must fall
            // between them.
            assertTrue(start <= time.getTime() && time.getTime() <= end, time + " not in [" + start + "," + end + "]");
        }
    }

    @Test
    void sharedRowPrivateRowRangesAndReloadAfterAMinute() throws Exception {
        // Defaults: nt_tx_bs 50, nt_delay_ms 1000, eg_check_spcount true.
        Map<String, Object> defaults = BalConfig.getDevConf();
        assertEquals(50, defaults.get("nt_tx_bs"));
        assertEquals(1000, defaults.get("nt_delay_ms"));
        assertEquals(true, defaults.get("eg_check_spcount"));
        // The shared row (id 1, no balance) sets all three settings. The private row for t6_bal
        // sets only nt_tx_bs, and its id is kept in own for the direct update below.
        saveConfig(1L, null, defaults, "nt_tx_bs", 20, "nt_delay_ms", 6000, "eg_check_spcount", false);
        Object own = saveConfig(null, "t6_bal", defaults, "nt_tx_bs", 30);

        BalConfig shared = BalConfig.loadBalConfig("t6_other");
        assertEquals(20, shared.getNotifyTxBatch());
        // t6_other has no row of its own, so it takes the shared batch of 20 and the shared false
        // check, but the shared 6000 ms delay is rejected.
        assertEquals(1000, shared.getNotifyDelayMs(), "out of range keeps the default");
        assertFalse(shared.isCheckSpCount());
        BalConfig cfg = BalConfig.loadBalConfig("t6_bal");
        assertEquals(30, cfg.getNotifyTxBatch());
        // t6_bal's row sets only the batch, yet the check stays at the default true instead of the
        // shared false, so settings are not merged field by field.
        assertTrue(cfg.isCheckSpCount(), "the private row wins whole");

        // Changes the private row straight in the database, so the cached config does not see the
        // change.
        DB.execute(kd.bos.db.DBRoute.of("bal"), "UPDATE T_BAL_CONFIG SET FNT_TX_BS = 40 WHERE FID = ?", new Object[]{own});
        assertEquals(30, BalConfig.loadBalConfig("t6_bal").getNotifyTxBatch(), "cached for a minute");
        Field createTime = BalConfig.class.getDeclaredField("createTime");
        createTime.setAccessible(true);
        // Moves cfg's creation time back 61 s, past the one-minute limit. This affects the next
        // load only because loadBalConfig returned that same cached instance earlier.
        createTime.setLong(cfg, System.currentTimeMillis() - 61_000);
        BalConfig reloaded = BalConfig.loadBalConfig("t6_bal");
        assertEquals(40, reloaded.getNotifyTxBatch());

        JSONObject shown = reloaded.showParams();
        assertEquals(Instance.getInstanceId(), shown.getString("nodeId"));
        assertEquals(40, shown.getJSONObject("params").get("Notify: transactions per batch(nt_tx_bs)"));
        // showParams lists one entry per default setting, each labelled with a description
        // followed by its key in parentheses.
        assertEquals(defaults.size(), shown.getJSONObject("params").size());
    }
}
