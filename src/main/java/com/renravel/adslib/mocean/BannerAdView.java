/*
 * Banner-sized rich media ad view that sets the ad type to BannerAdType and the base size to 320
 * by 50 and otherwise relies on RichMediaAdView; every constructor passes straight through to the
 * superclass.
 */
package com.renravel.adslib.mocean;

import android.content.Context;
import android.util.AttributeSet;

import com.adserver.adview.AdServerView;
import com.renravel.adslib.AdManager;

public class BannerAdView extends RichMediaAdView {

    private static final String TAG = "BannerAdView";
    
    public BannerAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public BannerAdView(Context context, AdServerView reusedAd) {
        super(context, reusedAd);
    }

    public BannerAdView(Context context) {
        super(context);
    }
    
    @Override
    protected AdManager.MoceanAdType getAdType() {
        return AdManager.MoceanAdType.BannerAdType;
    }

    @Override
    protected int getBaseWidth() {
        return 320;
    }

    @Override
    protected int getBaseHeight() {
        return 50;
    }
    
    /**
     * The superclass handling runs first, and only then is the prior view adjusted upward.
     */
    @Override
    protected void onAdLoadSuccess() {
        super.onAdLoadSuccess();
        adjustPriorViewUp();
    }
}
