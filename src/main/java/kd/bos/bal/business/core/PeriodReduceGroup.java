package kd.bos.bal.business.core;

import java.util.Iterator;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;

/**
 * 期间余额：每个keycol只保留开始期间最小的记录
 * <p>The input holds the records of one keycol whose end period lies after the target period. The
 * one with the smallest start period is the record spanning the target period, or else the next
 * later one; BalEngine splits or creates records from it.
 */
class PeriodReduceGroup extends ReduceGroupFunctionWithCollector {

    private static final long serialVersionUID = -1427606652178213386L;

    private final RowMeta rowMeta;

    private final int periodIdx;

    PeriodReduceGroup(RowMeta rowMeta, String periodCol) {
        this.rowMeta = rowMeta;
        this.periodIdx = rowMeta.getFieldIndex(periodCol);
    }

    @Override
    public void reduce(Iterator<Row> it, Collector ct) {
        Object[] result = null;
        int minPeriod = 0;
        while (it.hasNext()) {
            // Rows are recycled by the data set, so the kept record is copied out.
            Row row = it.next();
            Integer period = row.getInteger(this.periodIdx);
            int value = period == null ? 0 : period.intValue();
            if (result == null || value < minPeriod) {
                result = RowUtil.toArray(row);
                minPeriod = value;
            }
        }
        if (result != null) {
            ct.collect(result);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }
}
