// Stand-in for the platform: a simple field property read from the entity's metadata JSON.
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * A field: name, column alias and type code ("string", "text", "long", "int", "decimal", "boolean",
 * "datetime", "ref"). Also converts values between the caller's objects, the data entity and the
 * database column (stand-in internal).
 */
public class FieldProp implements IDataEntityProperty {

    private final String name;
    private final String alias;
    private final String type;
    private final LocaleString displayName;
    private IDataEntityType parent;

    public FieldProp(String name, String alias, String type, String displayName) {
        this.name = name;
        this.alias = alias;
        this.type = type;
        this.displayName = new LocaleString(displayName);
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

    /** The stand-in keeps every column in the entity's own table. */
    @Override
    public String getTableGroup() {
        return null;
    }

    @Override
    public Class<?> getPropertyType() {
        switch (getValueType()) {
            case "long":
                return Long.class;
            case "int":
                return Integer.class;
            case "decimal":
                return BigDecimal.class;
            case "boolean":
                return Boolean.class;
            case "datetime":
                return Date.class;
            default:
                return String.class;
        }
    }

    /** Declared type code ("ref" for references). */
    public String getType() {
        return type;
    }

    /** Type code of the stored value (for a reference: the referenced primary key's type). */
    public String getValueType() {
        return type;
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
            case "datetime":
                return "TIMESTAMP";
            case "text":
                return "VARCHAR";
            default:
                return "VARCHAR(255)";
        }
    }

    /** Converts a caller's value or a value read from the database to the data entity's value type. */
    public Object toValue(Object v) {
        if (v == null) {
            return null;
        }
        switch (getValueType()) {
            case "long":
                return v instanceof Number ? (Object) ((Number) v).longValue() : Long.valueOf(v.toString());
            case "int":
                return v instanceof Number ? (Object) ((Number) v).intValue() : Integer.valueOf(v.toString());
            case "decimal":
                return v instanceof BigDecimal ? v : new BigDecimal(v.toString());
            case "boolean":
                return v instanceof Boolean ? v : "1".equals(v) || "true".equalsIgnoreCase(v.toString());
            case "datetime":
                if (v instanceof Date) {
                    return v;
                }
                String ts = v.toString();
                return ts.length() <= 10 ? java.sql.Date.valueOf(ts) : Timestamp.valueOf(ts);
            default:
                return v.toString();
        }
    }

    /** Converts a data entity value to the JDBC parameter for this column (booleans as '1' / '0'). */
    public Object toDb(Object v) {
        Object val = toValue(v);
        return "boolean".equals(getValueType()) ? (Boolean.TRUE.equals(val) ? "1" : "0") : val;
    }
}
