// Stand-in for the platform: an entry (child collection) type with its own table.
package kd.bos.entity;

import kd.bos.entity.property.FieldProp;

/**
 * Entry rows live in their own table: entry primary key, the parent's key column
 * ({@code parentAlias}), the sequence column ({@code seqAlias}, property {@code seq}) and the
 * entry fields.
 */
public class EntryType extends EntityType {

    private final String parentAlias;

    public EntryType(String name, String table, FieldProp primaryKey, String parentAlias, String seqAlias) {
        super(name, table, primaryKey);
        this.parentAlias = parentAlias;
        addField(new FieldProp("seq", seqAlias, "int", "seq"));
    }

    /** Column holding the parent row's primary key. */
    public String getParentAlias() {
        return parentAlias;
    }
}
