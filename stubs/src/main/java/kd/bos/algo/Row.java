// Stand-in for the platform: one row of a data set; getters convert the held value.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {

    Object get(String field);

    String getString(String field);

    String getString(int index);

    Long getLong(String field);

    Long getLong(int index);

    Integer getInteger(String field);

    Integer getInteger(int index);

    BigDecimal getBigDecimal(String field);

    Date getDate(String field);

    Date getDate(int index);
}
