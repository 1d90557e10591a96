/*
 * A top bar, drawn as a logo with filler strips on either side, expands into a full-height panel
 * hosting a WebView that loads a gallery URL built from configuration. Measuring, layout and
 * drawing go to one of five DrawingState objects held in currentState: the first measure sizes the
 * bar, loads the page and moves to the closed state, and user input then drives it through the
 * animating state into open or closed. Touches go to one of two touch listeners, which feed a
 * GestureDetectorRaw; its fling and not-fling callbacks start a MarginAnimation that moves
 * animatingHeight, the logo's vertical offset inside the view, and on completion calls toOpen or
 * toClosed. Those two methods swap the touch listener, the top margin and the WebView's
 * attachment, while OnZGalleryActionListener is notified from the release and click handlers.
 */
package com.renravel.zgallery;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.renravel.adslib.AdManager;
import com.renravel.corelib.ConfigManager;
import com.renravel.corelib.R;
import com.renravel.corelib.RenravelActivityBase;
import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.privateapi.GestureDetectorRaw;
import com.renravel.utilityviews.StateViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;

public class ZGallery extends StateViewGroup {
   private static final String TAG = "ZGallery";

   /**
    * The id values must stay equal to LOGO_LEFT, LOGO_CENTER and LOGO_RIGHT, because setAssets and
    * setPositions switch on id against those constants.
    */
   public static enum LogoPosition {
      left("left",0), center("center",1), right("right",2);

      public final String name;
      public final int id;

      private LogoPosition(String name, int id)
      {
         this.name = name;
         this.id = id;
      }
   }

   /**
    * The id values must stay equal to OUTLINE_NONE and OUTLINE_GLOW, which setAssets compares
    * against.
    */
   public static enum LogoOutline {
      none("none",0), glow("glow",1);

      public final String name;
      public final int id;

      private LogoOutline(String name, int id)
      {
         this.name = name;
         this.id = id;
      }
   }

   private static final int LOGO_LEFT = 0;
   private static final int LOGO_CENTER = 1;
   private static final int LOGO_RIGHT = 2;

   /**
    * Horizontal distance, in unscaled pixels, from the logo's left edge to the point placed at the
    * bar's centre; setAssets switches to the larger value on large medium-density screens.
    */
   private static final int LOGO_CENTER_LG_X = 67;
   private static final int LOGO_CENTER_X = 43;
   private int logo_center_x = LOGO_CENTER_X;

   private static final int OUTLINE_NONE = 0;
   private static final int OUTLINE_GLOW = 1;

   private LogoPosition galleryPosition = LogoPosition.center;
   private LogoOutline galleryOutline = LogoOutline.none;

   /**
    * logo is whichever of logoRest or logoPress is currently drawn; focus changes and touch down
    * and up swap it.
    */
   private Drawable logo, logoRest, logoPress;
   private Drawable opaqueBG;
   private Drawable logoSpacer;
   private WebView view;

   private int logoLeft;

   private int chromeWidth = 320;
   /**
    * Unscaled bar height; previewHeight is this times scaleFactor, and setAssets raises it to 80
    * on large medium-density screens.
    */
   private int chromeHeight = 53;
   /**
    * Both stay 0 until the first measure fills them in.
    */
   private int previewWidth = 0;
   private int previewHeight = 0;
   /**
    * Vertical offset of the logo inside this view while animating or dragging: parentHeight -
    * previewHeight is the closed position and 0 the open one.
    */
   private int animatingHeight = 0;

   private int webviewHeight;
   /**
    * Unscaled top margin; at the first measure actualZMargin becomes this times scaleFactor, e.g.
    * -10 at scale 1.5 gives -15, and every margin computation adds it in.
    */
   private int zMargin = -10;
   private int actualZMargin;
   /**
    * Starts at -1 so drawLogo draws no right strip until setPositions has run.
    */
   private int rightSpacerWidth = -1;

   private GestureDetectorRaw detector;
   private GestureDetectorRaw.OnGestureListener listener;
   private boolean callListener = true;
   /**
    * Makes pause and resume act only on a real change, so repeated calls don't pause or resume the
    * WebView twice.
    */
   private boolean paused = false;

   private DrawingState measureState;
   private DrawingState unInitState;
   private DrawingState openState;
   private DrawingState closedState;
   private DrawingState animatingState;

