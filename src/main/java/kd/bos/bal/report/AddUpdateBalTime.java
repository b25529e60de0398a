/*
 * Fills the "updatebaltime" column of each row with a timestamp derived, through
 * IDGenner.getCreateTime, from the Long ID held in the "updatetime" column. The constructor
 * resolves both column indexes once and retypes the target field to TimestampType on the passed
 * RowMeta, which getResultRowMeta then returns unchanged.
 */
package kd.bos.bal.report;

import kd.bos.algo.DataType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.id.IDGenner;

/**
 * 根据付与updateTime得到的Long型的ID来生成一个Timestamp
 */
public class AddUpdateBalTime extends MapFunction {

    private static final long serialVersionUID = 1L;
    public static final String UPDATE_BAL_TIME = "updatebaltime";
    private RowMeta rowMeta;
    private int updateTimeIdx;
    private int updateBalTimeIdx;
    private IDGenner gen = new IDGenner(1, 1L);
    public AddUpdateBalTime(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
        this.updateTimeIdx = rowMeta.getFieldIndex("updatetime",false);
        this.updateBalTimeIdx = rowMeta.getFieldIndex(UPDATE_BAL_TIME,false);
        this.gen = new IDGenner(1, 1L);
        // The retype happens on the same RowMeta object that map later fills, so the declared type
        // matches the Timestamp values written there.
        rowMeta.getField(updateBalTimeIdx).setDataType(DataType.TimestampType);
    }

    @Override
    public RowMeta getResultRowMeta() {
        
        return rowMeta;
    }

    @Override
    public Object[] map(Row row) {
        // Every column is carried over as is; only the updatebaltime slot is overwritten.
        Object[] data = RowUtil.toArray(row);
        Long id = row.getLong(updateTimeIdx);
        data[updateBalTimeIdx] = gen.getCreateTime(id);
        return data;
    }

}
