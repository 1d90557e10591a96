/*
 * Checked exception with an empty form and a form that wraps the cause of a failed row conversion.
 */
package com.renravel.database;

/**
 * A data object could not be built from its database row.
 */
public class DataObjectException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataObjectException() {
        super();
    }

    public DataObjectException(String message, Throwable cause) {
        super(message, cause);
    }
}
