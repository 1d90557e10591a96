/*
 * Callbacks for a file load by MediaCache: progress fractions while a download runs, then success
 * with the text and path, or a failure with no detail. A memory hit goes straight to success.
 */
package com.renravel.caching;

/**
 * Told how the load of a file by MediaCache goes.
 */
public interface TextfileListener {

    /**
     * @param textfile the file's text, or null when only the file was asked for
     * @param pathToFile where the file is kept on disk
     */
    public void onTextLoadSuccess(String textfile, String pathToFile);

    /**
     * @param completed the fraction downloaded, from 0 to 1
     */
    public void onTextLoadProgress(float completed);

    public void onTextLoadFail();
}
