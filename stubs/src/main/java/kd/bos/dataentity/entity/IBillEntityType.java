// Stand-in for the platform: an entity type that has a bill-number property.
package kd.bos.dataentity.entity;

public interface IBillEntityType {

    String getBillNo();
}
