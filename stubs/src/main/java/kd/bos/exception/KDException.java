// Stand-in for the platform: unchecked platform exception carrying an error code.
package kd.bos.exception;

import kd.bos.dataentity.resource.ResManager;

public class KDException extends RuntimeException {

    public KDException(ErrorCode code) {
        this(code, null, null);
    }

    /** The message is the code, then the code's message with args filled into its {0}-style placeholders. */
    public KDException(ErrorCode code, Object[] args, Throwable cause) {
        super(code.getCode() + ": " + ResManager.loadKDString(code.getMessage(), code.getCode(), null, args), cause);
    }

    KDException(String message) {
        super(message);
    }
}
