// Stand-in for the platform: a row over an Object[] and its RowMeta.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

class MemRow implements Row {

    private final RowMeta meta;
    private final Object[] values;

    MemRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    Object[] values() {
        return values;
    }

    private Object get(int index) {
        return index < values.length ? values[index] : null;
    }

    @Override
    public Object get(String field) {
        return get(meta.getFieldIndex(field));
    }

    @Override
    public String getString(int index) {
        return (String) DataType.convertValue(DataType.StringType, get(index));
    }

    @Override
    public String getString(String field) {
        return getString(meta.getFieldIndex(field));
    }

    @Override
    public Long getLong(int index) {
        return (Long) DataType.convertValue(DataType.LongType, get(index));
    }

    @Override
    public Long getLong(String field) {
        return getLong(meta.getFieldIndex(field));
    }

    @Override
    public Integer getInteger(int index) {
        return (Integer) DataType.convertValue(DataType.IntegerType, get(index));
    }

    @Override
    public Integer getInteger(String field) {
        return getInteger(meta.getFieldIndex(field));
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return (BigDecimal) DataType.convertValue(DataType.BigDecimalType, get(field));
    }

    @Override
    public Date getDate(int index) {
        return (Date) DataType.convertValue(DataType.DateType, get(index));
    }

    @Override
    public Date getDate(String field) {
        return getDate(meta.getFieldIndex(field));
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }
}
