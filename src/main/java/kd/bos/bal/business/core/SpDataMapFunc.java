/*
 * Rewrites each source row of a balance update rule into the balance's column types. Every
 * quantity column becomes a BigDecimal signed by the rule's update type, the period column is
 * recomputed by the rule's period policy when there is one, and key and cover columns are
 * converted to the balance's declared types. The constructor sets all these types on the RowMeta
 * it is given, and getResultRowMeta returns that same object. The field indexes found in the
 * constructor are applied to every row passed to map.
 */
package kd.bos.bal.business.core;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.biz.balance.engine.policy.ICalPeriodPolicy;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.UpdateRule;

/**
 * 字段映射，规则的映射与余额表的映射进行统一
 * <p>Quantities become non-null BigDecimals signed by {@link UpdateRule#getUpdateType()}, the period
 * column is computed by the rule's period policy, key and cover columns take the balance column
 * types; the other fields are kept.
 */
class SpDataMapFunc extends MapFunction {

    private static final long serialVersionUID = 8265061512364096728L;

    /**
     * The caller's meta, changed in place by the constructor; the same object is returned as the
     * result meta.
     */
    private final RowMeta rowMeta;

    private final int[] qtyIdxs;

    /**
     * The rule's update type used as a factor on every non-zero quantity, e.g. an update type of
     * -1 turns a quantity of 5 into -5.
     */
    private final BigDecimal direction;

    /**
     * -1 when no period is computed, that is when the balance is not period-based or the rule has
     * no period policy; map tests it before it touches perCalPolicy.
     */
    private final int periodIdx;

    private final ICalPeriodPolicy perCalPolicy;

    /**
     * Parallel with convertTypes: convertTypes[i] is the target type of the column at
     * convertIdxs[i].
     */
    private final int[] convertIdxs;

    private final DataType[] convertTypes;

    SpDataMapFunc(RowMeta rowMeta, UpdateRule rule) {
        this.rowMeta = rowMeta;
        BalanceTB bal = rule.getBalanceTB();
        Set<String> qtyCols = BalEngineUtil.getBalQtyCols(bal);
        this.qtyIdxs = new int[qtyCols.size()];
        int i = 0;
        for (String qtyCol : qtyCols) {
            int idx = rowMeta.getFieldIndex(qtyCol);
            this.qtyIdxs[i++] = idx;
            // Declared BigDecimal up front because map writes a BigDecimal into each of these
            // columns for every row.
            rowMeta.getField(idx).setDataType(DataType.BigDecimalType);
        }
        this.direction = BigDecimal.valueOf(rule.getUpdateType());
        if (bal.isPerBal() && rule.getPerCalPolicy() != null) {
            this.periodIdx = rowMeta.getFieldIndex(bal.getPeriodCol());
            this.perCalPolicy = rule.getPerCalPolicy();
            rowMeta.getField(this.periodIdx).setDataType(DataType.IntegerType);
        } else {
            this.periodIdx = -1;
            this.perCalPolicy = null;
        }
        List<Integer> idxs = new ArrayList<>(8);
        List<DataType> types = new ArrayList<>(8);
        // Key column types are known for realtime balances only.
        this.collectConvert(rowMeta, bal.getKeyColType(), idxs, types);
        // Collected after the key columns, so a column that is both a key and a cover column keeps
        // its key type.
        this.collectConvert(rowMeta, bal.getCoverColType(), idxs, types);
        this.convertIdxs = new int[idxs.size()];
        this.convertTypes = types.toArray(new DataType[0]);
        for (i = 0; i < this.convertIdxs.length; i++) {
            this.convertIdxs[i] = idxs.get(i);
            rowMeta.getField(this.convertIdxs[i]).setDataType(this.convertTypes[i]);
        }
    }

    /**
     * Appends the index and type of each listed column found in the meta. Columns absent from the
     * meta (index below zero) and indexes already collected are skipped, and a null map adds
     * nothing.
     */
    private void collectConvert(RowMeta rowMeta, Map<String, DataType> colTypes, List<Integer> idxs,
        List<DataType> types) {
        if (colTypes == null) {
            return;
        }
        for (Map.Entry<String, DataType> entry : colTypes.entrySet()) {
            int idx = rowMeta.getFieldIndex(entry.getKey(), false);
            if (idx >= 0 && !idxs.contains(idx)) {
                idxs.add(idx);
                types.add(entry.getValue());
            }
        }
    }

    @Override
    public Object[] map(Row row) {
        // Works on an array copy of the row; the period policy below still reads the original row.
        Object[] data = RowUtil.toArray(row);
        for (int idx : this.qtyIdxs) {
            // A null quantity counts as zero, and a zero is stored without applying the direction.
            BigDecimal qty = data[idx] == null ? BigDecimal.ZERO
                : (BigDecimal) DataType.convertValue(DataType.BigDecimalType, data[idx]);
            data[idx] = qty.signum() == 0 ? qty : qty.multiply(this.direction);
        }
        if (this.periodIdx >= 0) {
            data[this.periodIdx] = this.perCalPolicy.calPeriodVal(row);
        }
        for (int i = 0; i < this.convertIdxs.length; i++) {
            int idx = this.convertIdxs[i];
            // Null stays null; other values go through convert, which leaves a value the type
            // rejects unchanged.
            if (data[idx] != null) {
                data[idx] = this.convert(this.convertTypes[i], data[idx]);
            }
        }
        return data;
    }

    /**
     * A value the type cannot take (e.g. the '' padding of an unmapped boolean cover column) is
     * kept as it is.
     */
    private Object convert(DataType type, Object value) {
        try {
            return DataType.convertValue(type, value);
        } catch (RuntimeException e) {
            return value;
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }
}
