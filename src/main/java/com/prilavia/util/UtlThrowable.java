package com.prilavia.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Throwable related utility functions.
 */
public final class UtlThrowable {

    /**
     * Prepares the full stack trace of a throwable as it would be printed.
     * 
     * @param throwable The throwable.
     * 
     * @return The printed stack trace, causes included.
     */
    public static final String prepareStackTrace(Throwable throwable) {
        final StringWriter writer = new StringWriter();
        // A PrintWriter built on a Writer adds no buffer of its own, so toString sees the whole
        // trace without a flush.
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
