/*
 * Checked exception with only a message; unlike DatabaseFTUIException, the app can carry on with
 * its local database.
 */
package com.renravel.database;

/**
 * No update was made, but a usable local database is in place (for example offline).
 */
public class DatabaseUpdateException extends Exception {

    private static final long serialVersionUID = 1L;

    public DatabaseUpdateException(String message) {
        super(message);
    }
}
