// Stand-in for the platform: data types of data-set columns and conversion of values to them.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

public abstract class DataType {

    public static final DataType StringType = new kd.bos.algo.datatype.StringType(String.class);
    public static final DataType LongType = new kd.bos.algo.datatype.NumericType(Long.class);
    public static final DataType IntegerType = new kd.bos.algo.datatype.NumericType(Integer.class);
    public static final DataType BigDecimalType = new kd.bos.algo.datatype.NumericType(BigDecimal.class);
    public static final DataType DoubleType = new kd.bos.algo.datatype.NumericType(Double.class);
    public static final DataType BooleanType = new kd.bos.algo.datatype.BooleanType(Boolean.class);
    public static final DataType DateType = new SimpleType(Date.class);
    public static final DataType TimestampType = new SimpleType(Timestamp.class);
    public static final DataType AnyType = new SimpleType(Object.class);

    private final Class<?> javaClass;

    protected DataType(Class<?> javaClass) {
        this.javaClass = javaClass;
    }

    static boolean isIntegral(DataType t) {
        return t == LongType || t == IntegerType;
    }

    /** Converts value to type's Java class: text of anything, numbers from numbers or text, Date from any date; null stays null. */
    public static Object convertValue(DataType type, Object value) {
        if (value == null) {
            return null;
        }
        Class<?> c = type.javaClass;
        if (c == String.class) {
            return value.toString();
        }
        if (c == Long.class) {
            return value instanceof Long ? value : toDecimal(value).longValue();
        }
        if (c == Integer.class) {
            return value instanceof Integer ? value : toDecimal(value).intValue();
        }
        if (c == Double.class) {
            return value instanceof Double ? value : toDecimal(value).doubleValue();
        }
        if (c == BigDecimal.class) {
            return toDecimal(value);
        }
        if (c == Date.class) {
            return value.getClass() == Date.class ? value : new Date(((Date) value).getTime());
        }
        return value;
    }

    static BigDecimal toDecimal(Object value) {
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    /** Types without a subclass of their own (dates, any). */
    private static final class SimpleType extends DataType {
        SimpleType(Class<?> javaClass) {
            super(javaClass);
        }
    }
}
