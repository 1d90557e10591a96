/*
 * The launch screen gives the ad a listener for the image outcome and asks how long to keep it up.
 */
package com.renravel.adslib;

/**
 * A launch-screen ad: reports whether its image showed and says how long to keep it up.
 */
public interface ILaunchAd {

	void setImageDisplayListener(ImageDisplayListener listener);

	/** Seconds the launch ad stays on screen. */
	int getDisplayTime();
}
