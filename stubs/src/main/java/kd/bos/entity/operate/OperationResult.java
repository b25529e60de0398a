// Stand-in for the platform: outcome of an operation (success, message, validation errors, pks that went through).
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success = true;
    private String message;
    private final List<String> validateErrors = new ArrayList<>();
    private final List<Object> successPkIds = new ArrayList<>();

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

    /**
     * Validation errors, then the failure message (cancel message or exception message) when the operation failed.
     * When validation alone stopped the operation, the message is the validation errors joined by new lines.
     */
    public List<String> getAllErrorInfo() {
        List<String> all = new ArrayList<>(validateErrors);
        if (!success && message != null && !message.equals(String.join("\n", validateErrors))) {
            all.add(message);
        }
        return all;
    }

    /** Primary keys of the entities the operation's action ran on (empty when it failed or was cancelled). */
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + success + ", message=" + message + ", validateErrors=" + validateErrors + "}";
    }
}
