/*
 * Homescreen ad view sized from a fixed 80 by 70 base scaled by screen density. onSetup installs a
 * DrawingBehavior that forwards measure, layout and draw to the final onLoaded methods, and it
 * computes the pixel size those methods use. init passes this view to the superclass init as its
 * OnInitListener, and onInit then pins the ad content size and sets its initial zoom. The content
 * is laid out at the base size times 1 or 2 and scaled by the zoom, so it fills the calculated
 * box.
 */
package com.renravel.adslib.mocean;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;

import com.adserver.adview.AdServerView;
import com.renravel.adslib.AdManager;
import com.renravel.adslib.utilities.OnInitListener;

public class HomescreenAdView extends MoceanAdView implements OnInitListener {
    
    private static final String TAG = "HomescreenAdView";
    
    /**
     * Base size in density-independent units; multiplied by screenDensity for both the preview and
     * the calculated sizes.
     */
    protected static int BASE_WIDTH = 80;
    protected static int BASE_HEIGHT = 70;
    
    /**
     * Pixel size set in onSetup and reported by measure and layout.
     */
    protected int calculatedWidth;
    protected int calculatedHeight;
    
    public HomescreenAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public HomescreenAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public HomescreenAdView(Context context, AdServerView reusedAd) {
        super(context, reusedAd);
    }

    public HomescreenAdView(Context context) {
        super(context);
    }
    
    @Override
    protected AdManager.MoceanAdType getAdType() {
        return AdManager.MoceanAdType.HomeScreenAdType;
    }
    
    @Override
    protected void calculatePreviewDimensions() {
        previewHeight = (int)(BASE_HEIGHT * screenDensity);
        previewWidth = (int)(BASE_WIDTH * screenDensity);
    }

    @Override
    protected void onSetup() {
        Log.d(TAG, "onSetup");
        currentBehavior = new DrawingBehavior() {

            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                onLoadedMeasure(widthMeasureSpec, heightMeasureSpec);
            }

            @Override
            public void onLayout(boolean changed, int l, int t, int r, int b) {
                onLoadedLayout(changed, l, t, r, b);
            }

            @Override
            public void onDraw(Canvas canvas) {
                onLoadedDraw(canvas);
            }
            
        };
        
        calculatedHeight = (int)(BASE_HEIGHT * screenDensity);
        calculatedWidth = (int)(BASE_WIDTH * screenDensity);
    }

    @Override
    public void init() {
        Log.d(TAG, "init");
        super.init(this);
    }
    
    @Override
    public void onInit() {
        Log.d(TAG, "onInit");
        // At density 1.5: ratio 2.0, zoom (100 * 1.5) / 2 = 75, content 160 by 140, which at 75%
        // is 120 by 105, the same as calculatedWidth and calculatedHeight. At density 1.0 or below
        // the ratio is 1.0, giving 80 by 70 at a zoom of density times 100.
        double ratio = (screenDensity <= 1.0) ? 1.0 : 2.0;
        
        int initialZoom = (int)((100.0f * screenDensity)/ratio);
        int finalWidth = (int)(BASE_WIDTH * ratio);
        int finalHeight = (int)(BASE_HEIGHT * ratio);
        
        // Minimum and maximum are set to the same values, pinning the ad content to exactly
        // finalWidth by finalHeight.
        ad.setMinimumWidth(finalWidth);
        ad.setMinimumHeight(finalHeight);
        ad.setMinSizeX(finalWidth);
        ad.setMinSizeY(finalHeight);
        ad.setMaxSizeX(finalWidth);
        ad.setMaxSizeY(finalHeight);
        ad.setInitialScale(initialZoom);
    }

    /**
     * Ignores the parent's measure specs and always reports the calculated size.
     */
    protected final void onLoadedMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(calculatedWidth, calculatedHeight);
    }

    protected final void onLoadedLayout(boolean changed, int l, int t, int r, int b) {
        // The ad fills the whole view from its top-left corner.
        ad.layout(0, 0, calculatedWidth, calculatedHeight);
    }

    protected final void onLoadedDraw(Canvas canvas) {
        // Intentionally blank.
    }
}
