// Stand-in for the platform: a simple field property read from the entity's metadata JSON.
package kd.bos.entity.property;

import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.util.Date;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * A field: name, column alias, type code ("string", "text", "long", "int", "decimal", "boolean",
 * "date", "datetime", "ref") and optional table group. Also converts values between the caller's
 * objects, the data entity and the database column (stand-in internal).
 */
public class FieldProp implements IDataEntityProperty {

    private final String name;
    private final String alias;
    private final String type;
    private final String tableGroup;
    private final LocaleString displayName;
    private IDataEntityType parent;

    public FieldProp(String name, String alias, String type, String tableGroup, String displayName) {
        this.name = name;
        this.alias = alias;
        this.type = type == null ? "string" : type;
        this.tableGroup = tableGroup == null || tableGroup.isEmpty() ? null : tableGroup;
        this.displayName = new LocaleString(displayName == null ? name : displayName);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    /** Stand-in internal: set by the type that declares the property. */
    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public String getTableGroup() {
        return tableGroup;
    }

    @Override
    public Class<?> getPropertyType() {
        return javaType(getValueType());
    }

    /** Declared type code ("ref" for references). */
    public String getType() {
        return type;
    }

    /** Type code of the stored value (for a reference: the referenced primary key's type). */
    public String getValueType() {
        return type;
    }

    static Class<?> javaType(String code) {
        switch (code) {
            case "long":
                return Long.class;
            case "int":
                return Integer.class;
            case "decimal":
                return BigDecimal.class;
            case "boolean":
                return Boolean.class;
            case "date":
            case "datetime":
                return Date.class;
            default:
                return String.class;
        }
    }

    /** SQL column type for the stored value. */
    public String getSqlType() {
        switch (getValueType()) {
            case "long":
                return "BIGINT";
            case "int":
                return "INT";
            case "decimal":
                return "DECIMAL(23,10)";
            case "boolean":
                return "CHAR(1)";
            case "date":
            case "datetime":
                return "TIMESTAMP";
            case "text":
                return "VARCHAR";
            default:
                return "VARCHAR(255)";
        }
    }

    /** Converts a caller's value to the data entity's value type. */
    public Object toValue(Object v) {
        if (v == null) {
            return null;
        }
        String code = getValueType();
        switch (code) {
            case "long":
                if (v instanceof Number) {
                    return ((Number) v).longValue();
                }
                String ls = v.toString().trim();
                return ls.isEmpty() ? null : Long.valueOf(new BigDecimal(ls).longValueExact());
            case "int":
                if (v instanceof Number) {
                    return ((Number) v).intValue();
                }
                String is = v.toString().trim();
                return is.isEmpty() ? null : Integer.valueOf(new BigDecimal(is).intValueExact());
            case "decimal":
                if (v instanceof BigDecimal) {
                    return v;
                }
                if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
                    return BigDecimal.valueOf(((Number) v).longValue());
                }
                String ds = v.toString().trim();
                return ds.isEmpty() ? null : new BigDecimal(ds);
            case "boolean":
                if (v instanceof Boolean) {
                    return v;
                }
                if (v instanceof Number) {
                    return ((Number) v).intValue() != 0;
                }
                String bs = v.toString().trim();
                return "1".equals(bs) || "true".equalsIgnoreCase(bs);
            case "date":
            case "datetime":
                if (v instanceof Date) {
                    return v;
                }
                if (v instanceof Number) {
                    return new Date(((Number) v).longValue());
                }
                if (v instanceof java.time.LocalDateTime) {
                    return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
                }
                if (v instanceof java.time.LocalDate) {
                    return java.sql.Date.valueOf((java.time.LocalDate) v);
                }
                String ts = v.toString().trim();
                if (ts.isEmpty()) {
                    return null;
                }
                return ts.length() <= 10 ? java.sql.Date.valueOf(ts) : java.sql.Timestamp.valueOf(ts);
            default:
                return readText(v);
        }
    }

    /** Converts a data entity value to the JDBC parameter for this column. */
    public Object toDb(Object v) {
        Object val = toValue(v);
        switch (getValueType()) {
            case "boolean":
                return Boolean.TRUE.equals(val) ? "1" : "0";
            case "date":
            case "datetime":
                return val == null || val instanceof java.sql.Timestamp ? val
                        : new java.sql.Timestamp(((Date) val).getTime());
            default:
                return val;
        }
    }

    /** Converts a value read from the database to the data entity's value type. */
    public Object fromDb(Object v) {
        if (v == null) {
            return "boolean".equals(getValueType()) ? Boolean.FALSE : null;
        }
        return toValue(v);
    }

    private static String readText(Object v) {
        if (v instanceof String) {
            return (String) v;
        }
        if (v instanceof Clob) {
            try (Reader r = ((Clob) v).getCharacterStream()) {
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[4096];
                int n;
                while ((n = r.read(buf)) > 0) {
                    sb.append(buf, 0, n);
                }
                return sb.toString();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return v.toString();
    }

    @Override
    public String toString() {
        return name;
    }
}
