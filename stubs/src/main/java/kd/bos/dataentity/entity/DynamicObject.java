// Stand-in for the platform: a data entity holding values by property name, with reference paths resolved on demand.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A reference property holds the referenced primary key; {@code ref.field} (and deeper paths)
 * load the referenced entity, {@code ref.<pk name>} is the held key itself. An entry
 * property holds a {@link DynamicObjectCollection} of entry rows. A new entity starts with 0 in
 * its number fields and false in its boolean fields. A query-result object holds its
 * values under the selected names as written.
 */
public class DynamicObject {

    private final EntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Set<String> dirty = new HashSet<>();

    /** Stand-in internal: a new data entity of the type, with empty entry collections. */
    public DynamicObject(EntityType type) {
        this(type, false);
    }

    /** Stand-in internal: {@code plain} = a query-result row whose keys are the selected names. */
    public DynamicObject(EntityType type, boolean plain) {
        this.type = type;
        if (!plain) {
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
        return values.get(type.getPrimaryKey().getName());
    }

    public Object get(String prop) {
        int dot = prop.indexOf('.');
        if (dot < 0 || values.containsKey(prop)) {
            return values.get(prop);
        }
        String head = prop.substring(0, dot);
        FieldProp p = type.getProperty(head);
        Object pk = values.get(head);
        if (!(p instanceof RefProp) || pk == null) {
            return null;
        }
        MainEntityType refType = ((RefProp) p).getRefType();
        String rest = prop.substring(dot + 1);
        if (rest.equals(refType.getPrimaryKey().getName())) {
            return pk;
        }
        DynamicObject ref = BusinessDataServiceHelper.loadSingle(pk, refType.getName());
        return ref == null ? null : ref.get(rest);
    }

    public void set(String prop, Object value) {
        values.put(prop, type.getProperty(prop).toValue(value));
        dirty.add(prop);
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
        return v == null ? 0L : ((Number) v).longValue();
    }

    public int getInt(String prop) {
        return (int) getLong(prop);
    }

    public boolean getBoolean(String prop) {
        return Boolean.TRUE.equals(get(prop));
    }

    public Date getDate(String prop) {
        return (Date) get(prop);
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
}
