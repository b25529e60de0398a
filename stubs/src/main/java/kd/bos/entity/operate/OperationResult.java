// Stand-in for the platform: outcome of an operation (success, message, validation errors).
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success = true;
    private String message;
    private final List<String> validateErrors = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** Messages added by validators (AbstractValidator.addErrorMessage). */
    public List<String> getValidateErrors() {
        return validateErrors;
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + success + ", message=" + message + ", validateErrors=" + validateErrors + "}";
    }
}
