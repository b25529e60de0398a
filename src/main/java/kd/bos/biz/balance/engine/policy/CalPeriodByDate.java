/*
 * Turns the per_date value into a YYYYMM integer; Calendar months count from 0, hence the +1, so
 * 15 March 2024 gives 2024*100+2+1 = 202403.
 */
package kd.bos.biz.balance.engine.policy;

import java.util.Calendar;

import kd.bos.algo.Row;

/**
 * 按业务日期计算期间：日期所在的年月
 */
public class CalPeriodByDate implements ICalPeriodPolicy {

    private static final long serialVersionUID = -3170906548473123650L;

    @Override
    public int calPeriodVal(Row row) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(row.getDate("per_date"));
        return calendar.get(Calendar.YEAR) * 100 + calendar.get(Calendar.MONTH) + 1;
    }
}
