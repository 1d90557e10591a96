/*
 * A tablet variant of the homescreen ad view that only changes the preview size to a fixed 236 by
 * 260 base units and logs that size during setup, leaving loading and layout to its parent class.
 */
package com.renravel.adslib.mocean.tablet;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.adserver.adview.AdServerView;

public class HomescreenAdView extends com.renravel.adslib.mocean.HomescreenAdView {
   private static final String TAG = HomescreenAdView.class.getName();
   
   protected static int BASE_WIDTH = 236;
   protected static int BASE_HEIGHT = 260;
   protected static int MIN_WIDTH = 180;
   protected static int MIN_HEIGHT = 150;   
 
   public HomescreenAdView(Context context) {
      super(context);
   }
   public HomescreenAdView(Context context, AdServerView reusedAd) {
      super(context, reusedAd);
   }
   public HomescreenAdView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }
   public HomescreenAdView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }
   
   @Override
   protected void calculatePreviewDimensions() {
      // The int cast truncates, so at density 1.5 the preview is 354 by 390 pixels.
      previewHeight = (int)(BASE_HEIGHT * screenDensity);
      previewWidth = (int)(BASE_WIDTH * screenDensity);
   }
   
   @Override
   protected void onSetup() {
      // Parent setup runs first, and the log reports base units, not pixels.
      super.onSetup();
      
      Log.d(TAG, String.format("Homescreen ad size - x: %1$d, y: %2$d", BASE_WIDTH, BASE_HEIGHT));
   }
}
