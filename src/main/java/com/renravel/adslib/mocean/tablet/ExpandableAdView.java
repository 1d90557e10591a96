/*
 * A tablet expandable ad view that slides open with a toolbar above the ad once an ad loads, then
 * slides shut after a timeout or a tap on the close button. Four drawing behaviors share the
 * inherited currentBehavior slot: edit in the layout editor, preload until an ad arrives, open
 * after onAdLoadSuccess calls toOpen, and closed after toClosed's slide ends. initDimensions picks
 * base sizes from the screen and rotation, and most measure and layout calls rerun it, while
 * onSetup turns those sizes into the pixel fields the behaviors read. The close timer, the
 * animation listener field and the controls view tie toOpen and toClosed together, and both run on
 * the view's thread through post.
 */
package com.renravel.adslib.mocean.tablet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;

import com.adserver.adview.AdServerView;
import com.renravel.adslib.AdManager;
import com.renravel.adslib.BrandBlastWebViewActivity;
import com.renravel.adslib.R;
import com.renravel.adslib.mocean.MoceanAdView;
import com.renravel.adslib.utilities.Generic;
import com.renravel.adslib.utilities.OnInitListener;

import java.util.Timer;
import java.util.TimerTask;

public class ExpandableAdView extends MoceanAdView implements OnInitListener {
   private static final String TAG = ExpandableAdView.class.getName();
   
   /**
    * Duration in milliseconds of both the open and the close slide.
    */
   private static long ANIMATION_TIME = 300L;
   /**
    * Seconds the ad stays open before it closes itself; it is static, so a value parsed in init is
    * shared by all instances, and toOpen reads it each time it opens.
    */
   private static int DEFAULT_DISPLAY_LENGTH = 4;
   
   /**
    * Closed and open widths plus one height, each with a variant for rotations 90 and 270 and a
    * landscape variant, in unscaled base units.
    */
   protected enum AdSize {
      Standard("standard", 300, 768, 250, 300, 1024, 250, 0),
      Alternate("alternate", 300, 800, 250, 300, 1280, 250, 1);
      public final String name;
      public final int closed_width;
      public final int open_width;
      public final int height;
      public final int landscape_closed_width;
      public final int landscape_open_width;
      public final int landscape_height;
      public final int id;
      AdSize(String n, int ccw, int ocw, int h, int cclw, int oclw, int lh, int i) {
         name = n;
         closed_width = ccw;
         open_width = ocw;
         height = h;
         landscape_closed_width = cclw;
         landscape_open_width = oclw;
         landscape_height = lh;
         id = i;
      }
   };
   
   protected static int BASE_CONTROLS_HEIGHT = 28;
   protected View controls;
   /**
    * -1 marks the toolbar as not yet measured; onPreloadMeasure fills it once, and the preload and
    * open layouts push the ad down by it.
    */
   protected int calculatedControlsHeight = -1;
   
   protected int baseHeight = AdSize.Standard.height;
   protected int baseOpenWidth = AdSize.Standard.open_width;
   protected int baseClosedWidth = AdSize.Standard.closed_width;
   
   protected int calculatedHeight;
   protected int calculatedClosedWidth;
   protected int calculatedOpenWidth;
   protected Timer closeTimer;
   
   protected int animatingHeight = 0;
   /**
    * Lets onPreloadLayout place the ad only on its first layout pass.
    */
   protected boolean wasLaidOut = false;
   
   protected DrawingBehavior preloadBehavior;
   protected DrawingBehavior openBehavior;
   protected DrawingBehavior closedBehavior;
   protected DrawingBehavior editBehavior;
  
