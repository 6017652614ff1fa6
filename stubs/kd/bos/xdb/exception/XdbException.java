package kd.bos.xdb.exception;

/**
 * Stand-in for the host platform's database exception: wraps what JDBC threw.
 */
public class XdbException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public XdbException(Throwable cause) {
        super(cause);
    }
}
