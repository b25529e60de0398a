/*
 * Combines per_year and per_month as year*100+month, e.g. 2024 and 3 give 202403; neither value is
 * range-checked.
 */
package kd.bos.biz.balance.engine.policy;

import kd.bos.algo.Row;

/**
 * 按年、月字段计算期间：年*100+月
 */
public class CalPeriodByYearMonth implements ICalPeriodPolicy {

    private static final long serialVersionUID = 4528371707432157902L;

    @Override
    public int calPeriodVal(Row row) {
        return row.getInteger("per_year") * 100 + row.getInteger("per_month");
    }
}
