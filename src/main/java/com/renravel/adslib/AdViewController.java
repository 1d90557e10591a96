package com.renravel.adslib;

import android.view.View;
import android.view.animation.Animation;

import java.util.HashMap;

/**
 *
 * An abstract class for the subclass of all AdView controller objects.
 *
 */
public abstract class AdViewController {

    /**
     * Every subclass must supply its own ad request. The other hooks in this class do nothing
     * unless overridden.
     */
    abstract public void requestAnAd();

    /***
     * Our own configuration.
     */
    protected HashMap<?, ?> ourConfiguration;

    /***
     * Configuration set from Open X.
     */
    protected HashMap<?, ?> openXConfiguration;

    /***
     * Parameters set from Open X.
     */
    protected HashMap<?, ?> openXParameters;

    /**
     * Plain int codes with no values defined in this class, so subclasses decide what each number
     * means.
     */
    protected int clickThruType;

    protected AdManager.AdType adType;

    /**
     * Current state of the ad.
     */
    protected int adState;

    public AdViewController() {
    }

    /**
     * Only delegates to the no-argument constructor. Neither areaName nor adType is stored, so the
     * adType field stays null until assigned elsewhere.
     */
    public AdViewController(String areaName, AdManager.AdType adType) {
        this();
    }

// *************************************************************************************************
    protected void launchToBrandBlast(final String theUrlString) {
    }

// *************************************************************************************************
    protected void launchToWebsite(final String theUrlString) {
    }

// *************************************************************************************************
    protected void handleAdClick(String theClickString) {
    }

// *************************************************************************************************
    protected void callAdDelegateWithFailure() {
    }

// *************************************************************************************************
    protected void callAdDelegateWithSuccess() {
    }

// *************************************************************************************************

    /**
     *
     * Resets the ad view to off screen. Does nothing by default.
     *
     */

    public void resetAdToOffscreen(View theAdView) {
    }

// *************************************************************************************************

    /**
     *
     * Animates the ad view onto the screen. Does nothing by default.
     *
     **/

    public void animateAdOnScreen(final View theAdView, Animation.AnimationListener theAnimationListener) {
    }

// *************************************************************************************************

    /**
     *
     * Animates the ad view off the screen. Does nothing by default.
     *
     */

    public void animateAdOffScreen(final View theAdView, Animation.AnimationListener theAnimationListener) {
    }

// *************************************************************************************************
    public void setup() {
    }

}
