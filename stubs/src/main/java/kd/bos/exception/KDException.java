// Stand-in for the platform: unchecked platform exception carrying an error code.
package kd.bos.exception;

import kd.bos.dataentity.resource.ResManager;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(ErrorCode code) {
        this(code, null, null);
    }

    /** The message is the code's message with args filled into its {0}-style placeholders. */
    public KDException(ErrorCode code, Object[] args, Throwable cause) {
        super(code == null ? null : code.getCode() + ": "
                + ResManager.loadKDString(code.getMessage(), code.getCode(), null, args), cause);
        this.errorCode = code;
    }

    public KDException(String message) {
        this(message, null);
    }

    public KDException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = null;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
