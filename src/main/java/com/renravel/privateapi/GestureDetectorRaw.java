/*
 * Turns raw touch events into tap, press, scroll and fling callbacks, measured in screen
 * coordinates. A down records a copy of the event and schedules the show-press and long-press
 * runnables. A move past the touch slop cancels them and starts scrolling. An up then picks
 * exactly one outcome: a tap, a fling or a non-fling. Cancel or up releases the velocity tracker
 * and the copied down event, and the next down rebuilds both.
 */
package com.renravel.privateapi;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * A gesture detector that works on raw screen coordinates, for a view that moves under the finger
 * (where the view's own coordinates would give wrong distances and speeds). Each up reports one
 * of: onSingleTapUp for a tap, else onFling when fast enough, else onNotFling.
 */
public class GestureDetectorRaw {

    /**
     * GestureDetector's listener, plus onNotFling for a drag that ends without a fling.
     */
    public interface OnGestureListener extends GestureDetector.OnGestureListener {
        public boolean onNotFling(MotionEvent e);
    }

    private final OnGestureListener listener;
    private final Handler handler = new Handler();
    /**
     * Stored squared so the distance test needs no square root.
     */
    private final int touchSlopSquare;
    private final int minimumFlingVelocity;
    private final int maximumFlingVelocity;

    /**
     * A copy owned by this detector; it is recycled on the next down or when the gesture ends, and
     * null outside a gesture.
     */
    private MotionEvent downEvent;
    /**
     * lastX and lastY hold the previous scroll position, so each onScroll gets only the distance
     * since the last move.
     */
    private float downX, downY, lastX, lastY;
    /**
     * True from the down until the finger leaves the slop circle; it decides between a tap and a
     * drag at the up.
     */
    private boolean inTapRegion;
    private VelocityTracker velocityTracker;

    /**
     * Both runnables read downEvent when they fire, so they must be removed before that copy is
     * recycled; cancelPresses does this.
     */
    private final Runnable showPress = new Runnable() {
        public void run() {
            listener.onShowPress(downEvent);
        }
    };

    private final Runnable longPress = new Runnable() {
        public void run() {
            listener.onLongPress(downEvent);
        }
    };

    public GestureDetectorRaw(Context context, OnGestureListener listener) {
        this.listener = listener;
        ViewConfiguration config = ViewConfiguration.get(context);
        int touchSlop = config.getScaledTouchSlop();
        touchSlopSquare = touchSlop * touchSlop;
        minimumFlingVelocity = config.getScaledMinimumFlingVelocity();
        maximumFlingVelocity = config.getScaledMaximumFlingVelocity();
    }

    /**
     * @return what the listener method called for the event returned, or false if none was
     */
    public boolean onTouchEvent(MotionEvent ev) {
        float x = ev.getRawX();
        float y = ev.getRawY();
        // The tracker is created lazily, so endGesture can null it and the next event starts a
        // fresh one.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        // the tracker gets the event moved to screen coordinates
        MotionEvent raw = MotionEvent.obtain(ev);
        raw.setLocation(x, y);
        velocityTracker.addMovement(raw);
        // The copy can be recycled at once, because the tracker has already read its position and
        // time.
        raw.recycle();

        boolean handled = false;
        // Actions that match no case here, such as secondary-pointer events, only feed the
        // velocity tracker.
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // A down arriving without an up or cancel before it would otherwise leak the earlier
            // copy.
            if (downEvent != null) {
                downEvent.recycle();
            }
            downEvent = MotionEvent.obtain(ev);
            downX = lastX = x;
            downY = lastY = y;
            inTapRegion = true;
            cancelPresses();
            handler.postDelayed(showPress, ViewConfiguration.getTapTimeout());
            // The long press is timed from the down, after the tap timeout plus the long-press
            // timeout. It does not clear inTapRegion, so the following up still reports
            // onSingleTapUp.
            handler.postDelayed(longPress, ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout());
            handled = listener.onDown(ev);
            break;

        case MotionEvent.ACTION_MOVE:
            // A move with no recorded down, for example after a cancel, reports nothing.
            if (downEvent == null) {
                break;
            }
            if (inTapRegion) {
                float dx = x - downX;
                float dy = y - downY;
                // Example: with a touch slop of 8 the square is 64, and a move of dx 6, dy 6 gives
                // 72, so the finger has left the tap region.
                if (dx * dx + dy * dy > touchSlopSquare) {
                    inTapRegion = false;
                    cancelPresses();
                }
            }
            if (!inTapRegion) {
                // The distance is previous minus current, so a finger moving left by 10 px gives a
                // distanceX of 10.
                handled = listener.onScroll(downEvent, ev, lastX - x, lastY - y);
                lastX = x;
                lastY = y;
            }
            break;

        case MotionEvent.ACTION_UP:
            cancelPresses();
            // an up without a down before it reports nothing
            if (downEvent != null && inTapRegion) {
                handled = listener.onSingleTapUp(ev);
            } else if (downEvent != null) {
                // 1000 yields pixels per second, and each axis is clamped to the platform maximum.
                velocityTracker.computeCurrentVelocity(1000, maximumFlingVelocity);
                float vX = velocityTracker.getXVelocity();
                float vY = velocityTracker.getYVelocity();
                // Either axis above the minimum is enough to count as a fling.
                if (Math.abs(vX) > minimumFlingVelocity || Math.abs(vY) > minimumFlingVelocity) {
                    handled = listener.onFling(downEvent, ev, vX, vY);
                } else {
                    handled = listener.onNotFling(ev);
                }
            }
            endGesture();
            break;

        case MotionEvent.ACTION_CANCEL:
            cancelPresses();
            endGesture();
            break;
        }
        return handled;
    }

    private void cancelPresses() {
        handler.removeCallbacks(showPress);
        handler.removeCallbacks(longPress);
    }

    private void endGesture() {
        // velocityTracker is never null here, because onTouchEvent obtains it before the switch.
        velocityTracker.recycle();
        velocityTracker = null;
        if (downEvent != null) {
            downEvent.recycle();
            downEvent = null;
        }
    }
}
