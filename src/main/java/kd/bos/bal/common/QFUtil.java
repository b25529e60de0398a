package kd.bos.bal.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * 主键过滤条件拼接。结果以空格开头，直接接在列名之后，如 " IN (1,2)"、" = 1"。
 */
public class QFUtil {

    private QFUtil() {
    }

    /**
     * Numeric ids. An empty collection gives " IN (NULL)", which matches no row.
     */
    public static String getIdsFilter(Collection<?> ids) {
        List<String> items = new ArrayList<>(ids == null ? 0 : ids.size());
        if (ids != null) {
            Set<String> seen = new LinkedHashSet<>(ids.size());
            for (Object id : ids) {
                if (id != null) {
                    seen.add(toNumericText(id));
                }
            }
            items.addAll(seen);
        }
        return build(items);
    }

    /**
     * String ids such as rule ids; quoted puts each value in single quotes.
     */
    public static String getIdsFilter(Collection<String> ids, boolean quoted) {
        if (!quoted) {
            return getIdsFilter(ids);
        }
        List<String> items = new ArrayList<>(ids == null ? 0 : ids.size());
        if (ids != null) {
            Set<String> seen = new LinkedHashSet<>(ids.size());
            for (String id : ids) {
                if (id != null) {
                    seen.add(quote(id));
                }
            }
            items.addAll(seen);
        }
        return build(items);
    }

    private static String build(List<String> items) {
        if (items.isEmpty()) {
            return " IN (NULL)";
        }
        if (items.size() == 1) {
            return " = " + items.get(0);
        }
        return " IN (" + StringUtils.join(items, ',') + ")";
    }

    /**
     * Numbers are written as they are; text that is not a whole number is quoted.
     */
    private static String toNumericText(Object id) {
        if (id instanceof Number) {
            return String.valueOf(((Number) id).longValue());
        }
        String text = String.valueOf(id).trim();
        try {
            return String.valueOf(Long.parseLong(text));
        } catch (NumberFormatException e) {
            return quote(text);
        }
    }

    private static String quote(String value) {
        return "'" + value.replace("'", "''") + "'";
    }
}