   private View.OnTouchListener closedListener;
   private View.OnTouchListener openListener;

   /**
    * Raw screen Y at touch down; the move handlers measure the drag against it.
    */
   private int touchedY;
   private int upY;

   /**
    * Most recent animation started; toMove clears the view's animation once one has been created.
    */
   private MarginAnimation anim;
   private OnZGalleryActionListener mOnZGalleryActionListener;

   public ZGallery(Context context) {
      super(context);
      setAssets();
   }

   public ZGallery(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public ZGallery(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);

      // Missing attributes fall back to centre position and no outline; setAssets then loads the
      // drawables for them.
      if (attrs != null) {
         TypedArray a = getContext().obtainStyledAttributes(attrs,
               R.styleable.ZGallery);
         galleryPosition = getLogoPosition(a.getInteger(R.styleable.ZGallery_logoPosition, LOGO_CENTER));// Uses
                                                                         // default
                                                                         // value
                                                                         // to
                                                                         // make
                                                                         // Zgallery
                                                                         // be
                                                                         // in
                                                                         // the
                                                                         // center.
         galleryOutline = getLogoOutline(a.getInteger(R.styleable.ZGallery_logoOutline, OUTLINE_NONE));
      }
      setAssets();
   }

   /**
    * Any id other than left or right, unknown values included, yields center.
    */
   private LogoPosition getLogoPosition(int position) {
      return (position == LogoPosition.left.id) ? LogoPosition.left
            : ((position == LogoPosition.right.id) ? LogoPosition.right
                  : LogoPosition.center);
   }

   public LogoPosition getLogoPosition() {
      return galleryPosition;
   }

   /**
    * Reloads the drawables and recomputes logo and strip positions from the current previewWidth;
    * before the first measure that width is 0, and the first measure recomputes the positions
    * anyway.
    */
   public void setLogoPosition(LogoPosition position) {
      this.galleryPosition = position;
      setAssets();
      if (logoLeft != -1) {
         setPositions();
      }
   }

   /**
    * Only 0 maps to none; every other value, unknown ones included, gives glow.
    */
   private LogoOutline getLogoOutline(int outline) {
      return (outline == LogoOutline.none.id) ? LogoOutline.none
            : LogoOutline.glow;
   }

   public LogoOutline getLogoOutline() {
      return galleryOutline;
   }

   /**
    * Only the drawables are reloaded; logoLeft and the strip width keep their current values.
    */
   public void setLogoOutline(LogoOutline outline) {
      this.galleryOutline = outline;
      setAssets();
   }

   /**
    * Calls WebView's onPause by reflection, then pauseTimers, which in the Android WebView pauses
    * timers for all WebViews in the process, not only this one.
    */
   public void pause() {
      if (!paused) {
         callHiddenWebViewMethod(view, "onPause");
         view.pauseTimers();
         paused = true;
      }
   }

   public void resume() {
      if (paused) {
         callHiddenWebViewMethod(view, "onResume");
         view.resumeTimers();
         paused = false;
      }
   }

   // Call a WebView method by reflection, ignoring any failure
   private void callHiddenWebViewMethod(WebView view, String name) {
      // getMethod finds only public methods; a missing method or a failing call is swallowed, so
      // pause and resume still reach the timer calls.
      try {
         Method method = WebView.class.getMethod(name);
         method.invoke(view);
      } catch (Exception e) {
         // ignored
      }
   }
   
