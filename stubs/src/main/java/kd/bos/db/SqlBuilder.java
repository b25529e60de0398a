// Stand-in for the platform: builds SQL text from fragments (joined with blanks) plus its bound parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String fragment, Object... values) {
        if (sql.length() > 0) {
            sql.append(' ');
        }
        sql.append(fragment);
        Collections.addAll(params, values);
        return this;
    }

    /** Appends {@code field IN (?,...)}; no values give a condition that is always false. */
    public SqlBuilder appendIn(String field, Object[] values) {
        if (values.length == 0) {
            return append("1=0");
        }
        return append(field + " IN (" + String.join(",", Collections.nCopies(values.length, "?")) + ")", values);
    }

    String getSql() {
        return sql.toString();
    }

    Object[] getParams() {
        return params.toArray();
    }
}
