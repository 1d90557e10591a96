/*
 * A tablet banner ad view that picks a fixed ad size from the screen and its rotation, tells the
 * ad server view that exact size, and stays zero pixels tall until an ad loads. initDimensions
 * chooses the base size, onSetup scales it by screen density into calculatedWidth and
 * calculatedHeight, and measure, layout and draw calls go through the inherited currentBehavior
 * slot. That slot starts as the preload behavior, and onAdLoadSuccess switches it to the loaded
 * one and asks for a new layout.
 */
package com.renravel.adslib.mocean.tablet;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.adserver.adview.AdServerView;
import com.renravel.adslib.AdManager;
import com.renravel.adslib.mocean.MoceanAdView;
import com.renravel.adslib.utilities.Generic;
import com.renravel.adslib.utilities.OnInitListener;

public class BannerAdView extends MoceanAdView implements OnInitListener {
   private static final String TAG = BannerAdView.class.getName();
   
   /**
    * Each size holds a pair for rotations 90 and 270 (width, height) and a landscape pair, all in
    * unscaled base units; initDimensions copies one pair into baseWidth and baseHeight.
    */
   protected enum AdSize {
      Standard("standard", 300, 38, 724, 90, 0),
      Alternate("alternate", 500, 64, 980, 122, 1);
      public final String name;
      public final int width;
      public final int height;
      public final int landscape_width;
      public final int landscape_height;
      public final int id;
      AdSize(String n, int w, int h, int lw, int lh, int i) {
         name = n;
         width = w;
         height = h;
         landscape_width = lw;
         landscape_height = lh;
         id = i;
      }
   };
   
   private int baseWidth;
   protected int getBaseWidth() {
      return baseWidth;
   }
   protected void setBaseWidth(int baseWidth) {
      this.baseWidth = baseWidth;
   } 
   
   private int baseHeight;
   protected int getBaseHeight() {
      return baseHeight;
   }
   protected void setBaseHeight(int baseHeight) {
      this.baseHeight = baseHeight;
   }
   
   /**
    * Pixel size, the base size times screenDensity with the int cast truncating; set in onSetup
    * and read by both the preload and loaded paths.
    */
   protected int calculatedWidth;
   protected int calculatedHeight;
   
   protected DrawingBehavior preloadBehavior;
   protected DrawingBehavior loadedBehavior;
   
   /**
    * Unlike the other constructors this one skips initDimensions and starts from the Standard 300
    * by 38 pair; calculatePreviewDimensions and onSetup both call initDimensions, which replaces
    * it with the display-based size.
    */
   public BannerAdView(Context context) {
      super(context);
      
      setBaseWidth(AdSize.Standard.width);
      setBaseHeight(AdSize.Standard.height);
   }
   public BannerAdView(Context context, AttributeSet attrs) {
      super(context, attrs);
      
      initDimensions();
   }
   public BannerAdView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      
      initDimensions();
   }
   public BannerAdView(Context context, AdServerView reusedAd) {
      super(context, reusedAd);
      
      initDimensions();
   }

   @Override
   protected AdManager.MoceanAdType getAdType() {
      return AdManager.MoceanAdType.BannerAdType;
   }
   
   protected void initDimensions() {   
      Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

      AdSize size = AdSize.Standard;
      
      Log.d(TAG, "Screen size - x: " + display.getWidth() + " y: " + display.getHeight());
      // A display whose rounded sides are 1280 and 800, in either order, gets the Alternate size,
      // so 1280x800 and 800x1280 both match while 1024x768 stays Standard.
      if ((Generic.roundLandscapeWidth(display.getWidth()) == 1280 && Generic.roundLandscapeHeight(display.getHeight()) == 800) ||
          (Generic.roundLandscapeHeight(display.getWidth()) == 800 && Generic.roundLandscapeWidth(display.getHeight()) == 1280)) {
         size = AdSize.Alternate;
      }
      
      // Rotations 0 and 180 use the landscape sizes
      if (display.getRotation() != Surface.ROTATION_0 && display.getRotation() != Surface.ROTATION_180) {
         // In rotations 90 and 270 a Standard banner is 300 by 38 base units, an Alternate one 500
         // by 64.
         setBaseWidth(size.width);
         setBaseHeight(size.height);
      }
      else {
         setBaseWidth(size.landscape_width);
         setBaseHeight(size.landscape_height);
      }
   }

   @Override
   protected void calculatePreviewDimensions() {
      initDimensions();
      
      // Same scaling as onSetup, so the preview matches the live banner size.
      previewHeight = (int)(getBaseHeight() * screenDensity);
      previewWidth = (int)(getBaseWidth() * screenDensity);
   }

   @Override
   protected void onSetup() {
      preloadBehavior = new DrawingBehavior() {
         @Override
         public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            onPreloadMeasure(widthMeasureSpec, heightMeasureSpec);
         }
         
         @Override
         public void onLayout(boolean changed, int left, int top, int right, int bottom) {
            onPreloadLayout(changed, left, top, right, bottom);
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
         public void onLayout(boolean changed, int left, int top, int right, int bottom) {
            onLoadedLayout(changed, left, top, right, bottom);
         }
         
         @Override
         public void onDraw(Canvas canvas) {
            onLoadedDraw(canvas);
         }
      };
      
      // Starting in preload means the first measure pass reports zero height, so the slot takes no
      // vertical room before an ad arrives.
      currentBehavior = preloadBehavior;
      
      initDimensions();
      
      // Example: Standard landscape is 724 by 90, so density 1.5 gives 1086 by 135 pixels, and
      // density 1.33 turns 90 into 119 after truncating 119.7.
      calculatedHeight = (int)(getBaseHeight() * screenDensity);
      calculatedWidth = (int)(getBaseWidth() * screenDensity);
   }
   
   @Override
   public void init() {
      // Passes this view as the init listener to the setup in the superclass.
      super.init(this);
   }

   @Override
   public void onInit() {
      // The ad server view gets the unscaled base size, not pixels, and min and max are equal,
      // pinning it to one size.
      ad.setMinimumWidth(getBaseWidth());
      ad.setMinimumHeight(getBaseHeight());
      
      ad.setMinSizeX(getBaseWidth());
      ad.setMinSizeY(getBaseHeight());
      
      ad.setMaxSizeX(getBaseWidth());
      ad.setMaxSizeY(getBaseHeight());
      
      Log.d(TAG, String.format("Banner ad size - x: %1$d, y: %2$d", getBaseWidth(), getBaseHeight()));
   }

   @Override
   protected void onAdLoadSuccess() {
      super.onAdLoadSuccess();
      // The switch must come before requestLayout so the next measure pass reports the full
      // calculated height instead of zero.
      currentBehavior = loadedBehavior;
      
      requestLayout();
   }

   protected final void onPreloadMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // Width is reserved but height is zero, keeping the banner collapsed while it loads.
      setMeasuredDimension(calculatedWidth, 0);
   }
   protected final void onPreloadLayout(boolean changed, int left, int top, int right, int bottom) {
      // The ad child is still laid out at full pixel size even though its parent measures zero
      // tall.
      ad.layout(0, 0, calculatedWidth, calculatedHeight);
   }
   protected final void onPreloadDraw(Canvas canvas) {
   }

   
   protected final void onLoadedMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      setMeasuredDimension(calculatedWidth, calculatedHeight);
   }
   protected final void onLoadedLayout(boolean changed, int left, int top, int right, int bottom) {
      ad.layout(0, 0, calculatedWidth, calculatedHeight);
   }
   protected final void onLoadedDraw(Canvas canvas) {
   }
}
