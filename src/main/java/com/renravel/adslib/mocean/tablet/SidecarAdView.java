/*
 * Tablet sidecar ad view with a 300 by 250 base size scaled by screen density. onSetup creates a
 * preload and a loaded DrawingBehavior and makes the preload one current. The preload behavior
 * measures zero height while laying out the ad at full size. When the ad loads, onAdLoadSuccess
 * switches to the loaded behavior and calls requestLayout, so the view takes its full scaled
 * height. As its own OnInitListener, it sets the ad's size limits in onInit.
 */
package com.renravel.adslib.mocean.tablet;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.adserver.adview.AdServerView;
import com.renravel.adslib.AdManager;
import com.renravel.adslib.mocean.MoceanAdView;
import com.renravel.adslib.utilities.OnInitListener;

public class SidecarAdView extends MoceanAdView implements OnInitListener {
	/**
	 * Unscaled base size; these fields are static, so every instance shares the same values.
	 */
	protected static int BASE_WIDTH = 300;
	protected static int BASE_HEIGHT = 250;
	
	protected DrawingBehavior preloadBehavior;
	protected DrawingBehavior loadedBehavior;
	protected int calculatedHeight;
	protected int calculatedWidth;
	
	public SidecarAdView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	public SidecarAdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	public SidecarAdView(Context context)
	{
		super(context);
	}
	public SidecarAdView(Context context, AdServerView reusedAd)
	{
		super(context, reusedAd);
	}
	
	@Override
	protected AdManager.MoceanAdType getAdType() {
		// Identifies this view as the sidecar ad type.
		return AdManager.MoceanAdType.SidecarAdType;
	}
	
	@Override
	protected void calculatePreviewDimensions ()
	{
		// Truncated pixel size; at density 2.0 this is 600 wide by 500 high.
		previewHeight = (int) (BASE_HEIGHT * screenDensity);
		previewWidth = (int) (BASE_WIDTH * screenDensity);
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
		loadedBehavior = new DrawingBehavior() {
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
		// Preload mode stays current until onAdLoadSuccess replaces it.
		currentBehavior = preloadBehavior;
		
		// Same pixel size as the preview, kept for the measure and layout methods below.
		calculatedHeight = (int) (BASE_HEIGHT * screenDensity);
		calculatedWidth = (int) (BASE_WIDTH * screenDensity);
	}
	
	@Override
    public void init() {
        // Passes itself, as the OnInitListener it implements, to the base init.
        super.init(this);
    }
	
	@Override
	public void onInit() {
		// Min equals max, so the ad is held to exactly 300 by 250 in unscaled units, while the
		// view lays it out at the density-scaled calculatedWidth and calculatedHeight.
		ad.setMinimumWidth(BASE_WIDTH);
		ad.setMinimumHeight(BASE_HEIGHT);
		ad.setMinSizeX(BASE_WIDTH);
		ad.setMinSizeY(BASE_HEIGHT);
		ad.setMaxSizeX(BASE_WIDTH);
		ad.setMaxSizeY(BASE_HEIGHT);
	}
	
	@Override
	protected void onAdLoadSuccess() {
		super.onAdLoadSuccess();
		
		currentBehavior = loadedBehavior;
		// The measured height changes from zero to calculatedHeight, so a new layout pass is
		// required for the view to expand.
		requestLayout();
	}
	
	protected final void onPreloadMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height zero hides the slot before load while keeping its width.
		setMeasuredDimension(calculatedWidth, 0);
	}
	
	protected final void onPreloadLayout(boolean changed, int l, int t, int r, int b) {
		// The ad is laid out at full size even though this view's measured height is still zero.
		ad.layout(0, 0, calculatedWidth, calculatedHeight);
	}
	
	protected final void onPreloadDraw(Canvas canvas) {
		// Canvas may be used to custom render
	}
	
	protected final void onLoadedMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(calculatedWidth, calculatedHeight);
	}
	
	protected final void onLoadedLayout(boolean changed, int l, int t, int r, int b) {
		ad.layout(0, 0, calculatedWidth, calculatedHeight);
	}
	
	protected final void onLoadedDraw(Canvas canvas) {
		// Canvas may be used for custom rendering
	}	
}
