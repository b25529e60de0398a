package kd.bos.bal.test;

import static kd.bos.bal.test.BalTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bal.example.SampleData;
import kd.bos.entity.operate.OperationResult;

class RealtimeBalanceTest {

    @BeforeAll
    static void rules() {
        installRule("rule_inv");
    }

    @BeforeEach
    void clean() {
        reset("T_SAMPLE_INV");
    }

    @Test
    void auditSumsQuantitiesPerKey() {
        long bill1 = SampleData.saveBill("B1", new Date(), "M1", 10, "M2", 5);
        long bill2 = SampleData.saveBill("B2", new Date(), "M1", 3);
        OperationResult result = operate("audit", bill1, bill2);
        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals(qty("M1", 13, "M2", 5), balance("T_SAMPLE_INV"));
        assertEquals(3, count("T_SAMPLE_INV_SP"));
        assertEquals(0, count("T_BAL_UPDATING"));
        assertEquals(0, count("T_SAMPLE_INV_TP"));
    }
}
