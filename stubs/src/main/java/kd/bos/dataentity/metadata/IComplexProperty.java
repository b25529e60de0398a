// Stand-in for the platform: a property referencing another entity.
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {

    IDataEntityType getComplexType();
}
