package com.prilavia.hstr;

/**
 * Thrown when an H-STR is not well formed.
 */
public class EHstrFormatException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The message quotes the H-STR as given, as normalize builds it.
     */
    public EHstrFormatException(String message) {
        super(message);
    }
}
