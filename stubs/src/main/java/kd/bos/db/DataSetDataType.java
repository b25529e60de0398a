// Stand-in for the platform: maps a Java property type to the data-set column type.
package kd.bos.db;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.DataType;

public class DataSetDataType {

    public static DataType getDataType(Class<?> type) {
        if (type == Long.class || type == long.class) {
            return DataType.LongType;
        }
        if (type == Integer.class || type == int.class || type == Short.class || type == short.class) {
            return DataType.IntegerType;
        }
        if (type == BigDecimal.class) {
            return DataType.BigDecimalType;
        }
        if (type == Double.class || type == double.class || type == Float.class || type == float.class) {
            return DataType.DoubleType;
        }
        if (type == String.class) {
            return DataType.StringType;
        }
        if (type == Boolean.class || type == boolean.class) {
            return DataType.BooleanType;
        }
        if (type == java.sql.Date.class) {
            return DataType.DateType;
        }
        if (type != null && Date.class.isAssignableFrom(type)) {
            return DataType.TimestampType;
        }
        return DataType.AnyType;
    }
}
