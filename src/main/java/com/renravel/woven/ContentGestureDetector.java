/*
 * Turns raw touch events into swipe, scroll and tap callbacks for a content view. The owner must
 * pass every event to onTouch. onTouch records where the gesture began and its first noticeable
 * movement, then forwards the event to a GestureDetector, which calls back into this class. A
 * fling counts as a left or right swipe only when both that first movement and the fling velocity
 * lie close to horizontal.
 */
package com.renravel.woven;

import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class ContentGestureDetector implements GestureDetector.OnGestureListener,
		GestureDetector.OnDoubleTapListener {

	private static final float SWIPE_FIRST_MOVE_MIN_LENGTH = 9;
	/**
	 * Largest angle from the horizontal axis that still counts as a sideways motion.
	 */
	private static final double MAX_SWIPE_ANGLE = 0.408407029986392; // radians

	private GestureDetector gestureDetector = new GestureDetector(this);
	private ContentGestureListener listener;

	private PointF firstDown;
	private PointF firstMove;

	public ContentGestureDetector(ContentGestureListener listener) {
		this.gestureDetector.setOnDoubleTapListener(this);
		this.listener = listener;
	}

	public void onTouch(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			this.firstDown = new PointF(event.getX(), event.getY());
			this.firstMove = null;
			break;
		case MotionEvent.ACTION_MOVE:
			if (this.firstMove == null) {
				this.firstMove = new PointF(event.getX() - this.firstDown.x,
						event.getY() - this.firstDown.y);
				// Samples closer than 9 pixels to the down point are discarded, so the first move
				// is the first sample at least that far away.
				if (this.firstMove.length() < SWIPE_FIRST_MOVE_MIN_LENGTH) {
					// distance is too short to be proper swipe
					this.firstMove = null;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// do nothing
		}
		this.gestureDetector.onTouchEvent(event);

	}

	private boolean wasFirstMoveHorizontal() {
		float length = this.firstMove.length();
		// acos of |x| over the length gives the angle from horizontal. For example, a first move
		// of (10, 3) gives about 0.29 radians, within the limit.
		double angle = Math.acos(Math.abs(this.firstMove.x) / length);
		if (angle <= MAX_SWIPE_ANGLE) {
			return true;
		}

		return false;
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		this.listener.onContentViewScroll(e1, e2, distanceX, distanceY);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (Math.abs(velocityX) > Math.abs(velocityY)) {
			if (Math.abs(velocityX) > Math.abs(velocityY)
					&& wasFirstMoveHorizontal()) {
				PointF scrollLine = new PointF(velocityX, velocityY);
				float length = scrollLine.length();
				double angle = Math.acos(Math.abs(scrollLine.x) / length);
				if (angle <= MAX_SWIPE_ANGLE) {
					// A positive horizontal velocity means the finger travelled to the right.
					if (velocityX > 0) {
						this.listener.onSwipeRight();
					} else {
						this.listener.onSwipeLeft();
					}
				}
			}
		}
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		this.listener.onSingleTapConfirmed(e);
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		this.listener.onDoubleTap(e);
		return true;
	}

	public boolean onDoubleTapEvent(MotionEvent e) {
		return true;
	}

	public static interface ContentGestureListener {
		public void onSwipeLeft();

		public void onSwipeRight();

		public void onContentViewScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY);

		public void onSingleTapConfirmed(MotionEvent e);

		public void onDoubleTap(MotionEvent e);
	}
}
