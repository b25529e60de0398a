// Stand-in for the platform: common part of main entity and entry types (table, primary key, fields, entries).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.RefProp;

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

    /**
     * Finds a property by name: a property of this type, a field of any entry below it (searched
     * depth first), or a dotted path through entries ({@code billentry.qty}, {@code billentry.id})
     * and references ({@code material.number}). Returns null when nothing matches.
     */
    public FieldProp findProperty(String path) {
        if (path == null) {
            return null;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            FieldProp p = getProperty(path);
            if (p != null) {
                return p;
            }
            for (EntryType e : entries.values()) {
                p = e.findProperty(path);
                if (p != null) {
                    return p;
                }
            }
            return null;
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        EntryType entry = entries.get(head);
        if (entry != null) {
            return entry.findProperty(rest);
        }
        FieldProp p = findProperty(head);
        if (p instanceof RefProp) {
            return ((RefProp) p).getRefType().findProperty(rest);
        }
        return null;
    }

    /** All entry types below this one, depth first. */
    public List<EntryType> getAllEntries() {
        List<EntryType> all = new ArrayList<>();
        for (EntryType e : entries.values()) {
            all.add(e);
            all.addAll(e.getAllEntries());
        }
        return all;
    }

    @Override
    public String toString() {
        return name;
    }
}
