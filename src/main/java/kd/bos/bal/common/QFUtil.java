package kd.bos.bal.common;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;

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
        return build(ids, QFUtil::toNumericText);
    }

    /**
     * String ids such as rule ids; quoted puts each value in single quotes.
     */
    public static String getIdsFilter(Collection<String> ids, boolean quoted) {
        return quoted ? build(ids, id -> quote(id.toString())) : getIdsFilter(ids);
    }

    private static String build(Collection<?> ids, Function<Object, String> toText) {
        Set<String> items = new LinkedHashSet<>(ids.size());
        for (Object id : ids) {
            if (id != null) {
                items.add(toText.apply(id));
            }
        }
        if (items.isEmpty()) {
            return " IN (NULL)";
        }
        if (items.size() == 1) {
            return " = " + items.iterator().next();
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