   /**
    * Builds the WebView with JavaScript on and zoom, password and form saving off, then creates
    * the five DrawingState objects, the two touch listeners and the gesture detector, starting in
    * measureState. In edit mode no WebView is created, so view stays null.
    */
   protected void setup() { 
      setBackgroundColor(Color.TRANSPARENT);
      Resources r = getContext().getResources();
      // Default filler strip; setAssets replaces it only for the glow outline.
      logoSpacer = r.getDrawable(R.drawable.zgallery_clear_bg);

      if (! isInEditMode()) {
         view = new WebView(getContext());

         // ZGallery takes focus only if none of its descendants want it
         setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

         view.setFocusable(true);
         view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

         WebSettings opts = view.getSettings();
         opts.setJavaScriptEnabled(true);
         // Because pauseTimers in pause is process-wide, resuming here lets a newly built view
         // start with running timers.
         view.resumeTimers();
         
         opts.setRenderPriority(WebSettings.RenderPriority.HIGH);
         opts.setSavePassword(false);
         opts.setSaveFormData(false);
         opts.setUseWideViewPort(false);
         opts.setLoadWithOverviewMode(false);
         opts.setSupportZoom(false);
         opts.setBuiltInZoomControls(false);
         opts.setDefaultZoom(WebSettings.ZoomDensity.FAR);
         opts.setSupportMultipleWindows(false);
      }
      
      // Make ZGallery focusable
      setFocusable(true);

      // Used only for the first measure: onPreviewMeasure sizes the bar, loads the page and then
      // leaves this state, while layout and drawing show just the bar.
      measureState = new DrawingState() {
         public void onMeasure(int wSpec, int hSpec) {
            onPreviewMeasure(wSpec, hSpec);
         }

         public void onLayout(boolean changed, int l, int t, int r, int b) {
            onNormalLayout(changed, l, t, r, b);
         }

         public void onDraw(Canvas canvas) {
            onNormalDraw(canvas);
         }
      };
      // Edit-mode state that keeps the size from the first measure and draws only the bar.
      unInitState = new DrawingState() {
         public void onMeasure(int wSpec, int hSpec) {
            onUnInitMeasure(wSpec, hSpec);
         }

         public void onLayout(boolean changed, int l, int t, int r, int b) {
            onNormalLayout(changed, l, t, r, b);
         }

         public void onDraw(Canvas canvas) {
            onNormalDraw(canvas);
         }
      };
      // Full parent height, with the opaque background behind the bar and the WebView below it.
      openState = new DrawingState() {
         public void onMeasure(int wSpec, int hSpec) {
            onOpenMeasure(wSpec, hSpec);
         }

         public void onLayout(boolean changed, int l, int t, int r, int b) {
            onOpenLayout(changed, l, t, r, b);
         }

         public void onDraw(Canvas canvas) {
            onOpenDraw(canvas);
         }
      };
      // Bar-sized state drawing only the logo and strips.
      closedState = new DrawingState() {
         public void onMeasure(int wSpec, int hSpec) {
            onClosedMeasure(wSpec, hSpec);
         }

         public void onLayout(boolean changed, int l, int t, int r, int b) {
            onClosedLayout(changed, l, t, r, b);
         }

         public void onDraw(Canvas canvas) {
            onClosedDraw(canvas);
         }
      };
      // Full parent height, with logo and WebView placed from animatingHeight on every frame.
      animatingState = new DrawingState() {
         public void onMeasure(int wSpec, int hSpec) {
            onAnimatingMeasure(wSpec, hSpec);
         }

         public void onLayout(boolean changed, int l, int t, int r, int b) {
            onAnimatingLayout(changed, l, t, r, b);
         }

         public void onDraw(Canvas canvas) {
            onAnimatingDraw(canvas);
         }
      };

      // View initially as PreView
      currentState = measureState;

      // Without an active network a touch down shows a dialog and is consumed; otherwise down, up
      // and move are forwarded. Returning false lets the view's own touch handling run as well, so
      // a completed tap also reaches the click listener, which acts only in the open or closed
      // state.
      closedListener = new View.OnTouchListener() {
         public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
               if (!isNetworkActive()) {
                  new AlertDialog.Builder(getContext())
                        .setTitle("Network Unavailable")
                        .setMessage("You must have connectivity to use this feature.")
                        .setNegativeButton("Close",
                              new DialogInterface.OnClickListener() {
                                 public void onClick(DialogInterface dialog, int which) {
                                 }
                              }).show();
                  // Returning true keeps the down event from the view's own click handling, so
                  // nothing opens while offline.
                  return true;
               }
               onClosedDown(event);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
               if (isNetworkActive()) {
                  onClosedUp(event);
               }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
               if (isNetworkActive()) {
                  onClosedMove(event);
               }
            }
            return false;
         }
      };
      // Forwards down, up and move with no network check.
      openListener = new View.OnTouchListener() {
         public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
               onOpenedDown(event);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
               onOpenedUp(event);
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
               onOpenMove(event);
            }
            return false;
         }
      };
      // Starts with closedListener; toOpen and toClosed swap between the two listeners.
      setOnTouchListener(closedListener);
      setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            onGalleryClick();
         }
      });

      // Only scroll, fling, single tap and not-fling do anything; single tap and not-fling share
      // onNotFlingGesture, so both settle the panel.
      listener = new GestureDetectorRaw.OnGestureListener() {
         public boolean onDown(MotionEvent e) {
            return false;
         }

         public void onShowPress(MotionEvent ev) {
         }

         public boolean onSingleTapUp(MotionEvent ev) {
            return onNotFlingGesture(ev);
         }

         public boolean onScroll(MotionEvent e1, MotionEvent e2, float distX,
               float distY) {
            return onScrollGesture(e1, e2, distX, distY);
         }

         public void onLongPress(MotionEvent ev) {
         }

         public boolean onFling(MotionEvent e1, MotionEvent e2, float vX,
               float vY) {
            return onFlingGesture(e1, e2, vX, vY);
         }

         public boolean onNotFling(MotionEvent ev) {
            return onNotFlingGesture(ev);
         }
      };
      detector = new GestureDetectorRaw(getContext(), listener);
   }

   /**
    * Picks rest, press and background drawables from position and outline; the centre position
    * reuses the left logo images with a centre background. The drawn logo is reset to the rest
    * image, and on large medium-density screens chromeHeight becomes 80 and the centre offset 67.
    */
   private void setAssets() {
      final Resources res = getContext().getResources();

      switch (galleryPosition.id) {
        case LOGO_LEFT:
           if (galleryOutline.id == OUTLINE_NONE) {
              logoRest = res.getDrawable(R.drawable.zgallery_clear_logo_left_rest);
              logoPress = res.getDrawable(R.drawable.zgallery_clear_logo_left_press);
              opaqueBG = res.getDrawable(R.drawable.zgallery_opaque_bg_left);
           } else {
              logoRest = res.getDrawable(R.drawable.zgallery_glowing_logo_left_rest);
              logoPress = res.getDrawable(R.drawable.zgallery_glowing_logo_left_press);
              opaqueBG = res.getDrawable(R.drawable.zgallery_opaque_bg_left);
              logoSpacer = res.getDrawable(R.drawable.zgallery_glowing_bg);
           }
           break;

        case LOGO_CENTER:
           if (galleryOutline.id == OUTLINE_NONE) {
              logoRest = res.getDrawable(R.drawable.zgallery_clear_logo_left_rest);
              logoPress = res.getDrawable(R.drawable.zgallery_clear_logo_left_press);
              opaqueBG = res.getDrawable(R.drawable.zgallery_opaque_bg_center);
           } else {
              logoRest = res.getDrawable(R.drawable.zgallery_glowing_logo_left_rest);
              logoPress = res.getDrawable(R.drawable.zgallery_glowing_logo_left_press);
              opaqueBG = res.getDrawable(R.drawable.zgallery_opaque_bg_center);
              logoSpacer = res.getDrawable(R.drawable.zgallery_glowing_bg);
           }
           break;

        case LOGO_RIGHT:
           if (galleryOutline.id == OUTLINE_NONE) {
              logoRest = res.getDrawable(R.drawable.zgallery_clear_logo_right_rest);
              logoPress = res.getDrawable(R.drawable.zgallery_clear_logo_right_press);
              opaqueBG = res.getDrawable(R.drawable.zgallery_opaque_bg_right);
           } else {
              logoRest = res.getDrawable(R.drawable.zgallery_glowing_logo_right_rest);
              logoPress = res.getDrawable(R.drawable.zgallery_glowing_logo_right_press);
              opaqueBG = res.getDrawable(R.drawable.zgallery_opaque_bg_right);
              logoSpacer = res.getDrawable(R.drawable.zgallery_glowing_bg);
           }
           break;
      }

      logo = logoRest;

      if (isLargeMdpiDevice()) {
        chromeHeight = 80;
        logo_center_x = LOGO_CENTER_LG_X;
      }
   }

   /**
    * Computes logoLeft and the width of the strip right of the logo from previewWidth. For the
    * centre, with previewWidth 480, scaleFactor 1.5 and offset 43, logoLeft is 240 - 64 = 176 and
    * the right strip is 480 minus 176 minus the logo width.
    */
   private void setPositions() {
      switch (galleryPosition.id) {
        case LOGO_LEFT:
           logoLeft = 0;
           rightSpacerWidth = previewWidth - logo.getIntrinsicWidth();
           break;

        case LOGO_CENTER:
           logoLeft = (previewWidth / 2) -
               (int) (logo_center_x * scaleFactor);
           rightSpacerWidth = previewWidth - (logoLeft + logo.getIntrinsicWidth());
           break;

        case LOGO_RIGHT:
           logoLeft = previewWidth - logo.getIntrinsicWidth();
           rightSpacerWidth = 0;
           break;
      }

      // Drops any pressed look after repositioning.
      logo = logoRest;
   }

   public void setOnZGalleryActionListener(OnZGalleryActionListener l) {
      mOnZGalleryActionListener = l;
   }

   /**
    * Applies no transformation to the view; each frame writes start + dist * t into the gallery's
    * animatingHeight and invalidates, and at the end calls toOpen or toClosed as toOpen says.
    * start is read at initialize, so callers set animatingHeight before startAnimation.
    */
   private class MarginAnimation extends Animation{
       private int start;
       private int dist;
       private boolean toOpen;
       private boolean shouldFinish = false;
       /**
        * Held weakly so a pending animation does not keep the gallery reachable.
        */
       private WeakReference<ZGallery> ref;

       public MarginAnimation(ZGallery gallery, int dist, boolean toOpen){
           super();
           this.ref = new WeakReference<ZGallery>(gallery);
           this.dist = dist;
           this.toOpen = toOpen;
       }

      @Override
      protected void applyTransformation(float t, Transformation trans) {
         ref.get().animatingHeight = start + (int) (dist * t);
         ref.get().invalidate();
         if (t == 1) {
            // finish only on the second call at the final time
            if (!shouldFinish) {
               shouldFinish = true;
               return;
            }
            if (toOpen) {
               ref.get().toOpen();
            } else {
               ref.get().toClosed();
            }
        }
     }

     /**
      * Reports no matrix change, since the movement is drawn from animatingHeight rather than
      * through the transformation.
      */
     @Override
     public boolean willChangeTransformationMatrix(){
         return false;
     }

     /**
      * Captures start from the current animatingHeight and resets shouldFinish so a restarted
      * instance finishes again.
      */
     @Override
     public void initialize(int width, int height, int parentWidth, int parentHeight){
         super.initialize(width, height, parentWidth, parentHeight);
         start = ref.get().animatingHeight;
         shouldFinish = false;
     }
   }

   public interface OnZGalleryActionListener {
      public void onOpen();
      public void onClose();
   }

   /**
    * Gaining focus shows the pressed logo, losing it the rest logo.
    */
   public void onFocusChanged(boolean gainFocus, int direction,
         Rect previouslyFocusedRect) {
      super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
      if (gainFocus) {
         logo = logoPress;
      } else {
         logo = logoRest;
      }
      invalidate();
   }

   //* Closed *//

   private void onClosedDown(MotionEvent ev) {
      if (currentState != animatingState) {
         final int parentHeight = ((ViewGroup) getParent()).getMeasuredHeight();
         logo = logoPress;

         touchedY = (int) ev.getRawY();

         detector.onTouchEvent(ev);
         animatingHeight = parentHeight - previewHeight;

         toMove();
      }
   }

   /**
    * The detector gets the up event first and may start the settling animation; onOpen is reported
    * on every release from the closed state while the network is active, whether or not the panel
    * then opens.
    */
   private void onClosedUp(MotionEvent ev) {
      detector.onTouchEvent(ev);
      upY = (int) ev.getRawY();
      logo = logoRest;
      invalidate();
      if (mOnZGalleryActionListener != null) {
         mOnZGalleryActionListener.onOpen();
      }
   }

   /**
    * Offset is the closed position plus the drag, clamped to 0..closed. With parentHeight 480 and
    * previewHeight 53 the closed position is 427; dragging from Y 400 to 300 gives 327, a downward
    * drag stays at 427, and an upward drag of 500 clamps to 0.
    */
   private void onClosedMove(MotionEvent ev) {
      final int parentHeight = ((ViewGroup) getParent()).getMeasuredHeight();

      animatingHeight = Math.max(Math.min(parentHeight - previewHeight
            + ((int) ev.getRawY() - touchedY), parentHeight - previewHeight),
            0);

      detector.onTouchEvent(ev);
   }

   //* Opened *//

   private void onOpenedUp(MotionEvent ev) {
      detector.onTouchEvent(ev);
      upY = (int) ev.getRawY();
      logo = logoRest;
      invalidate();
      if (mOnZGalleryActionListener != null) {
         mOnZGalleryActionListener.onClose();
      }
   }

   /**
    * Same as the closed case but starting from the open offset 0.
    */
   private void onOpenedDown(MotionEvent ev) {
      if (currentState != animatingState) {
         logo = logoPress;

         touchedY = (int) ev.getRawY();

         detector.onTouchEvent(ev);
         animatingHeight = 0;

         toMove();
      }
   }

   /**
    * Offset is the downward drag distance clamped to 0..parentHeight - previewHeight, so dragging
    * down moves toward closed.
    */
   private void onOpenMove(MotionEvent ev) {
      final int parentHeight = ((ViewGroup) getParent()).getMeasuredHeight();

      animatingHeight = Math.max(Math.min((int) ev.getRawY() - touchedY,
            parentHeight - previewHeight), 0);
      detector.onTouchEvent(ev);
   }

   /**
    * Only redraws; the move handlers already set the offset.
    */
   private boolean onScrollGesture(MotionEvent e1, MotionEvent e2, float distX,
         float distY) {
      invalidate();
      return false;
   }

   /**
    * An upward fling (vY < 0) heads for the open offset 0, any other for the closed offset.
    * Duration is distance over speed, capped at half a second: at offset 327 with vY -1000, dist
    * is -327 and the animation runs 327 ms.
    */
   private boolean onFlingGesture(MotionEvent e1, MotionEvent e2, float vX,
         float vY) {
      final int parentHeight = ((ViewGroup) getParent()).getMeasuredHeight();
      int finalY = (vY < 0) ? 0
            : parentHeight - previewHeight;

      // pixels
      int dist = finalY - animatingHeight;
      // pixels / second
      float velocity = vY;

      // seconds
      float time = Math.min(Math.abs(dist) / Math.abs(velocity), 0.5f);
      anim = new MarginAnimation(this, dist, vY < 0 ? true : false);
      anim.setDuration((long) (time * 1000));
      anim.setInterpolator(new android.view.animation.DecelerateInterpolator());

      startAnimation(anim);
      return false;
   }

   /**
    * A release in the top half of the screen targets open, the lower half closed. When the offset
    * is already within 4 pixels of that target, as after a tap without a drag, the full travel in
    * the other direction is used, and the sign of dist picks the final state. With the bar closed
    * at 427 and screen height 800, a tap at Y 600 gives dist 0, replaced by -427, which opens.
    */
   private boolean onNotFlingGesture(MotionEvent ev) {
      final Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      final int parentHeight = ((ViewGroup) getParent()).getMeasuredHeight();
      final int screenHeight = display.getHeight();
      final int finalY = (ev.getRawY() < (screenHeight / 2)) ? 0
            : parentHeight - previewHeight;

      // pixels
      int dist = finalY - animatingHeight;
      Log.d(TAG, "dist:" + String.valueOf(dist));
      if(Math.abs(dist) <= 4){
         if(ev.getRawY() > screenHeight/2){
            dist = -(parentHeight - previewHeight);
         }
         else{
            dist = parentHeight - previewHeight;
         }
      }

      // seconds
      float time = 0.5f;
      anim = new MarginAnimation(this, dist, dist < 0? true : false);
      anim.setDuration((long) (time * 1000));
      anim.setInterpolator(new android.view.animation.DecelerateInterpolator());

      startAnimation(anim);
      return false;
   }

   /**
    * Acts only in the open or closed state, so clicks during a drag or animation are ignored. Each
    * branch reports to the listener, sets the start offset, switches to animatingState and runs a
    * fixed 500 ms animation across the full travel.
    */
   private void onGalleryClick() {
      final int parentHeight = ((ViewGroup) getParent()).getMeasuredHeight();

      if (currentState == openState) {
         Log.d(TAG, "to closed?");
         if (mOnZGalleryActionListener != null) {
            mOnZGalleryActionListener.onClose();
         }
         animatingHeight = 0;
         final int dist = parentHeight - previewHeight;
         currentState = animatingState;
         anim = new MarginAnimation(this, dist, false);
         anim.setDuration(500);
         anim.setInterpolator(new android.view.animation.DecelerateInterpolator());

         startAnimation(anim);
      } else if (currentState == closedState) {
         Log.d(TAG, "to open?");
         if (mOnZGalleryActionListener != null) {
            mOnZGalleryActionListener.onOpen();
         }
         animatingHeight = parentHeight - previewHeight;
         final int dist = -animatingHeight;

         // The WebView has to be a child before animating so the animating layout and draw can
         // place it under the logo.
         if (view.getParent() == null)
            addView(view);

         currentState = animatingState;
         anim = new MarginAnimation(this, dist, true);
         anim.setDuration(500);
         anim.setInterpolator(new android.view.animation.DecelerateInterpolator());
         startAnimation(anim);
      }
   }

   /**
    * Returns to bar size: the margin goes back to actualZMargin, the WebView is detached, and the
    * parent lays out again because the measured height shrinks to previewHeight.
    */
   private void toClosed() {

      currentState = closedState;
      setOnTouchListener(closedListener);

      MarginLayoutParams lParams = (MarginLayoutParams) getLayoutParams();
      lParams.topMargin = actualZMargin;
      animatingHeight = previewHeight;
      setLayoutParams(lParams);
      removeView(view);
      getParent().requestLayout();
   }

   /**
    * Sets the full-height margin: with parentHeight 480, previewHeight 53 and actualZMargin -10,
    * topMargin is -(480 - 53 + 10) = -437.
    */
   private void toOpen() {
      currentState = openState;
      final int parentHeight = ((ViewGroup) getParent()).getMeasuredHeight();
      setOnTouchListener(openListener);

      MarginLayoutParams lParams = (MarginLayoutParams) getLayoutParams();
      lParams.topMargin = -(parentHeight - previewHeight - actualZMargin);
      animatingHeight = parentHeight;
      setLayoutParams(lParams);

      getParent().requestLayout();
   }

   /**
    * Enters animatingState for a drag, attaches the WebView if needed and applies the same
    * negative margin that toOpen uses.
    */
   private void toMove() {
      currentState = animatingState;
      final int parentHeight = ((ViewGroup) getParent()).getMeasuredHeight();
      if (view.getParent() == null) {
         addView(view);
         // Lay out the webview below the parent's visible area
         view.layout(0, parentHeight, previewWidth, parentHeight * 2);
      }

      // Clearing the view's animation stops a running MarginAnimation so its frames no longer
      // overwrite the offset the drag sets.
      if (anim != null) {
         setAnimation(null);
      }

      MarginLayoutParams lParams = (MarginLayoutParams) getLayoutParams();
      lParams.topMargin = -(parentHeight - actualZMargin - previewHeight);
      Log.d(TAG, "To move! margin:" + String.valueOf(lParams.topMargin));
      setLayoutParams(lParams);
   }

   //* Preview *//

   private void onPreviewMeasure(int wSpec, int hSpec) {
      super.onNormalMeasure(wSpec, hSpec);

      previewWidth = MeasureSpec.getSize(wSpec);
      previewHeight = (int) (scaleFactor * chromeHeight);
      setPositions();

      final int parentHeight = ((ViewGroup) getParent()).getMeasuredHeight();

      actualZMargin = (int) (scaleFactor * zMargin);

      MarginLayoutParams lParams = (MarginLayoutParams) getLayoutParams();
      lParams.topMargin = actualZMargin;
      setLayoutParams(lParams);

      if (view != null) {
         HashMap<String, Object> config = ConfigManager.getInstance().hashmapForKey("AndroidZGallery");
         if (config == null) {
           config = ConfigManager.getInstance().hashmapForKey("ZGallery");
         }

         String url = config.get("GalleryURL").toString() + "?from_app=" + ((RenravelApplicationBase)((RenravelActivityBase)getContext()).getApplication()).getConversionPackageName() + "&deviceid=" + AdManager.getInstance().getUdid() + "&from_campaign=" + "zgallery";
         view.loadUrl(url);
      }

      // Leaving measureState here means the sizing and page load happen once.
      if (isInEditMode()) {
         currentState = unInitState;
      } else {
         toClosed();
      }

      setMeasuredDimension(previewWidth, previewHeight);
   }

   /**
    * Keeps the size from the first measure and ignores the specs.
    */
   private void onUnInitMeasure(int wSpec, int hSpec) {
      setMeasuredDimension(previewWidth, previewHeight);
   }

   /**
    * Logo spans the bar height at the top of the view, left edge at logoLeft.
    */
   protected void onNormalLayout(boolean changed, int l, int t, int r, int b) {
      logo.setBounds(logoLeft, 0, logoLeft + logo.getIntrinsicWidth(),
            previewHeight);
   }

   protected void onNormalDraw(Canvas canvas) {
      drawLogo(canvas);
   }

   //* Open *//

   private void onOpenMeasure(int wSpec, int hSpec) {
      final int parentHeight = ((ViewGroup) getParent()).getMeasuredHeight();
      setMeasuredDimension(previewWidth, parentHeight);
   }

   /**
    * Opaque background covers the bar area and the WebView fills the rest down to the parent's
    * height.
    */
   private void onOpenLayout(boolean changed, int l, int t, int r, int b) {
      final int parentHeight = ((ViewGroup) getParent()).getMeasuredHeight();
      opaqueBG.setBounds(0, 0, previewWidth, previewHeight);
      logo.setBounds(logoLeft, 0, logoLeft
            + logo.getIntrinsicWidth(), previewHeight);
      view.layout(0, previewHeight, previewWidth, parentHeight);
   }

   private void onOpenDraw(Canvas canvas) {
      opaqueBG.draw(canvas);
      drawLogo(canvas);
   }

   //* Closed *//

   private void onClosedMeasure(int wSpec, int hSpec) {
      setMeasuredDimension(previewWidth, previewHeight);
   }

   private void onClosedLayout(boolean changed, int l, int t, int r, int b) {
      logo.setBounds(logoLeft, 0, logoLeft
            + logo.getIntrinsicWidth(), previewHeight);
   }

   private void onClosedDraw(Canvas canvas) {
      drawLogo(canvas);
   }

   //* Animating *//

   private void onAnimatingMeasure(int wSpec, int hSpec) {
      // Full parent height, like the open state, so the logo can travel the whole range.
      final int parentHeight = ((ViewGroup) getParent()).getMeasuredHeight();
      setMeasuredDimension(previewWidth, parentHeight);
   }

   /**
    * The WebView is laid out just under the bar; onAnimatingDraw then shifts it to follow the
    * logo.
    */
   private void onAnimatingLayout(boolean changed, int l, int t, int r, int b) {
      final int parentHeight = ((ViewGroup) getParent()).getMeasuredHeight();
      logo.setBounds(logoLeft, animatingHeight, logoLeft
            + logo.getIntrinsicWidth(), animatingHeight + previewHeight);
      view.layout(0, previewHeight, previewWidth, parentHeight);
   }

   /**
    * Moves the WebView so its top meets the logo's bottom: with the WebView top at 53 and the logo
    * bottom at 380, move is -327 and the offset of 327 brings its top to 380.
    */
   private void onAnimatingDraw(Canvas canvas) {
      logo.setBounds(logoLeft, animatingHeight, logoLeft
            + logo.getIntrinsicWidth(), animatingHeight + previewHeight);

      drawLogo(canvas);

      final int move = view.getTop() - logo.getBounds().bottom;
      view.offsetTopAndBottom(-move);
   }

   /**
    * Draw the logo.
    *
    * Use the current offset for the top to draw the logo in the proper place.
    *
    * Draw the spacers beside the logo as well if necessary.
    */
   private void drawLogo(Canvas canvas) {

      final int top = logo.getBounds().top;

      // Strips are drawn only where they have width: left of logoLeft, and from the logo's right
      // edge to previewWidth, so a left-aligned logo gets no left strip and a right-aligned one no
      // right strip.
      if (logoLeft > 0) {
         logoSpacer.setBounds(0, top, logoLeft, previewHeight + top);
         logoSpacer.draw(canvas);
      }

      logo.draw(canvas);

      if (rightSpacerWidth > 0) {
         logoSpacer.setBounds(logo.getBounds().right, top, previewWidth,
                              previewHeight + top);
         logoSpacer.draw(canvas);
      }
   }

   /**
    * True only when an active network exists and reports itself available.
    */
   private boolean isNetworkActive() {
      ConnectivityManager conMgr = (ConnectivityManager) getContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
      return (activeNetwork != null && activeNetwork.isAvailable());
   }

   /**
    * Matches density 1.0 at medium dpi with at least 480 by 640 pixels; setAssets then uses the
    * taller bar and larger centre offset.
    */
   private boolean isLargeMdpiDevice() {
      DisplayMetrics metrics = getResources().getDisplayMetrics();

      if (metrics.density == 1.0 &&
          metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM &&
          metrics.widthPixels >= 480 &&
          metrics.heightPixels >= 640) {
        return true;
      }

      return false;
   }
}
