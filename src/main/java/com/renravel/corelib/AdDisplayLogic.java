package com.renravel.corelib;

import android.view.View;
import android.view.ViewGroup;

import com.renravel.adslib.AdManager;
import com.renravel.adslib.mocean.BannerAdView;
import com.renravel.adslib.mocean.tablet.SidecarAdView;

import java.util.HashMap;

/**
 * Controls the display logic for interstitial ads.<br>
 * Delivers convenient static (singleton) access to the display buckets to the rest of the app.
 */
public class AdDisplayLogic {

	//Constants
	private static final String TAG = "AdDisplayLogic";
	
	//Singleton
	private static AdDisplayLogic instance = null;
	
	// Sections that have already shown an interstitial
	private HashMap<String, Boolean> interstitialsShown;
	
	/**
	 * Allows an outside AdDisplayLogic to be set as the instance
	 */
	public static void setInstance(AdDisplayLogic newInstance) {
		// Replaces whatever getInstance would return, including an instance it already created
		// lazily.
		instance = newInstance;
	}
	
	/**
	 * Retrieves the current AdDisplayLogic
	 */
	public static AdDisplayLogic getInstance() {
		if(instance == null) {
			instance = new AdDisplayLogic();
		}
		return instance;
	}
	
	private AdDisplayLogic() {
		reset();
	}
	
	/**
	 * If we haven't shown an interstitial for this section, show it; else, do nothing
	 */
	public void swapInterstitialForSectionWithFallback(ViewGroup parent, BannerAdView interstitialAdView, String tag) {
		// A missing entry counts as not shown. The flag is set before the swap, so later calls
		// with the same tag do nothing.
		Boolean shown = interstitialsShown.get(tag);
		if(shown == null || shown == false) {
			interstitialsShown.put(tag, true);
			AdManager.getInstance().swapInterstitialForBannerWithFallback(parent, interstitialAdView, tag);
		}
	}
	
	/**
	 * If we haven't shown an interstitial for this section, show it; else, show a normal banner
	 */
	public void swapInterstitialForBannerFallbackToLeader(ViewGroup parent, SidecarAdView interstitialAdView, View anchor, String tag) {
		// Any later call for a tag that has already shown an interstitial shows the tablet
		// fallback banner in its place.
		Boolean shown = interstitialsShown.get(tag);
		if(shown != null && shown == true) {
			interstitialAdView.initializeFallbackAd(interstitialAdView.getContext(), anchor, parent, com.renravel.adslib.mocean.tablet.BannerAdView.class);
		} else {
			interstitialsShown.put(tag, true);
			AdManager.getInstance().swapInterstitialForSidecarFallbackToLeader(parent, interstitialAdView, anchor, tag);
		}
	}
	
	/**
	 * Forgets which sections have shown an interstitial
	 */
	public void reset() {
		// A new map is assigned rather than the old one cleared. The constructor relies on this to
		// create the map.
		interstitialsShown = new HashMap<String, Boolean>();
	}
}
