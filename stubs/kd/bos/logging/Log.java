package kd.bos.logging;

/**
 * Stand-in for the host platform's logger; "{}" marks a place for an argument, and a trailing
 * Throwable is logged with its stack.
 */
public interface Log {
    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);

    void error(Throwable throwable);
}
