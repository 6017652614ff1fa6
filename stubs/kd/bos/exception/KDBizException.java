/*
 * Business exception carrying an ErrorCode. In this stub, a bare message is wrapped in an
 * ErrorCode with an empty code and that message.
 */
package kd.bos.exception;

/**
 * Stand-in for the host platform's business exception.
 */
public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;

    public KDBizException(ErrorCode errorCode) {
        super(errorCode);
    }

    public KDBizException(String message) {
        super(new ErrorCode("", message));
    }

    public KDBizException(Throwable cause, ErrorCode errorCode) {
        super(cause, errorCode);
    }
}
