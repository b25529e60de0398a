package kd.bos.bal.business.core;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;

/**
 * 对快照数据的空值做转化：指定的数量字段为空时转为0
 * <p>An entry may be a plain field name or an "expr alias" select item such as "fqty_sp qty"; the
 * alias, the text after the last blank, names the field.
 */
class HandleNullMapFunc extends MapFunction {

    private static final long serialVersionUID = -2311563406918270113L;

    private final RowMeta rowMeta;

    private final int[] idxs;

    HandleNullMapFunc(RowMeta rowMeta, List<String> cols) {
        this.rowMeta = rowMeta;
        this.idxs = new int[cols.size()];
        int i = 0;
        for (String col : cols) {
            this.idxs[i++] = rowMeta.getFieldIndex(toFieldName(col));
        }
    }

    private static String toFieldName(String col) {
        String name = col.trim();
        int idx = name.lastIndexOf(' ');
        return idx < 0 ? name : name.substring(idx + 1);
    }

    @Override
    public Object[] map(Row row) {
        Object[] data = RowUtil.toArray(row);
        for (int idx : this.idxs) {
            if (data[idx] == null) {
                data[idx] = BigDecimal.ZERO;
            }
        }
        return data;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }
}
