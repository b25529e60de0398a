// Stand-in for the platform: a reference property; the column holds the referenced entity's primary key.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

public class RefProp extends FieldProp implements IComplexProperty {

    private final String refEntity;

    public RefProp(String name, String alias, String tableGroup, String displayName, String refEntity) {
        super(name, alias, "ref", tableGroup, displayName);
        this.refEntity = refEntity;
    }

    public String getRefEntity() {
        return refEntity;
    }

    @Override
    public IDataEntityType getComplexType() {
        return getRefType();
    }

    /** The referenced entity type (read on demand). */
    public MainEntityType getRefType() {
        MainEntityType t = MetadataServiceHelper.getDataEntityType(refEntity);
        if (t == null) {
            throw new IllegalStateException("Referenced entity " + refEntity + " of " + getName() + " has no metadata.");
        }
        return t;
    }

    @Override
    public String getValueType() {
        return ((FieldProp) getRefType().getPrimaryKey()).getValueType();
    }
}
