/*
 * Callbacks for one update: a start, fractional progress, then either completion with the
 * ContentDatabaseManager to use or failure with its exception.
 */
package com.renravel.database;

/**
 * Told of the progress and the outcome of a content database update.
 */
public interface DatabaseUpdateListener {

    public void onStartUpdate();

    /**
     * @param percentComplete the fraction done, from 0 to 1
     */
    public void onUpdateProgress(float percentComplete);

    public void onUpdateComplete(ContentDatabaseManager db);

    public void onUpdateFail(Exception exception);
}
