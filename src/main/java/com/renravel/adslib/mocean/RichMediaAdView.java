/*
 * Lays out a rich media ad that fills the screen width and the screen height less 25 dp, but
 * measures zero tall until the ad page finishes loading. onSetup builds a preload and a loaded
 * drawing behavior that share calculatedWidth and calculatedHeight, and starts with the preload
 * one; onAdLoadSuccess swaps to the loaded one. init passes this view as the OnInitListener, so
 * the base class calls onInit right after creating the ad. onInit sets the ad's size limits and
 * resets the bottom margin of the nearest earlier non-ad sibling in a RelativeLayout. Subclasses
 * supply the ad type and the base width and height.
 */
package com.renravel.adslib.mocean;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.adserver.adview.AdServerView;
import com.renravel.adslib.AdManager;
import com.renravel.adslib.utilities.OnInitListener;

public abstract class RichMediaAdView extends MoceanAdView implements OnInitListener {

    private static final String TAG = "RichMediaAdView";    
    
    protected DrawingBehavior preloadBehavior;
    protected DrawingBehavior loadedBehavior;
    /**
     * Set once in onSetup and read by both behaviors, so both layouts place the ad at the same
     * full size.
     */
    protected int calculatedHeight;
    protected int calculatedWidth;
    
    public RichMediaAdView(Context context) {
        super(context);
    }
    
    public RichMediaAdView( Context context, AdServerView reusedAd ) {
        super( context, reusedAd );        
    }
    
    public RichMediaAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RichMediaAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    public void onInit() {
        
        // The reset is posted to the main looper, so it runs after init returns rather than during
        // it.
        this.adjustPriorViewDown();

        Log.d( TAG, "maxSize = (" + screenWidth + ", " + getAdjustedHeight() + ")" );
        Log.d( TAG, "minSize = (" + this.getBaseWidth() + ", " + this.getBaseHeight() + ")" );
        
        // The ad may grow to the full width and adjusted height but is kept at or above the
        // subclass's base size.
        ad.setMaxSizeX( screenWidth );
        ad.setMaxSizeY( getAdjustedHeight() );        
        ad.setMinSizeX( getBaseWidth() );
        ad.setMinSizeY( getBaseHeight() );

        ad.setMinimumWidth( getBaseWidth() );
        ad.setMinimumHeight( getBaseHeight() );

    }

    /**
     * Subtracts 25 dp converted to pixels; for example, density 2.0 on a 1280 px tall screen gives
     * 1280 - 50 = 1230.
     */
    private int getAdjustedHeight() {
        return screenHeight - Math.round( 25 * this.screenDensity );
    }

    /**
     * Passing this view as the listener is what makes the base init call onInit once the ad
     * exists; on a later call with an existing ad, onInit is not run again.
     */
    public void init() {
        super.init( this );
    }
    
    @Override
    protected void calculatePreviewDimensions() {
        // The editor preview uses the same size the loaded ad will take.
        this.previewHeight = getAdjustedHeight();
        this.previewWidth = screenWidth;
    }  

    @Override
    protected void onSetup() {

        preloadBehavior = new DrawingBehavior() {

            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                onPreloadMeasure(widthMeasureSpec, heightMeasureSpec);
            }

            @Override
            public void onLayout(boolean changed, int l, int t, int r, int b) {
                onPreloadLayout(changed, l, t, r, b);
            }

            @Override
            public void onDraw(Canvas canvas) {
                onPreloadDraw(canvas);
            }
        };
        
        this.loadedBehavior = new DrawingBehavior() {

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

        // Starting in preload keeps the view zero tall until onAdLoadSuccess switches behaviors.
        currentBehavior = preloadBehavior;
        
        calculatedHeight = getAdjustedHeight();
        calculatedWidth = screenWidth;
    }
    
    @Override
    protected void onAdLoadSuccess() {
        super.onAdLoadSuccess();
        // requestLayout is needed because swapping the behavior alone does not start a new measure
        // pass.
        currentBehavior = loadedBehavior;
        requestLayout();
    }

