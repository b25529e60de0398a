// Stand-in for the platform: base class of operation validators; error messages are kept per data entity.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    private String operateKey;
    private ExtendedDataEntity[] dataEntities;
    private final Map<ExtendedDataEntity, List<String>> errors = new LinkedHashMap<>();

    /** Set by the operation runner before validate() runs. */
    public void initialize(String operateKey, ExtendedDataEntity[] dataEntities) {
        this.operateKey = operateKey;
        this.dataEntities = dataEntities;
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.computeIfAbsent(dataEntity, k -> new ArrayList<>()).add(message);
    }

    /** The messages added by validate(), per data entity, in the order they were added. */
    public Map<ExtendedDataEntity, List<String>> getErrors() {
        return errors;
    }
}
