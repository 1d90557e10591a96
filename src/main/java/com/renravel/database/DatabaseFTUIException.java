/*
 * Checked exception carrying only a message, for when no database can be used at all.
 */
package com.renravel.database;

/**
 * There is no usable database and none can be had now, so the app can't start.
 */
public class DatabaseFTUIException extends Exception {

    private static final long serialVersionUID = 1L;

    public DatabaseFTUIException(String message) {
        super(message);
    }
}
