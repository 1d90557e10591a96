/*
 * A tablet-package inline ad view that adds no behavior of its own: each constructor forwards its
 * arguments unchanged to the shared inline ad view, including the one that reuses an existing ad
 * server view.
 */
package com.renravel.adslib.mocean.tablet;

import android.content.Context;
import android.util.AttributeSet;

import com.adserver.adview.AdServerView;

public class InlineAdView extends com.renravel.adslib.mocean.InlineAdView {
   private static final String TAG = InlineAdView.class.getName();
   
   public InlineAdView(Context context) {
      super(context);
   }
   public InlineAdView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }
   public InlineAdView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }
   public InlineAdView(Context context, AdServerView reusedAd) {
      super(context, reusedAd);
   }
}
