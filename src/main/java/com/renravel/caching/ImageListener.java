/*
 * Callbacks for an image load by MediaCache, made on the main thread: progress fractions only
 * while a download runs, then one call of success or failure.
 */
package com.renravel.caching;

import android.graphics.Bitmap;

/**
 * Told how the load of an image by MediaCache goes. Each call passes back the context object
 * that the load was asked for with.
 */
public interface ImageListener {

    public void onImageLoadSuccess(Object context, Bitmap image);

    /**
     * @param progress the fraction downloaded, from 0 to 1
     */
    public void onImageLoadProgress(Object context, float progress);

    public void onImageLoadFail(Object context);
}
