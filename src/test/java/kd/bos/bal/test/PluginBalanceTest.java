/*
 * Tests the bal_test_plugbal balance, whose plug-in can be made to fail, for all-or-nothing
 * updates and for its FLASTBILL cover column. The static fail flag is shared with the plug-in: it
 * is cleared before each test and set only where the plug-in must throw after the update. After a
 * failed or rolled-back update, the tests expect the balance as it was before and no rows left in
 * T_BAL_UPDATING or in the balance's _TP and _TX tables.
 */
package kd.bos.bal.test;

import static kd.bos.bal.test.BalTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.bal.business.core.BalConfig;
import kd.bos.bal.business.core.BalManager;
import kd.bos.bal.example.SampleData;
import kd.bos.biz.balance.model.BalUpdateParam;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.OperationResult;
import kd.bos.mq.MQFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * The test balance bal_test_plugbal: a plug-in that can fail, and a cover column (last bill number).
 */
class PluginBalanceTest {

    private static final String TB = "T_TEST_PLUGBAL";

    @BeforeAll
    static void rules() {
        installRule("rule_test_plugbal");
    }

    @AfterAll
    static void dropRules() {
        removeRule("rule_test_plugbal");
    }

    @BeforeEach
    void clean() {
        reset(TB);
        FailingBalancePlugin.fail = false;
    }

    @Test
    void pluginFailureLeavesBalanceAsBefore() {
        long bill1 = SampleData.saveBill("P1", new Date(), "M1", 10);
        assertTrue(operate("audit", bill1).isSuccess());
        // The plug-in keeps isGeneratedSpData from afterUpdate; the first audit is expected to
        // have made snapshot rows.
        assertTrue(FailingBalancePlugin.generatedSpData);
        long bill2 = SampleData.saveBill("P2", new Date(), "M1", 3);
        FailingBalancePlugin.fail = true;
        OperationResult result = operate("audit", bill2);
        assertFalse(result.isSuccess());
        // The plug-in's exception message becomes the operation message.
        assertEquals("plug-in failed after update", result.getMessage());
        // Still 10: the 3 of bill2 was not kept.
        assertEquals(qty("M1", 10), balance(TB));
        assertEquals(0, count("T_BAL_UPDATING"));
        assertEquals(0, count(TB + "_TP"));
        assertEquals(0, count(TB + "_TX"));
    }

    @Test
    void outerRollbackUndoesUpdate() {
        long bill1 = SampleData.saveBill("P1", new Date(), "M1", 10);
        assertTrue(operate("audit", bill1).isSuccess());
        long bill2 = SampleData.saveBill("P2", new Date(), "M1", 3);
        // doUpdate runs inside the transaction opened here, so its 13 is visible inside the block
        // and is undone when the handle closes after markRollback.
        try (TXHandle tx = TX.required()) {
            BalManager.doUpdate(new BalUpdateParam("audit", "bal_sample_bill", ids(bill2)));
            assertEquals(qty("M1", 13), balance(TB));
            tx.markRollback();
        }
        // The queue is drained before checking, so any work started by the rollback has finished.
        MQFactory.awaitIdle(60000);
        assertEquals(qty("M1", 10), balance(TB));
        assertEquals(0, count("T_BAL_UPDATING"));
        assertEquals(0, count(TB + "_TP"));
    }

    /** A cover column takes the latest bill's value, is kept by a rollback and changes alone when only it differs. */
    @Test
    void coverColumnFollowsLatestBill() {
        long bill1 = SampleData.saveBill("P1", new Date(), "M1", 10);
        long bill2 = SampleData.saveBill("P2", new Date(), "M1", 3);
        assertTrue(operate("audit", bill1).isSuccess());
        assertTrue(operate("audit", bill2).isSuccess());
        assertEquals("P2", lastBill());
        // Unaudit takes the 3 back but keeps P2 as the last bill.
        assertTrue(operate("unaudit", bill2).isSuccess());
        assertEquals("P2", lastBill());
        assertEquals(qty("M1", 10), balance(TB));
        // Renames bill1 directly, then audits it again; the assertions expect the quantity to stay
        // at 10 and only the cover column to change.
        DB.update(SCM, "UPDATE T_SAMPLE_BILL SET FBILLNO = ? WHERE FID = ?", new Object[]{"P1X", bill1});
        OperationResult result = operate("audit", bill1);
        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals("P1X", lastBill());
        assertEquals(qty("M1", 10), balance(TB));
    }

    /** With all-zero rows ignored, an unaudit still takes its bill's quantity back. */
    @Test
    void unauditWhileZeroRowsAreIgnored() throws Exception {
        // Saves a bal_config row for this balance, based on the dev config, with eg_ignore_cover
        // set.
        Object row = saveConfig(null, "bal_test_plugbal", BalConfig.getDevConf(), "eg_ignore_cover", true);
        // The private createTime of the config that loadBalConfig returns is zeroed by reflection,
        // once after the row is saved and again in finally after it is deleted.
        Field createTime = BalConfig.class.getDeclaredField("createTime");
        createTime.setAccessible(true);
        createTime.setLong(BalConfig.loadBalConfig("bal_test_plugbal"), 0);
        try {
            // The M2 entry has quantity 0.
            long bill1 = SampleData.saveBill("P1", new Date(), "M1", 10, "M2", 0);
            assertTrue(operate("audit", bill1).isSuccess());
            OperationResult result = operate("unaudit", bill1);
            assertTrue(result.isSuccess(), result.getMessage());
            // Unaudit brings M1 from 10 back to 0.
            assertEquals(qty("M1", 0), balance(TB));
        } finally {
            DeleteServiceHelper.delete("bal_config", new QFilter("id", "=", row).toArray());
            createTime.setLong(BalConfig.loadBalConfig("bal_test_plugbal"), 0);
        }
    }

    private static String lastBill() {
        // Reads only the first row; in coverColumnFollowsLatestBill every bill uses M1 alone, so
        // the table has one row.
        try (DataSet ds = DB.queryDataSet("test", SCM, "SELECT FLASTBILL FROM " + TB)) {
            return ds.next().getString("FLASTBILL");
        }
    }
}
