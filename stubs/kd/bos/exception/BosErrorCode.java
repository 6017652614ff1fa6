package kd.bos.exception;

/**
 * Stand-in for the host platform's general error codes; bOS is the platform's own failure, such as
 * a thread pool that takes no more tasks.
 */
public class BosErrorCode {
    public static final ErrorCode bOS = new ErrorCode("bos", "platform error");

    private BosErrorCode() {
    }
}
