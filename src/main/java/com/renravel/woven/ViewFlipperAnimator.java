/*
 * Runs two 300 ms slides in opposite directions inside a ViewFlipper. Only the incoming view's
 * animation ends the flip, and it posts the cleanup to the main thread: the old view is removed
 * and the listener hears of the new one. The listener is the context given to the constructor.
 */
package com.renravel.woven;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

/**
 * Slides a new view into a ViewFlipper in place of the one shown, then removes the old view and
 * tells the listener.
 */
public class ViewFlipperAnimator {

    private static final long FLIP_DURATION = 300; // ms

    public interface OnFlipDoneListener {
        public void onFlipDone(View newView);
    }

    private OnFlipDoneListener listener;
    private Handler handler = new Handler();

    /**
     * @param ctx the context, which must also be the OnFlipDoneListener
     */
    public ViewFlipperAnimator(Context ctx) {
        // Throws ClassCastException if the context does not implement OnFlipDoneListener.
        listener = (OnFlipDoneListener) ctx;
    }

    /**
     * Adds newView to the flipper and shows it, sliding it in and oldView out: from the left when
     * toPrevious, else from the right. When the slide ends, oldView is removed and onFlipDone gets
     * newView.
     */
    public void flipView(final ViewFlipper flipper, final View newView, final View oldView, boolean toPrevious) {
        // Example: when toPrevious is set, from is -1, so the new view enters from one parent
        // width to the left while the old one leaves to the right.
        int from = toPrevious ? -1 : 1;
        Animation in = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, from, Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
        // The old view moves toward -from, the side opposite to where the new one came from.
        Animation out = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, -from,
                Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
        in.setDuration(FLIP_DURATION);
        out.setDuration(FLIP_DURATION);
        // Both animations last equally long, so the end of the incoming one also marks the end of
        // the flip.
        in.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                // Posted, because a view can't be removed while its parent draws it.
                handler.post(new Runnable() {
                    public void run() {
                        flipper.removeView(oldView);
                        listener.onFlipDone(newView);
                    }
                });
            }
        });

        // Adding before showing is required, since setDisplayedChild needs the child's index.
        flipper.addView(newView);
        flipper.setDisplayedChild(flipper.indexOfChild(newView));
        newView.startAnimation(in);
        oldView.startAnimation(out);
    }
}
