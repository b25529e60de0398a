package kd.bos.bal.business.core;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;

/**
 * 按配置对分录id去重
 * <p>Input: the full join of new bill rows with old snapshot rows (the trailing "old_" fields),
 * grouped by the old entry id. Each distinct new row is paired with at most one distinct old row;
 * rows left over are emitted with the other side cleared. Rows without an old entry id pass.
 */
class DistinctEntryIdReduceGroup extends ReduceGroupFunctionWithCollector {

    private static final long serialVersionUID = 4405962283069128011L;

    private static final String OLD_PREFIX = "old_";

    private final RowMeta rowMeta;

    private final int entryIdIdx;

    private final int oldEntryIdIdx;

    /**
     * Index of the first old-side field.
     */
    private final int oldStart;

    DistinctEntryIdReduceGroup(RowMeta rowMeta, int entryIdIdx, int oldEntryIdIdx) {
        this.rowMeta = rowMeta;
        this.entryIdIdx = entryIdIdx;
        this.oldEntryIdIdx = oldEntryIdIdx;
        String[] names = rowMeta.getFieldNames();
        int start = names.length;
        while (start > 0 && names[start - 1].toLowerCase(Locale.ENGLISH).startsWith(OLD_PREFIX)) {
            start--;
        }
        // The old entry id itself belongs to the old side whatever the field order is.
        this.oldStart = Math.min(start, oldEntryIdIdx);
    }

    @Override
    public void reduce(Iterator<Row> it, Collector ct) {
        Set<List<Object>> usedNew = new HashSet<>(8);
        Set<List<Object>> usedOld = new HashSet<>(8);
        Map<List<Object>, Object[]> restNew = new LinkedHashMap<>(8);
        Map<List<Object>, Object[]> restOld = new LinkedHashMap<>(8);
        while (it.hasNext()) {
            Object[] data = RowUtil.toArray(it.next());
            if (data[this.oldEntryIdIdx] == null) {
                // 无旧快照的数据不需要去重
                ct.collect(data);
                continue;
            }
            List<Object> oldKey = Arrays.asList(Arrays.copyOfRange(data, this.oldStart, data.length));
            if (data[this.entryIdIdx] == null) {
                if (!usedOld.contains(oldKey)) {
                    restOld.putIfAbsent(oldKey, data);
                }
                continue;
            }
            List<Object> newKey = Arrays.asList(Arrays.copyOfRange(data, 0, this.oldStart));
            if (!usedNew.contains(newKey) && !usedOld.contains(oldKey)) {
                usedNew.add(newKey);
                usedOld.add(oldKey);
                ct.collect(data);
            } else {
                restNew.putIfAbsent(newKey, data);
                restOld.putIfAbsent(oldKey, data);
            }
        }
        for (Map.Entry<List<Object>, Object[]> entry : restNew.entrySet()) {
            if (!usedNew.contains(entry.getKey())) {
                // 仅新数据: the old side is cleared
                ct.collect(this.clear(entry.getValue(), this.oldStart, entry.getValue().length));
            }
        }
        for (Map.Entry<List<Object>, Object[]> entry : restOld.entrySet()) {
            if (!usedOld.contains(entry.getKey())) {
                // 仅旧数据: the new side is cleared
                ct.collect(this.clear(entry.getValue(), 0, this.oldStart));
            }
        }
    }

    private Object[] clear(Object[] data, int from, int to) {
        Object[] result = Arrays.copyOf(data, data.length);
        Arrays.fill(result, from, to, null);
        return result;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }
}
