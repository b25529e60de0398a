// Stand-in for the platform: turns a FilterCondition (field, compare, value rows joined by AND) into a QFilter on an entity.
package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    /** Builds the filter; with no rows the filter is null (no restriction). */
    public void buildFilter() {
        qFilter = null;
        if (condition == null || condition.getFilterRow() == null) {
            return;
        }
        for (FilterCondition.FilterRow row : condition.getFilterRow()) {
            if (row.getFieldName() == null || row.getFieldName().trim().isEmpty()) {
                throw new KDBizException("Filter row without fieldName");
            }
            String field = row.getFieldName().trim();
            String cp = compare(row.getCompareType());
            Object value = convert(field, row.getValue());
            if (qFilter == null) {
                qFilter = new QFilter(field, cp, value);
            } else {
                qFilter.and(field, cp, value);
            }
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    private static String compare(String compareType) {
        String cp = compareType == null ? "=" : compareType.trim().toLowerCase();
        if ("<>".equals(cp)) {
            return "!=";
        }
        if ("==".equals(cp)) {
            return "=";
        }
        return cp;
    }

    /** Converts the JSON value (each element for a collection) to the Java type of the entity property, when known. */
    private Object convert(String field, Object value) {
        Class<?> type = propertyType(field);
        if (type == null || value == null) {
            return value;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object v : (Collection<?>) value) {
                list.add(convertOne(field, type, v));
            }
            return list;
        }
        return convertOne(field, type, value);
    }

    private Class<?> propertyType(String field) {
        if (entityType == null) {
            return null;
        }
        IDataEntityProperty prop = entityType.findProperty(field);
        return prop == null ? null : prop.getPropertyType();
    }

    private static Object convertOne(String field, Class<?> type, Object v) {
        if (v == null || type.isInstance(v)) {
            return v;
        }
        String s = v.toString().trim();
        try {
            // ISO date-times ("2024-01-31T08:00:00") read like "2024-01-31 08:00:00".
            if (type == Long.class || type == long.class) {
                return new BigDecimal(s).longValueExact();
            }
            if (type == Integer.class || type == int.class) {
                return new BigDecimal(s).intValueExact();
            }
            if (type == BigDecimal.class) {
                return new BigDecimal(s);
            }
            if (type == Boolean.class || type == boolean.class) {
                return "1".equals(s) || "true".equalsIgnoreCase(s);
            }
            if (type == String.class) {
                return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : s;
            }
            if (Date.class.isAssignableFrom(type)) {
                if (v instanceof Number) {
                    return new Date(((Number) v).longValue());
                }
                String text = s.replace('T', ' ');
                String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
                return new SimpleDateFormat(pattern).parse(text);
            }
        } catch (ArithmeticException | NumberFormatException | ParseException e) {
            throw new KDBizException("Filter value " + s + " does not fit field " + field + ": " + e.getMessage());
        }
        return v;
    }
}
