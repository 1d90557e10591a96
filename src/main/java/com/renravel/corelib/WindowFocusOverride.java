/*
 * A Window.Callback whose methods all have empty bodies, so a subclass can override
 * onWindowFocusChanged and be set as a window's callback. Nothing is forwarded to any other
 * callback. The false returns report key, touch, trackball, generic motion and accessibility
 * events as not consumed. The null returns leave panel views and action modes to the system.
 */
package com.renravel.corelib;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

/**
 * A window callback that only waits for the window's focus: subclasses override
 * onWindowFocusChanged. Every other call is let pass: events are not handled, no panels or
 * action modes are made.
 */
public class WindowFocusOverride implements Window.Callback {

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    /**
     * Events are not passed on from here to the activity or its views.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return false;
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        return false;
    }

    public boolean dispatchTrackballEvent(MotionEvent event) {
        return false;
    }

    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return false;
    }

    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return false;
    }

    /**
     * null asks for the default panel view instead of a custom one.
     */
    public View onCreatePanelView(int featureId) {
        return null;
    }

    /**
     * false keeps the panel from being shown.
     */
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return false;
    }

    /**
     * false here also keeps the panel from being shown.
     */
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return false;
    }

    /**
     * false stops the menu from opening.
     */
    public boolean onMenuOpened(int featureId, Menu menu) {
        return false;
    }

    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return false;
    }

    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
    }

    public void onContentChanged() {
    }

    public void onAttachedToWindow() {
    }

    public void onDetachedFromWindow() {
    }

    public void onPanelClosed(int featureId, Menu menu) {
    }

    /**
     * false reports that no search was started.
     */
    public boolean onSearchRequested() {
        return false;
    }

    public boolean onSearchRequested(SearchEvent searchEvent) {
        return false;
    }

    /**
     * null lets the system present the action mode itself.
     */
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return null;
    }

    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return null;
    }

    public void onActionModeStarted(ActionMode mode) {
    }

    public void onActionModeFinished(ActionMode mode) {
    }
}
