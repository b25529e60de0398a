// Stand-in for the platform: a data entity holding values by property name, with reference paths resolved on demand.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.RefProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A reference property holds the referenced primary key; {@code ref.field} (and deeper paths)
 * load the referenced entity on demand, {@code ref.<pk name>} is the held key itself. An entry
 * property holds a {@link DynamicObjectCollection} of entry rows. A new entity starts with 0 in
 * its number fields and false in its boolean fields. A query-result object holds its
 * values under the selected names as written.
 */
public class DynamicObject {

    private final EntityType type;
    private final boolean plain;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Set<String> dirty = new HashSet<>();
    private final Map<String, DynamicObject> refCache = new HashMap<>();

    /** Stand-in internal: a new data entity of the type, with empty entry collections. */
    public DynamicObject(EntityType type) {
        this(type, false);
    }

    /** Stand-in internal: {@code plain} = a query-result row whose keys are the selected names. */
    public DynamicObject(EntityType type, boolean plain) {
        this.type = type;
        this.plain = plain;
        if (!plain && type != null) {
            for (FieldProp p : type.getFields()) {
                String code = p.getType();
                if ("decimal".equals(code) || "int".equals(code) || "boolean".equals(code)) {
                    values.put(p.getName(), p.toValue("boolean".equals(code) ? Boolean.FALSE : BigDecimal.ZERO));
                }
            }
            for (EntryType e : type.getEntries()) {
                values.put(e.getName(), new DynamicObjectCollection());
            }
        }
    }

    public IDataEntityType getDataEntityType() {
        return type;
    }

    public IDataEntityType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return type == null ? null : values.get(type.getPrimaryKey().getName());
    }

    public Object get(String prop) {
        if (values.containsKey(prop)) {
            return values.get(prop);
        }
        if (type == null || prop == null) {
            return null;
        }
        int dot = prop.indexOf('.');
        if (dot < 0) {
            return null;
        }
        String head = prop.substring(0, dot);
        String rest = prop.substring(dot + 1);
        FieldProp p = type.getProperty(head);
        if (!(p instanceof RefProp)) {
            return null;
        }
        Object pk = values.get(head);
        if (pk == null) {
            return null;
        }
        MainEntityType refType = ((RefProp) p).getRefType();
        if (rest.equals(refType.getPrimaryKey().getName())) {
            return pk;
        }
        DynamicObject ref = refCache.get(head);
        if (ref == null || !pk.equals(ref.getPkValue())) {
            ref = BusinessDataServiceHelper.loadSingle(pk, refType.getName());
            if (ref == null) {
                return null;
            }
            refCache.put(head, ref);
        }
        return ref.get(rest);
    }

    public void set(String prop, Object value) {
        if (plain || type == null) {
            values.put(prop, value);
            return;
        }
        FieldProp p = type.getProperty(prop);
        if (p != null) {
            Object v = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            values.put(prop, p.toValue(v));
            dirty.add(prop);
            refCache.remove(prop);
            return;
        }
        if (type.getEntry(prop) != null && (value == null || value instanceof DynamicObjectCollection)) {
            values.put(prop, value == null ? new DynamicObjectCollection() : value);
            return;
        }
        throw new KDBizException("Entity " + type.getName() + " has no property " + prop + ".");
    }

    public String getString(String prop) {
        Object v = get(prop);
        if (v == null) {
            return null;
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public long getLong(String prop) {
        Object v = get(prop);
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public int getInt(String prop) {
        return (int) getLong(prop);
    }

    public boolean getBoolean(String prop) {
        Object v = get(prop);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public Date getDate(String prop) {
        Object v = get(prop);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        throw new ClassCastException("Value of " + prop + " is not a date: " + v);
    }

    /** Stand-in internal: stores a value as read from the database (not marked changed). */
    public void putValue(String key, Object value) {
        values.put(key, value);
    }

    /** Stand-in internal: whether the property was set since the entity was loaded or saved. */
    public boolean isDirty(String prop) {
        return dirty.contains(prop);
    }

    /** Stand-in internal: marks the entity as unchanged (after load or save). */
    public void clearDirty() {
        dirty.clear();
    }

    /** Stand-in internal: whether the property (or entry) holds a value. */
    public boolean containsValue(String key) {
        return values.containsKey(key);
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
