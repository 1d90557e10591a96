/*
 * Expandable rich media ad view that sets the ad type to ExpandableAdType with a 320 by 50 base
 * size and otherwise relies on RichMediaAdView; the constructors only delegate to the superclass.
 */
package com.renravel.adslib.mocean;

import android.content.Context;
import android.util.AttributeSet;

import com.adserver.adview.AdServerView;
import com.renravel.adslib.AdManager;

public class ExpandableAdView extends RichMediaAdView {

    private static final String TAG = "ExpandableAdView";

    public ExpandableAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public ExpandableAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public ExpandableAdView(Context context, AdServerView reusedAd) {
        super(context, reusedAd);
    }

    public ExpandableAdView(Context context) {
        super(context);
    }

    @Override
    protected AdManager.MoceanAdType getAdType() {
        return AdManager.MoceanAdType.ExpandableAdType;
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
     * Same order as the banner view: superclass load handling first, then the prior view is moved
     * up.
     */
    @Override
    protected void onAdLoadSuccess() {
        super.onAdLoadSuccess();
        adjustPriorViewUp();
    }
    
}
