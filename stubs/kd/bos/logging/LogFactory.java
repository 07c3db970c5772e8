package kd.bos.logging;

import org.slf4j.LoggerFactory;

/** Stand-in for the platform's log factory: one SLF4J logger a name. */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log(LoggerFactory.getLogger(type));
    }

    public static Log getLog(String name) {
        return new Log(LoggerFactory.getLogger(name));
    }
}
