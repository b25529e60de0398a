package kd.bos.bal.business.core;

import java.math.BigDecimal;

import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowUtil;

/**
 * 忽略数量全为0的数据：这类数据只会带来覆盖字段的变化
 * <p>A row passes when at least one of the given quantity fields is not zero; null counts as
 * zero.
 */
class IgnoreCoverFilterFunc extends FilterFunction {

    private static final long serialVersionUID = 6043193372815276870L;

    private final int[] qtyColIdxs;

    IgnoreCoverFilterFunc(int[] qtyColIdxs) {
        this.qtyColIdxs = qtyColIdxs;
    }

    @Override
    public boolean test(Row row) {
        Object[] data = RowUtil.toArray(row);
        for (int idx : this.qtyColIdxs) {
            if (!isZero(data[idx])) {
                return true;
            }
        }
        return false;
    }

    private static boolean isZero(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).signum() == 0;
        }
        return new BigDecimal(value.toString()).signum() == 0;
    }
}
