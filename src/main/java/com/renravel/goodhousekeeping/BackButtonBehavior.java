/*
 * Wires a view of an activity, such as its own back button, to finish that activity.
 */
package com.renravel.goodhousekeeping;

import android.app.Activity;
import android.view.View;

/**
 * Makes a screen's own back button leave the screen.
 */
public class BackButtonBehavior {

    /**
     * A click on the activity's view with viewId finishes the activity.
     */
    public static void setup(final Activity activity, int viewId) {
        // findViewById gives null when the current layout has no such id, and this line then
        // throws, so call it after setContentView.
        activity.findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.finish();
            }
        });
    }
}
