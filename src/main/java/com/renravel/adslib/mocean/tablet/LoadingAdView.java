/*
 * Tablet variant of the loading ad view, fixed at a 640 by 300 base size scaled by screen density.
 * onSetup builds two DrawingBehavior objects and starts with the preload one. That behavior
 * measures the view at full width but zero height, while still laying the ad child out at full
 * size, so the slot takes no vertical space before an ad arrives. onAdLoadSuccess swaps in the
 * loaded behavior and requests a new layout, so the view grows to its full scaled height. onInit
 * pins the ad's size limits to the unscaled base size.
 */
package com.renravel.adslib.mocean.tablet;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;

import com.adserver.adview.AdServerView;
import com.renravel.adslib.mocean.MoceanAdView;

public class LoadingAdView extends com.renravel.adslib.mocean.LoadingAdView {
	private final static String TAG = LoadingAdView.class.getName();
	
	/**
	 * Base size in unscaled units; pixel sizes multiply it by screenDensity and truncate to int.
	 */
	private final static int BASE_WIDTH = 640;
	private final static int BASE_HEIGHT = 300;
	
	protected MoceanAdView.DrawingBehavior preloadBehavior;
	protected MoceanAdView.DrawingBehavior loadedBehavior;
	protected int calculatedHeight;
	protected int calculatedWidth;
	
	public LoadingAdView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	public LoadingAdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	public LoadingAdView(Context context)
	{
		super(context);
	}
	public LoadingAdView(Context parent, AdServerView reusedAd)
	{
		super(parent, reusedAd);
	}
	
	@Override
	protected void calculatePreviewDimensions ()
	{
		// The int cast truncates; at density 1.5 this gives a 960 by 450 pixel preview.
		previewHeight = (int) (BASE_HEIGHT * screenDensity);
		previewWidth = (int) (BASE_WIDTH * screenDensity);
	}
	
	@Override
	protected void onSetup() {
		// Each behavior only forwards to the final methods below, so the measure, layout and draw
		// rules live in those methods.
		preloadBehavior = new MoceanAdView.DrawingBehavior() {
			public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				onTabletPreloadMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			public void onLayout(boolean changed, int l, int t, int r, int b) {
				onTabletPreloadLayout(changed, l, t, r, b);
			}
			public void onDraw(Canvas canvas) {
				onTabletPreloadDraw(canvas);
			}
		};
		loadedBehavior = new MoceanAdView.DrawingBehavior() {
			public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				onTabletLoadedMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			public void onLayout(boolean changed, int l, int t, int r, int b) {
				onTabletLoadedLayout(changed, l, t, r, b);
			}
			public void onDraw(Canvas canvas) {
				onTabletLoadedDraw(canvas);
			}
		};
		// Start in preload mode; onAdLoadSuccess is the only place shown that switches to
		// loadedBehavior.
		currentBehavior = preloadBehavior;
		
		// Cached pixel size shared by both behaviors; at density 2.0 this is 1280 by 600.
		calculatedHeight = (int) (BASE_HEIGHT * screenDensity);
		calculatedWidth = (int) (BASE_WIDTH * screenDensity);
	}
	
	@Override
    public void init() {
        super.init(this);
    }
	
	@Override
	public void onInit() {
		// The ad limits use the unscaled base size, with min equal to max, so only one size is
		// allowed.
		ad.setMinimumWidth(BASE_WIDTH);
		ad.setMinimumHeight(BASE_HEIGHT);
		ad.setMinSizeX(BASE_WIDTH);
		ad.setMinSizeY(BASE_HEIGHT);
		ad.setMaxSizeX(BASE_WIDTH);
		ad.setMaxSizeY(BASE_HEIGHT);
		// %1$d and %2$d are positional placeholders, filled with width then height.
		Log.d(TAG, String.format("Loading ad size - x: %1$d, y: %2$d", BASE_WIDTH, BASE_HEIGHT));
	}
	
	@Override
	protected void onAdLoadSuccess() {
		super.onAdLoadSuccess();
		
		// requestLayout is needed because the measured height changes from zero to
		// calculatedHeight; without it the view keeps its zero-height measurement until another
		// layout pass happens.
		currentBehavior = loadedBehavior;
		requestLayout();
	}
	
	protected final void onTabletPreloadMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Zero height keeps the slot collapsed while loading, but its width is still reserved.
		setMeasuredDimension(calculatedWidth, 0);
	}
	
	protected final void onTabletPreloadLayout(boolean changed, int l, int t, int r, int b) {
		// The ad child gets its final bounds even while this view is measured at zero height.
		ad.layout(0, 0, calculatedWidth, calculatedHeight);
	}
	
	protected final void onTabletPreloadDraw(Canvas canvas) {
		// Canvas may be used to custom render
	}
	
	protected final void onTabletLoadedMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Matches the size the ad child is laid out at, so the view and the ad line up once
		// loaded.
		setMeasuredDimension(calculatedWidth, calculatedHeight);
	}
	
	protected final void onTabletLoadedLayout(boolean changed, int l, int t, int r, int b) {
		ad.layout(0, 0, calculatedWidth, calculatedHeight);
	}
	
	protected final void onTabletLoadedDraw(Canvas canvas) {
		// Canvas may be used for custom rendering
	}	
}
