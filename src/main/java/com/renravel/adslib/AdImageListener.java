/*
 * Callback pair for an image load: the Bitmap on success, no detail on failure.
 */
package com.renravel.adslib;

import android.graphics.Bitmap;

/**
 * Receives an image loaded by AdMediaCache.
 */
public interface AdImageListener {

	void onImageLoadSuccess(Bitmap image);

	void onImageLoadFail();
}