   public ExpandableAdView(Context context) {
      super(context);
   }
   public ExpandableAdView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }
   public ExpandableAdView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }
   public ExpandableAdView(Context context, AdServerView reusedAd) {
      super(context, reusedAd);
   }

   @Override
   protected AdManager.MoceanAdType getAdType() {
      return AdManager.MoceanAdType.ExpandableAdType;
   }

   protected void initDimensions() {   
      Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

      AdSize size = AdSize.Standard;
      
      Log.d(TAG, "Screen size - x: " + display.getWidth() + " y: " + display.getHeight());
      // Same screen test as the banner view: rounded sides of 1280 and 800 in either order select
      // Alternate.
      if ((Generic.roundLandscapeWidth(display.getWidth()) == 1280 && Generic.roundLandscapeHeight(display.getHeight()) == 800) ||
          (Generic.roundLandscapeHeight(display.getWidth()) == 800 && Generic.roundLandscapeWidth(display.getHeight()) == 1280)) {
         size = AdSize.Alternate;
      }
      
      // Rotations 0 and 180 use the landscape sizes
      if (display.getRotation() != Surface.ROTATION_0 && display.getRotation() != Surface.ROTATION_180) {
         // In rotations 90 and 270 a Standard ad is 300 closed, 768 open and 250 tall.
         baseOpenWidth = size.open_width;
         baseClosedWidth = size.closed_width;
         baseHeight = size.height;
         Log.d(TAG, String.format("Dimensions to send (portrait) - baseOpenWidth: %1$d baseClosedWidth: %2$d baseHeight: %3$d", baseOpenWidth, baseClosedWidth, baseHeight));
      }
      else {
         baseOpenWidth = size.landscape_open_width;
         baseClosedWidth = size.landscape_closed_width;
         baseHeight = size.landscape_height;
         Log.d(TAG, String.format("Dimensions to send (landscape) - baseOpenWidth: %1$d baseClosedWidth: %2$d baseHeight %3$d:", baseOpenWidth, baseClosedWidth, baseHeight));
      }
   }
   
   @Override
   protected void calculatePreviewDimensions() {
      initDimensions();
      
      previewHeight = (int)(baseHeight * screenDensity);
      previewWidth = (int)(baseClosedWidth * screenDensity);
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

      openBehavior = new DrawingBehavior() {
         @Override
         public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            onOpenMeasure(widthMeasureSpec, heightMeasureSpec);
         }
         
         @Override
         public void onLayout(boolean changed, int left, int top, int right, int bottom) {
            onOpenLayout(changed, left, top, right, bottom);
         }
         
         @Override
         public void onDraw(Canvas canvas) {
            onOpenDraw(canvas);
         }
      };
      
      closedBehavior = new DrawingBehavior() {
         @Override
         public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            onClosedMeasure(widthMeasureSpec, heightMeasureSpec);
         }
         
         @Override
         public void onLayout(boolean changed, int left, int top, int right, int bottom) {
            onClosedLayout(changed, left, top, right, bottom);
         }
         
         @Override
         public void onDraw(Canvas canvas) {
            onClosedDraw(canvas);
         }
      };
      
      editBehavior = new DrawingBehavior() {
         @Override
         public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            onEditMeasure(widthMeasureSpec, heightMeasureSpec);
         }
         
         @Override
         public void onLayout(boolean changed, int left, int top, int right, int bottom) {
            onEditLayout(changed, left, top, right, bottom);
         }
         
         @Override
         public void onDraw(Canvas canvas) {
            onEditDraw(canvas);
         }
      };
      
      initDimensions();
      
      // The pixel sizes are set only here; later initDimensions calls refresh just the base
      // fields. Example at density 2 for Standard landscape: height 500, closed width 600, open
      // width 2048.
      calculatedHeight = (int)(baseHeight * screenDensity);
      calculatedClosedWidth = (int)(baseClosedWidth * screenDensity);
      calculatedOpenWidth = (int)(baseOpenWidth * screenDensity);
      
      // In edit mode controls is never inflated and stays null, and the edit behavior never
      // touches it.
      if (isInEditMode()) {
         currentBehavior = editBehavior;
         setBackgroundColor(EDIT_BACKGROUND_COLOR);
      }
      else {
         currentBehavior = preloadBehavior;
         setBackgroundColor(Color.TRANSPARENT);
         
         LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         // The toolbar is inflated without a parent and then added as a child of this view;
         // toClosed removes it and toOpen adds it back.
         controls = inflater.inflate(R.layout.interstitial_toolbar, null);
         controls.findViewById(R.id.interstitialCloseBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Both taps hand their work to post, so it runs after the click is dispatched, on
               // the view's thread.
               ExpandableAdView.this.post(new Runnable() {
                  @Override
                  public void run() {
                     toClosed();
                  }
               });
            }
         });
         controls.findViewById(R.id.interstitialLogo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               ExpandableAdView.this.post(new Runnable() {
                  @Override
                  public void run() {
                     sendToRenravel();
                  }
               });
            }
         });
         this.addView(controls);
      }
   }
   
   @Override
   protected void onAdLoadSuccess() {
      super.onAdLoadSuccess();
      
      // A loaded ad starts the open slide at once.
      toOpen();
   }

   @Override
   protected void onAdLoadError(String errorReason) {
      super.onAdLoadError(errorReason);
   }

   @Override
   public void init() {
      // Passes this view as the init listener to the setup in the superclass.
      super.init(this);
      
      if (config != null) {
         Object minimumDisplayTime = config.get("MinimumAdDisplayTime");
         if (minimumDisplayTime != null) {
            try {
               // A value such as "6" gives 6000 ms before auto-close in toOpen; a value that does
               // not parse is logged and the previous length is kept.
               DEFAULT_DISPLAY_LENGTH = Integer.parseInt(minimumDisplayTime.toString());
            }
            catch(Exception e) {
               Log.d(TAG, "Problem trying to set Minimum display time:", e);
            }
         }
         
         // update runs only when a config map exists.
         ad.update();
      }
   }

   @Override
   public void onInit() {
      // The ad server view is pinned to the open width and the height in unscaled base units,
      // since min and max are equal, for example 1024 by 250 for Standard landscape.
      ad.setMinimumHeight(baseHeight);
      ad.setMinimumWidth(baseOpenWidth);
      
      ad.setMinSizeY(baseHeight);
      ad.setMinSizeX(baseOpenWidth);
      
      ad.setMaxSizeY(baseHeight);
      ad.setMaxSizeX(baseOpenWidth);
      
      Log.d(TAG, String.format("Expandable ad size - x: %1$d, y: %2$d", baseOpenWidth, baseHeight));
   }
   
   protected final void onPreloadMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // Rerunning this refreshes only the base fields; the pixel fields used below keep their
      // onSetup values.
      initDimensions();
      
      // The view reports the open width and zero height while loading, and the -1 sentinel limits
      // measuring the toolbar and ad to the first pass, so calculatedControlsHeight is known
      // before the first open layout.
      setMeasuredDimension(calculatedOpenWidth, 0);
      if (calculatedControlsHeight == -1) {
         controls.measure(MeasureSpec.makeMeasureSpec(calculatedOpenWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(calculatedHeight, MeasureSpec.AT_MOST));
         calculatedControlsHeight = controls.getMeasuredHeight();
      
         ad.measure(MeasureSpec.makeMeasureSpec(calculatedOpenWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(calculatedHeight, MeasureSpec.AT_MOST));
      }
   }
   protected final void onPreloadLayout(boolean changed, int left, int top, int right, int bottom) {
      initDimensions();
      
      if (!wasLaidOut) {
         wasLaidOut = true;
         // The ad is placed below the strip the toolbar will take, the same spot onOpenLayout
         // uses.
         ad.layout(0, calculatedControlsHeight, calculatedOpenWidth, calculatedHeight + calculatedControlsHeight);
      }
   }
   protected final void onPreloadDraw(Canvas canvas) {
   }
   
   protected final void onOpenMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      initDimensions();
      
      // Height covers the toolbar plus the ad, for example 500 + 56 pixels for a 500-pixel ad
      // under a 56-pixel toolbar.
      setMeasuredDimension(calculatedOpenWidth, calculatedHeight + calculatedControlsHeight);
      ad.measure(MeasureSpec.makeMeasureSpec(calculatedOpenWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(calculatedHeight, MeasureSpec.AT_MOST));
   }
   protected final void onOpenLayout(boolean changed, int left, int top, int right, int bottom) {
      initDimensions();
      
      // The toolbar fills the top strip at its own measured height, and the ad sits just under it.
      controls.layout(0, 0, calculatedOpenWidth, controls.getMeasuredHeight());
      ad.layout(0, calculatedControlsHeight, calculatedOpenWidth, calculatedHeight + calculatedControlsHeight);
   }
   protected final void onOpenDraw(Canvas canvas) {
      
   }
   
   protected final void onClosedMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      initDimensions();
      
      // Closed reserves only the closed width and the ad height, with no room for the toolbar.
      setMeasuredDimension(calculatedClosedWidth, calculatedHeight);
   }
   protected final void onClosedLayout(boolean changed, int left, int top, int right, int bottom) {
      initDimensions();
      
      // The ad keeps its open width and moves to the top, since toClosed removed the toolbar.
      ad.layout(0, 0, calculatedOpenWidth, calculatedHeight);
   }
   protected final void onClosedDraw(Canvas canvas) {
      
   }
   
   protected final void onEditMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      initDimensions();
      
      setMeasuredDimension(calculatedClosedWidth, calculatedHeight);
   }
   protected final void onEditLayout(boolean changed, int left, int top, int right, int bottom) {
      
   }
   protected final void onEditDraw(Canvas canvas) {
      
   }
   
   private void toOpen() {
      initDimensions();
      
      // Calls made while the view is already open do nothing, so no second timer starts.
      if (currentBehavior != openBehavior) {
         try {
            currentBehavior = openBehavior;
            // toClosed removed the toolbar, so a reopened view gets it back.
            if (controls.getParent() == null)
               addView(controls);
            
            // Needs margin-type layout params from the parent; otherwise the cast throws and is
            // logged after currentBehavior and the toolbar are already set, with no slide and no
            // timer.
            MarginLayoutParams params = (MarginLayoutParams)this.getLayoutParams();
            // The left margin becomes the full open width, negated, for example -2048 at density 2
            // for Standard landscape.
            params.leftMargin = -calculatedOpenWidth;
            setLayoutParams(params);
            
            // Slides up from calculatedHeight pixels below its final place over ANIMATION_TIME.
            TranslateAnimation anim = new TranslateAnimation(0, 0, calculatedHeight, 0);
            anim.setDuration(ANIMATION_TIME);
            setAnimation(anim);
            
            // A new Timer on each open; its task runs on the timer's own thread, so it posts
            // toClosed back to the view. With the default of 4 it fires after 4000 ms.
            closeTimer = new Timer();
            int displayLength = DEFAULT_DISPLAY_LENGTH * 1000;
            closeTimer.schedule(new TimerTask() {
               @Override
               public void run() {
                  ExpandableAdView.this.post(new Runnable() {
                     public void run() {
                        toClosed();
                     }
                  });
               }
            }, displayLength);
         }
         catch(ClassCastException e) {
            Log.d(TAG, "Problem opening:", e);
         }
      }
   }
   
   private void toClosed() {
      initDimensions();
      
      // Skips when already closed or while a close slide is running, since the listener stays
      // non-null until that slide ends, so a timer close and a button close cannot both start one.
      if (currentBehavior != closedBehavior && animationEndListener == null) {
         // Cancelling drops a pending auto-close when the close button got there first.
         if (closeTimer != null) {
            closeTimer.cancel();
            closeTimer = null;
         }
         
         removeView(controls);
         
         // The switch to the closed behavior and the margin reset wait for the slide to end, and
         // the listener then clears itself so a later close can run.
         animationEndListener = new OnAnimationEndListener() {
            @Override
            public void onAnimationEnd() {
               currentBehavior = closedBehavior;
               
               try {
                  MarginLayoutParams params = (MarginLayoutParams)ExpandableAdView.this.getLayoutParams();
                  params.leftMargin = 0;
                  setLayoutParams(params);
               }
               catch(ClassCastException e) {
               }
               
               animationEndListener = null;
            }
         };
         
         // Slides right by the closed width, for example 600 pixels at density 2.
         TranslateAnimation anim = new TranslateAnimation(0, calculatedClosedWidth, 0, 0);
         anim.setDuration(ANIMATION_TIME);
         setAnimation(anim);
      }
   }
   
   private void sendToRenravel() {
      // Opens BrandBlastWebViewActivity on a fixed address with navigation turned on; the context
      // must be an Activity or the cast throws, and request code 10 goes back to that activity's
      // result handler.
      Intent i = new Intent(getContext(), BrandBlastWebViewActivity.class);
      i.putExtra(BrandBlastWebViewActivity.URL_KEY, "http://www.adnetwork.example");
      i.putExtra(BrandBlastWebViewActivity.NAVIGABLE_KEY, true);
      ((Activity)getContext()).startActivityForResult(i, 10);
   }
}
