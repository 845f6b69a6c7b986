package com.prilavia.trace;

import java.util.Date;
import java.util.HashMap;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

/**
 * Creates the java.util.logging loggers that tracers are bound to.
 */
public final class TraceLoggerFactory {

    /**
     * Formats a record as one line: time, level, logger name and message.
     */
    private static final class LineFormatter extends Formatter {
        @Override
        public final String format(final LogRecord record) {
            // Date as yyyy-MM-dd, time to the millisecond, then level, [logger] and message,
            // ending with the platform line separator.
            return String.format("%1$tF %1$tT.%1$tL %2$s [%3$s] %4$s%n", new Date(record.getMillis()), record.getLevel(), record.getLoggerName(), formatMessage(record));
        }
    }

    /**
     * Created when the class loads.
     */
    private static final TraceLoggerFactory instance = new TraceLoggerFactory();
    // Holds the loggers set up here, as the logging framework keeps only weak references to them.
    private final HashMap<String, Logger> loggers = new HashMap<String, Logger>();

    /* Hidden ctor */
    private TraceLoggerFactory() {
    }

    /**
     * Gets the singleton instance.
     * 
     * @return The singleton instance.
     */
    public static final TraceLoggerFactory getInstance() {
        return instance;
    }

    /**
     * Gets the logger of the given name, set up to pass every message (the tracer filters) to
     * System.out.
     * 
     * @param name The logger name.
     * @param create True to set the logger up if it has not been yet.
     * 
     * @return The logger, or null if it has not been set up and create is false.
     */
    public final synchronized Logger getLogger(final String name, final boolean create) {
        // Synchronized so two callers never set one logger up twice, with two handlers.
        Logger logger = loggers.get(name);
        if (logger == null && create) {
            logger = Logger.getLogger(name);
            logger.setLevel(Level.ALL);
            // Otherwise records would also reach the parent loggers' handlers and print twice.
            logger.setUseParentHandlers(false);
            final StreamHandler handler = new StreamHandler(System.out, new LineFormatter());
            handler.setLevel(Level.ALL);
            logger.addHandler(handler);
            // Recorded so later calls, with create false too, find it.
            loggers.put(name, logger);
        }
        return logger;
    }
}