    protected final void onLoadedDraw(Canvas canvas) {
        
    }
    
    protected final void onLoadedLayout(boolean changed, int l, int t, int r, int b) {
        ad.layout(0, 0, calculatedWidth, calculatedHeight);
    }

    protected final void onLoadedMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(calculatedWidth, calculatedHeight);
    }

    protected final void onPreloadDraw(Canvas canvas) {
        
    }

    protected final void onPreloadLayout(boolean changed, int l, int t, int r, int b) {
        ad.layout(0, 0, calculatedWidth, calculatedHeight);
    }

    protected final void onPreloadMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Zero height keeps the unloaded ad from taking space, while onPreloadLayout still lays
        // the ad out at full size.
        setMeasuredDimension(calculatedWidth, 0);
    }

    protected void adjustPriorViewUp() {
        Handler handler = new Handler( Looper.getMainLooper() );
        handler.post( new Runnable() {

            @Override
            public void run() {
                try {
                    RelativeLayout parent = (RelativeLayout)RichMediaAdView.this.getParent();
                    int childCount = parent.getChildCount();
                    for ( int i = 0; i < childCount; i++ ) {
                        View view = parent.getChildAt( i );
                        
            
                        // The view is matched by id, then the loop walks back past adjacent
                        // MoceanAdViews to the nearest earlier non-ad child. If none exists,
                        // getChildAt returns null and the resulting exception is caught and
                        // logged. A parent that is not a RelativeLayout is handled the same way.
                        if ( view.getId() == RichMediaAdView.this.getId() ) {
                            int j = 1;
                            while ( ( view = parent.getChildAt( i - j ) ) instanceof MoceanAdView ) {
                                Log.d( TAG, "View class: " + view.getClass().getName() );
                                j++;
                            }
                            Log.d( TAG, "To move class up named: " + view.getClass().getName() );
            
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
                            
                            // Gives the ad's base height scaled to the screen width; for example,
                            // a 320x50 base on a 720 px screen gives 720 * 50 / 320 = 112.5,
                            // rounded to 113.
                            params.bottomMargin = (int) Math.round( ( (double) screenWidth * getBaseHeight() / getBaseWidth() ) );
                            
                            view.setLayoutParams( params );
                        }
            
                    }
                } catch ( Exception e ) {
                    Log.w( TAG, "Unable to move neighboring child up", e );
                }

            }
            
        } );
    }

    protected void adjustPriorViewDown() {
        Handler handler = new Handler( Looper.getMainLooper() );
        handler.post( new Runnable() {

            @Override
            public void run() {
                try {
                    RelativeLayout parent = (RelativeLayout)RichMediaAdView.this.getParent();
                    int childCount = parent.getChildCount();
                    for ( int i = 0; i < childCount; i++ ) {
                        View view = parent.getChildAt( i );
                        
            
                        if ( view.getId() == RichMediaAdView.this.getId() ) {
                            int j = 1;
                            while ( ( view = parent.getChildAt( i - j ) ) instanceof MoceanAdView ) {
                                Log.d( TAG, "View class: " + view.getClass().getName() );
                                j++;
                            }
                            Log.d( TAG, "To move class up named: " + view.getClass().getName() );
            
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
                            // Setting the margin to zero undoes the margin set by
                            // adjustPriorViewUp, so the sibling sits at the bottom again.
                            params.bottomMargin = 0;
                            
                            view.setLayoutParams( params );
                        }
            
                    }
                } catch ( Exception e ) {
                    Log.w( TAG, "Unable to move neighboring child down", e );
                }

            }
            
        } );
    }

    @Override
    protected abstract AdManager.MoceanAdType getAdType();
    
    /**
     * Used as the divisor in adjustPriorViewUp and as the ad's minimum width in onInit.
     */
    protected abstract int getBaseWidth();
    
    protected abstract int getBaseHeight();
}
