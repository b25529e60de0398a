// Stand-in for the platform: the event data every operation hook gets (operation key and data entities).
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

abstract class OperationArgs {

    private final String operationKey;
    private final DynamicObject[] dataEntities;

    OperationArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
