// Stand-in for the platform: maps a property's Java type to the data-set column type.
package kd.bos.db;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.DataType;

public class DataSetDataType {

    /** For the property types of the metadata: String, Long, Integer, BigDecimal, Boolean and Date. */
    public static DataType getDataType(Class<?> type) {
        if (type == Long.class) {
            return DataType.LongType;
        }
        if (type == Integer.class) {
            return DataType.IntegerType;
        }
        if (type == BigDecimal.class) {
            return DataType.BigDecimalType;
        }
        if (type == Boolean.class) {
            return DataType.BooleanType;
        }
        if (type == Date.class) {
            return DataType.TimestampType;
        }
        return DataType.StringType;
    }
}
