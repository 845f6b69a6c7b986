/*
 * Checked exception for failed configuration operations, built from either a message or a wrapped
 * cause.
 */
package com.prilavia.config;

/**
 * Thrown when a configuration operation fails.
 */
public class EConfigException extends Exception {

    private static final long serialVersionUID = 1L;

    public EConfigException(String message) {
        super(message);
    }

    public EConfigException(Throwable cause) {
        super(cause);
    }
}
