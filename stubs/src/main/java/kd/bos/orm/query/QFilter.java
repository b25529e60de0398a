// Stand-in for the platform: a query condition on entity properties, rendered to SQL with ? parameters.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * {@code (property cp value)} with cp one of =, !=, <, <=, >, >=, in, like; combined with further filters by
 * {@link #and} / {@link #or}, which change this filter and return it. Combinations group from the left:
 * {@code a.and(b).or(c)} is {@code ((a AND b) OR c)}. Several filters in an array are joined with AND by the
 * query layer.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ENGLISH);
        this.value = value instanceof Collection ? new ArrayList<>((Collection<?>) value)
                : value instanceof Object[] ? new ArrayList<>(Arrays.asList((Object[]) value)) : value;
    }

    public QFilter and(QFilter other) {
        return nest("AND", other);
    }

    public QFilter and(String property, String cp, Object value) {
        return nest("AND", new QFilter(property, cp, value));
    }

    public QFilter or(String property, String cp, Object value) {
        return nest("OR", new QFilter(property, cp, value));
    }

    private QFilter nest(String op, QFilter other) {
        if (other != null) {
            nests.add(new Object[]{op, other.copy()});
        }
        return this;
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        for (Object[] n : nests) {
            c.nests.add(new Object[]{n[0], ((QFilter) n[1]).copy()});
        }
        return c;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * Stand-in internal: renders the filter. {@code column} maps a property path to its SQL column
     * expression; {@code param} converts a value for that path to its JDBC parameter.
     */
    public String toSql(Function<String, String> column, BiFunction<String, Object, Object> param, List<Object> params) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nests.size(); i++) {
            sb.append('(');
        }
        sb.append(renderOwn(column.apply(property), param, params));
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(" (").append(((QFilter) n[1]).toSql(column, param, params)).append("))");
        }
        return sb.toString();
    }

    private String renderOwn(String col, BiFunction<String, Object, Object> param, List<Object> params) {
        switch (cp) {
            case "in": {
                Collection<?> vals = value instanceof Collection ? (Collection<?>) value : Arrays.asList(value);
                if (vals.isEmpty()) {
                    return "1 = 0";
                }
                for (Object v : vals) {
                    params.add(param.apply(property, v));
                }
                return col + " IN (" + String.join(",", Collections.nCopies(vals.size(), "?")) + ")";
            }
            case "=":
            case "!=":
                if (value == null) {
                    return col + ("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
                }
                params.add(param.apply(property, value));
                return col + ("=".equals(cp) ? " = ?" : " <> ?");
            case "<":
            case ">":
            case "<=":
            case ">=":
                params.add(param.apply(property, value));
                return col + " " + cp + " ?";
            case "like":
                params.add(value.toString());
                return col + " LIKE ?";
            default:
                throw new IllegalArgumentException("Unsupported compare type '" + cp + "' in filter on " + property);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder().append(property).append(' ').append(cp).append(' ').append(value);
        for (Object[] n : nests) {
            sb.insert(0, '(').append(' ').append(n[0]).append(' ').append(n[1]).append(')');
        }
        return sb.toString();
    }
}
