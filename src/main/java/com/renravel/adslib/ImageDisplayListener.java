/*
 * One callback for an image that was shown, one for an image that failed.
 */
package com.renravel.adslib;

/**
 * Told by an ILaunchAd whether its image was shown.
 */
public interface ImageDisplayListener {

	void onImageDisplay();

	void onImageFail();
}
