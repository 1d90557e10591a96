/*
 * Hands measuring, layout and drawing to whichever DrawingState is current, with no checks of its
 * own. init stores the density and turns on drawing, then calls the subclass's setup, which must
 * leave currentState non-null. The onNormal methods give states a default way to measure, lay out
 * and draw that they can call.
 */
package com.renravel.utilityviews;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A ViewGroup whose measuring, layout and drawing are done by its current state, so a subclass
 * switches behaviour by switching currentState. The constructors call setup(), where the
 * subclass makes its states and picks the first one. Subclass fields that setup() sets must have
 * no initializer, because initializers run after this constructor.
 */
public abstract class StateViewGroup extends ViewGroup {

    /**
     * Does the measuring, layout and drawing of a StateViewGroup while it is current.
     */
    public interface DrawingState {
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec);

        public void onLayout(boolean changed, int l, int t, int r, int b);

        public void onDraw(Canvas canvas);
    }

    /**
     * Read on every measure, layout and draw pass, so it must never be null after setup.
     */
    protected DrawingState currentState;

    // display density: 1 at 160 dpi, 1.5 at 240 dpi
    protected float scaleFactor;

    public StateViewGroup(Context context) {
        super(context);
        init();
    }

    public StateViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Density is read before setup, so states made there can use it to scale pixel sizes.
        scaleFactor = getResources().getDisplayMetrics().density;
        // the states draw, so the group must not skip its own drawing
        setWillNotDraw(false);
        // Called last in init, so the subclass sees a ready scaleFactor and drawing enabled.
        setup();
    }

    /**
     * Makes the states and sets currentState.
     */
    protected abstract void setup();

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        currentState.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        currentState.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        currentState.onDraw(canvas);
    }

    /**
     * Measures the children and takes the size the specs give.
     */
    protected void onNormalMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        // The children are measured first, then the group's own size comes from the specs, not
        // from its children.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Lays each child out at the top left, at its measured size.
     */
    protected void onNormalLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Positions are relative to the group, so l and t are not used. Example: a child
            // measured at 100 by 50 is placed at (0, 0, 100, 50).
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }

    /**
     * Draws nothing of its own; the children are drawn as in any ViewGroup.
     */
    protected void onNormalDraw(Canvas canvas) {
    }
}
