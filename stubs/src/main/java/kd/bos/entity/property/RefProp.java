// Stand-in for the platform: a reference property; the column holds the referenced entity's primary key.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

public class RefProp extends FieldProp implements IComplexProperty {

    private final String refEntity;

    public RefProp(String name, String alias, String displayName, String refEntity) {
        super(name, alias, "ref", displayName);
        this.refEntity = refEntity;
    }

    @Override
    public IDataEntityType getComplexType() {
        return getRefType();
    }

    /** The referenced entity type (read on demand). */
    public MainEntityType getRefType() {
        return MetadataServiceHelper.getDataEntityType(refEntity);
    }

    @Override
    public String getValueType() {
        return getRefType().getPrimaryKey().getValueType();
    }
}
