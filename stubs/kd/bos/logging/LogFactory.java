/*
 * Each Log passes its calls to an SLF4J logger named after the given class.
 */
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host platform's log factory, handing on to SLF4J.
 */
public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        Logger logger = LoggerFactory.getLogger(type);
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                logger.info(message, args);
            }

            @Override
            public void warn(String message, Object... args) {
                logger.warn(message, args);
            }

            @Override
            public void error(String message, Object... args) {
                logger.error(message, args);
            }

            @Override
            public void error(Throwable throwable) {
                logger.error(throwable.toString(), throwable);
            }
        };
    }
}
