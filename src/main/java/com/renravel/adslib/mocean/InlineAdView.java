/*
 * Inline ad view that centres a 300 by 50 ad inside a full-width box 70 units tall, all scaled by
 * screen density. onSetup installs a DrawingBehavior that forwards to the final onLoaded methods
 * and computes the pixel sizes. init registers this view as the OnInitListener through the
 * superclass init, and onInit pins the ad content size and zoom so that the scaled content matches
 * calculatedWidth by calculatedAdHeight. Measure takes its width from the parent, and layout
 * centres the ad in it.
 */
package com.renravel.adslib.mocean;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.adserver.adview.AdServerView;
import com.renravel.adslib.AdManager;
import com.renravel.adslib.utilities.OnInitListener;

public class InlineAdView extends MoceanAdView implements OnInitListener {
    
    private static final String TAG = "InlineAdView";
    
    /**
     * BASE_AD_WIDTH and BASE_AD_HEIGHT are the ad's own size; BASE_HEIGHT is the taller box around
     * it, which leaves a vertical margin.
     */
    protected static int BASE_AD_WIDTH = 300;
    protected static int BASE_AD_HEIGHT = 50;
    protected static int BASE_HEIGHT = 70;
    
    protected int calculatedWidth;
    protected int calculatedAdHeight;
    protected int calculatedHeight;
    
    public InlineAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public InlineAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public InlineAdView(Context context, AdServerView reusedAd) {
        super(context, reusedAd);
    }

    public InlineAdView(Context context) {
        super(context);
    }
    
    @Override
    protected AdManager.MoceanAdType getAdType() {
        return AdManager.MoceanAdType.InlineAdType;
    }
    
    /**
     * The preview uses the full box height, not the ad height.
     */
    @Override
    protected void calculatePreviewDimensions() {
        previewHeight = (int)(BASE_HEIGHT * screenDensity);
        previewWidth = (int)(BASE_AD_WIDTH * screenDensity);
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
        calculatedAdHeight = (int)(BASE_AD_HEIGHT * screenDensity);
        calculatedWidth = (int)(BASE_AD_WIDTH * screenDensity);
    }

    @Override
    public void init() {
        Log.d(TAG, "init");
        super.init(this);
    }
    
    @Override
    public void onInit() {
        Log.d(TAG, "onInit");
        // At density 1.5: ratio 2.0, zoom 75, content 600 by 100, which at 75% is 450 by 75, the
        // same as calculatedWidth and calculatedAdHeight.
        double ratio = (screenDensity <= 1.0) ? 1.0 : 2.0;
        
        int initialZoom = (int)((100.0f * screenDensity)/ratio);
        int finalWidth = (int)(BASE_AD_WIDTH * ratio);
        int finalHeight = (int)(BASE_AD_HEIGHT * ratio);
        
        ad.setMinimumWidth(finalWidth);
        ad.setMinimumHeight(finalHeight);
        ad.setMinSizeX(finalWidth);
        ad.setMinSizeY(finalHeight);
        ad.setMaxSizeX(finalWidth);
        ad.setMaxSizeY(finalHeight);
        ad.setInitialScale(initialZoom);
    }

    protected final void onLoadedMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec size whatever its mode, so the view spans the width the parent offers
        // while its height stays fixed.
        int canvasWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(canvasWidth, calculatedHeight);
    }

    protected final void onLoadedLayout(boolean changed, int l, int t, int r, int b) {
        int canvasWidth = this.getMeasuredWidth();
        // Centres the ad: at density 1.5 in a 720-pixel-wide view, (720 - 450) / 2 = 135 and (105
        // - 75) / 2 = 15, so the ad spans 135,15 to 585,90. A parent narrower than calculatedWidth
        // gives a negative marginX, and the ad then extends past both sides equally.
        int marginX = (canvasWidth - calculatedWidth)/2;
        int marginY = (calculatedHeight - calculatedAdHeight)/2;
        ad.layout(marginX, marginY, marginX + calculatedWidth, marginY + calculatedAdHeight);
    }

    protected final void onLoadedDraw(Canvas canvas) {
        // Intentionally blank.
    }
    
}
