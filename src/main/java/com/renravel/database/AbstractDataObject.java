/*
 * Keeps the DatabaseManager passed at construction, so that subclasses can run further queries
 * through it.
 */
package com.renravel.database;

/**
 * Base of objects that keep the database they were read from, to look up more later.
 */
public abstract class AbstractDataObject {

    protected DatabaseManager databaseManager;

    public AbstractDataObject(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }
}
