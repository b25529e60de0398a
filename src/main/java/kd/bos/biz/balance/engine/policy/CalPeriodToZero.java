/*
 * Ignores the row entirely and returns 0 for every row, so all data shares one period.
 */
package kd.bos.biz.balance.engine.policy;

import kd.bos.algo.Row;

/**
 * 零期间：所有数据都记在期间0，不需要来源字段
 */
public class CalPeriodToZero implements ICalPeriodPolicy {

    private static final long serialVersionUID = 2371805127436029574L;

    /** 零期间 */
    private static final int ZERO_PERIOD = 0;

    @Override
    public int calPeriodVal(Row row) {
        return ZERO_PERIOD;
    }
}
