/*
 * The two calls ad views make on the manager: registering themselves and hitting tracking URLs.
 */
package com.renravel.adslib;

/**
 * What ad views need from the ad manager.
 */
public interface IAdManager {

	void registerAd(Initable ad);

	void hitTrackingURL(String urlString);
}
