/*
 * Checks how audits build period records in T_SAMPLE_PERINV. Each record covers FPERIOD up to
 * FENDPERIOD, with 999999 as the open end, and holds an opening quantity, the period's inflow, the
 * resulting balance and the year's inflow. A bill in a later period closes the open record at that
 * period and opens a new one. A bill in an earlier period gets a record that ends where the
 * existing one starts.
 */
package kd.bos.bal.test;

import static kd.bos.bal.test.BalTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.example.SampleData;
import kd.bos.db.DB;

class PeriodBalanceTest {

    @BeforeAll
    static void rules() {
        installRule("rule_perinv");
    }

    @AfterAll
    static void dropRules() {
        removeRule("rule_perinv");
    }

    @BeforeEach
    void clean() {
        reset("T_SAMPLE_PERINV");
    }

    /** Fractional quantities stay exact in every column. */
    @Test
    void laterPeriodSplitsOpenRecord() {
        // Both entries fall in 202403, so one record takes 5.5 + 1.25 = 6.75.
        audit(SampleData.saveBill("Q1", date(2024, 3), "M1", "5.5", "M1", "1.25"));
        assertEquals(List.of("202403-999999 qty=0 in=6.75 bal=6.75 yearin=6.75"), periods());
        audit(SampleData.saveBill("Q2", date(2024, 5), "M1", "4.4"));
        assertEquals(List.of("202403-202405 qty=0 in=6.75 bal=6.75 yearin=11.15",
                "202405-999999 qty=6.75 in=4.4 bal=11.15 yearin=11.15"), periods());
        // One snapshot row for each bill entry: two for Q1 and one for Q2.
        assertEquals(3, count("T_SAMPLE_PERINV_SP"));
    }

    /** An earlier period gets a record up to the existing one; a new year starts its year columns at zero. */
    @Test
    void earlierPeriodAndNewYear() {
        audit(SampleData.saveBill("Q1", date(2024, 3), "M1", 10));
        audit(SampleData.saveBill("Q2", date(2024, 1), "M1", 2));
        // The 2024 year inflow is 2 + 10 = 12 on both records, and the March record now opens with
        // 2 and ends at 12.
        assertEquals(List.of("202401-202403 qty=0 in=2 bal=2 yearin=12",
                "202403-999999 qty=2 in=10 bal=12 yearin=12"), periods());
        // February 2025 closes the March record at 202502; the new record opens with 12, and its
        // year inflow restarts at 1.
        audit(SampleData.saveBill("Q3", date(2025, 2), "M1", 1));
        assertEquals(List.of("202401-202403 qty=0 in=2 bal=2 yearin=12",
                "202403-202502 qty=2 in=10 bal=12 yearin=12",
                "202502-999999 qty=12 in=1 bal=13 yearin=1"), periods());
    }

    private static void audit(long billId) {
        var result = operate("audit", billId);
        assertTrue(result.isSuccess(), result.getMessage());
    }

    private static Date date(int year, int month) {
        // The calendar counts months from zero, so date(2024, 3) is 15 March 2024, period 202403.
        return new GregorianCalendar(year, month - 1, 15).getTime();
    }

    private static List<String> periods() {
        List<String> rows = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("test", SCM, "SELECT FPERIOD, FENDPERIOD, FQTY, FQTY_IN, FQTY_BAL, FQTY_YEARIN "
                + "FROM T_SAMPLE_PERINV ORDER BY FPERIOD")) {
            for (Row r : ds) {
                rows.add(r.getInteger("FPERIOD") + "-" + r.getInteger("FENDPERIOD") + " qty=" + plain(r, "FQTY")
                        + " in=" + plain(r, "FQTY_IN") + " bal=" + plain(r, "FQTY_BAL") + " yearin=" + plain(r, "FQTY_YEARIN"));
            }
        }
        return rows;
    }

    private static String plain(Row r, String col) {
        // stripTrailingZeros turns 6.7500 into 6.75, and toPlainString prints 10.00 as 10 rather
        // than 1E+1.
        return r.getBigDecimal(col) == null ? "null" : r.getBigDecimal(col).stripTrailingZeros().toPlainString();
    }
}
