// Stand-in for the platform: an entity or entry type (name, parent type, primary key).
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();

    /** The owning type of an entry; null for a main entity. */
    IDataEntityType getParent();

    IDataEntityProperty getPrimaryKey();
}
