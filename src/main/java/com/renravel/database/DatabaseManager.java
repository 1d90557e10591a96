/*
 * A DAO calls openConnection, then query, reads the returned cursor and ends with closeConnection;
 * query needs an open connection. SQLiteException is unchecked, so callers are not forced to catch
 * it.
 */
package com.renravel.database;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteException;

/**
 * A database that the DAOs query: they open a connection, query it and close it again.
 */
public interface DatabaseManager {

    public void openConnection() throws SQLiteException;

    /**
     * Closes the connection and the cursor of the last query.
     */
    public void closeConnection();

    /**
     * Runs the SQL on the open connection, binding the given values to its ? placeholders.
     */
    public SQLiteCursor query(String sql, String... bindings) throws SQLiteException;
}
