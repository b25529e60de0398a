// Stand-in for the platform: the modify-time field of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IModifyTimeProperty;

public class ModifyTimeProp extends FieldProp implements IModifyTimeProperty {

    public ModifyTimeProp(String name, String alias, String type, String displayName) {
        super(name, alias, type, displayName);
    }
}
