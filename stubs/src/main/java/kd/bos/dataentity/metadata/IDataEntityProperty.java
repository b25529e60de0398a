// Stand-in for the platform: a property of an entity or entry type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    /** Physical column name. */
    String getAlias();

    LocaleString getDisplayName();

    /** The type that declares this property (main entity or entry). */
    IDataEntityType getParent();

    Class<?> getPropertyType();

    /** Table group of the column; null for the entity's own table. */
    String getTableGroup();
}
