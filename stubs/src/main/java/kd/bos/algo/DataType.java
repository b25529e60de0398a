// Stand-in for the platform: data types of data-set columns and conversion of values to them.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class DataType {

    public static final DataType StringType = new kd.bos.algo.datatype.StringType("String", String.class);
    public static final DataType LongType = new kd.bos.algo.datatype.NumericType("Long", Long.class);
    public static final DataType IntegerType = new kd.bos.algo.datatype.NumericType("Integer", Integer.class);
    public static final DataType BigDecimalType = new kd.bos.algo.datatype.NumericType("BigDecimal", BigDecimal.class);
    public static final DataType DoubleType = new kd.bos.algo.datatype.NumericType("Double", Double.class);
    public static final DataType BooleanType = new kd.bos.algo.datatype.BooleanType("Boolean", Boolean.class);
    public static final DataType DateType = new SimpleType("Date", Date.class);
    public static final DataType TimestampType = new SimpleType("Timestamp", Timestamp.class);
    public static final DataType AnyType = new SimpleType("Any", Object.class);

    private final String name;
    private final Class<?> javaClass;

    protected DataType(String name, Class<?> javaClass) {
        this.name = name;
        this.javaClass = javaClass;
    }

    public String getName() {
        return name;
    }

    public Class<?> getJavaClass() {
        return javaClass;
    }

    @Override
    public String toString() {
        return name;
    }

    /** The type of a held value (AnyType for null). */
    static DataType typeOf(Object v) {
        if (v == null) {
            return AnyType;
        } else if (v instanceof String) {
            return StringType;
        } else if (v instanceof Long) {
            return LongType;
        } else if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return IntegerType;
        } else if (v instanceof BigDecimal) {
            return BigDecimalType;
        } else if (v instanceof Number) {
            return DoubleType;
        } else if (v instanceof Boolean) {
            return BooleanType;
        } else if (v instanceof Timestamp) {
            return TimestampType;
        } else if (v instanceof Date) {
            return DateType;
        }
        return AnyType;
    }

    static boolean isIntegral(DataType t) {
        return t == LongType || t == IntegerType;
    }

    /** Converts value to the Java class of type; null stays null. */
    public static Object convertValue(DataType type, Object value) {
        if (value == null || type == null || type == AnyType) {
            return value;
        }
        Class<?> c = type.javaClass;
        if (c == String.class) {
            if (value instanceof BigDecimal) {
                return ((BigDecimal) value).toPlainString();
            }
            if (value instanceof Date) {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            }
            return value.toString();
        }
        if (c == Long.class || c == Integer.class || c == BigDecimal.class || c == Double.class) {
            BigDecimal d = toDecimal(value);
            if (d == null) {
                return null;
            }
            if (c == Long.class) {
                return value instanceof Long ? value : d.longValue();
            } else if (c == Integer.class) {
                return value instanceof Integer ? value : d.intValue();
            } else if (c == Double.class) {
                return value instanceof Double ? value : d.doubleValue();
            }
            return d;
        }
        if (c == Boolean.class) {
            if (value instanceof Boolean) {
                return value;
            }
            if (value instanceof Number) {
                return toDecimal(value).signum() != 0;
            }
            String s = value.toString().trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        if (c == Date.class || c == Timestamp.class) {
            Date d = toDate(value);
            if (d == null) {
                return null;
            }
            if (c == Timestamp.class) {
                return d instanceof Timestamp ? d : new Timestamp(d.getTime());
            }
            return d.getClass() == Date.class ? d : new Date(d.getTime());
        }
        return value;
    }

    static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        } else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return BigDecimal.valueOf(((Number) value).longValue());
        } else if (value instanceof Number) {
            return new BigDecimal(value.toString());
        } else if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        } else if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        String s = value.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        } else if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
        for (String p : patterns) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p);
                f.setLenient(false);
                return f.parse(s);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        throw new IllegalArgumentException("Not a date: " + s);
    }

    /** Types without a subclass of their own (dates, any). */
    private static final class SimpleType extends DataType {
        SimpleType(String name, Class<?> javaClass) {
            super(name, javaClass);
        }
    }
}
