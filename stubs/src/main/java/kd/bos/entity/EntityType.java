// Stand-in for the platform: common part of main entity and entry types (table, primary key, fields, entries).
package kd.bos.entity;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.FieldProp;

/**
 * Stand-in internal base of {@link MainEntityType} and {@link EntryType}.
 */
public abstract class EntityType implements IDataEntityType {

    private final String name;
    private final String table;
    private final FieldProp primaryKey;
    private final Map<String, FieldProp> fields = new LinkedHashMap<>();
    private final Map<String, EntryType> entries = new LinkedHashMap<>();
    private IDataEntityType parent;

    protected EntityType(String name, String table, FieldProp primaryKey) {
        this.name = name;
        this.table = table;
        this.primaryKey = primaryKey;
        primaryKey.setParent(this);
    }

    @Override
    public String getName() {
        return name;
    }

    /** Physical table name. */
    public String getAlias() {
        return table;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public FieldProp getPrimaryKey() {
        return primaryKey;
    }

    /** Stand-in internal: adds a field declared by this type. */
    public void addField(FieldProp prop) {
        prop.setParent(this);
        fields.put(prop.getName(), prop);
    }

    /** Stand-in internal: adds an entry collection. */
    public void addEntry(EntryType entry) {
        entry.setParent(this);
        entries.put(entry.getName(), entry);
    }

    /** Fields declared by this type, primary key excluded. */
    public Collection<FieldProp> getFields() {
        return fields.values();
    }

    public Collection<EntryType> getEntries() {
        return entries.values();
    }

    public EntryType getEntry(String entryName) {
        return entries.get(entryName);
    }

    /** A property declared by this type (primary key included), or null. */
    public FieldProp getProperty(String propName) {
        if (primaryKey.getName().equals(propName)) {
            return primaryKey;
        }
        return fields.get(propName);
    }

    /** A property of this type (primary key included) or, failing that, a field of one of its entries; else null. */
    public FieldProp findProperty(String name) {
        FieldProp p = getProperty(name);
        for (Iterator<EntryType> it = entries.values().iterator(); p == null && it.hasNext(); ) {
            p = it.next().getProperty(name);
        }
        return p;
    }
}
