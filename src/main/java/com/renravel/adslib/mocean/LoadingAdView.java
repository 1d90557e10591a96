/*
 * Launch-time rich media ad with a 320 by 150 base that reports load results to an
 * ImageDisplayListener. Success calls onImageDisplay and an error calls onImageFail, each only
 * after the superclass has handled the event. The prior view is never moved, and after
 * initialisation every touch on the ad is consumed.
 */
package com.renravel.adslib.mocean;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.adserver.adview.AdServerView;
import com.renravel.adslib.AdManager;
import com.renravel.adslib.ILaunchAd;
import com.renravel.adslib.ImageDisplayListener;

public class LoadingAdView extends RichMediaAdView implements ILaunchAd {

    /**
     * Default logging tag
     */
    private static final String TAG = "LoadingAdView";

    /**
     * Set through setImageDisplayListener; while it is null, load results are only logged as
     * warnings.
     */
    protected ImageDisplayListener listener;

    public LoadingAdView(Context context) {
        super(context);
    }

    public LoadingAdView(Context context, AdServerView reusedAd) {
        super(context, reusedAd);
    }

    public LoadingAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected AdManager.MoceanAdType getAdType() {
        return AdManager.MoceanAdType.LoadingAdType;
    }

    @Override
    protected int getBaseWidth() {
        return 320;
    }

    @Override
    protected int getBaseHeight() {
        return 150;
    }

    /**
     * Empty overrides: any call to either adjustment leaves the prior view where it is.
     */
    @Override
    protected void adjustPriorViewUp() {
    }

    @Override
    protected void adjustPriorViewDown() {
    }

    public int getDisplayTime() {
        return 4;
    }

    @Override
    public void setImageDisplayListener(ImageDisplayListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAdLoadSuccess() {
        super.onAdLoadSuccess();
        if (listener == null) {
            Log.w(TAG, "onAdLoadSuccess listener was null!");
        } else {
            // Exceptions from the listener are caught and logged at debug level, so they do not
            // escape the load callback.
            try {
                listener.onImageDisplay();
            } catch (Exception e) {
                Log.d(TAG, "Error on ad load success:", e);
            }
        }
    }

    @Override
    protected void onAdLoadError(String error) {
        super.onAdLoadError(error);
        if (listener == null) {
            Log.w(TAG, "onAdLoadError listener was null!");
        } else {
            try {
                listener.onImageFail();
            } catch (Exception e) {
                Log.d(TAG, "Error on ad load fail:", e);
            }
        }
    }

    @Override
    public void onInit() {
        super.onInit();
        // The touch listener returns true, so the ad's own touch handling never runs and no click
        // is delivered; the empty click listener would do nothing in any case.
        ad.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // no op
            }
        });
        ad.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }
}
