// Stand-in for the platform: unchecked business exception with a user message.
package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(message);
    }
}
