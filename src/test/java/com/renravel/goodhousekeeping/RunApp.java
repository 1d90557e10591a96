/*
 * Runs the launcher with the launch ad left in place and builds whichever screen it opened,
 * loading the class named in the intent. It then prints the visible view tree of that screen. It
 * asserts nothing, so its output is meant for reading.
 */
package com.renravel.goodhousekeeping;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric with the stand-in content server, as `mvn test -Dtest=RunApp`
 * (the default test run leaves it out), and prints the screen it reached and the views it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        Intent next = TestHost.start(true);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, next).setup().get();
        Thread.sleep(500); // the screen's ads arrive
        // After the sleep, idling runs whatever the background work has posted.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Reached " + screen.getSimpleName() + ", which shows:");
        print(activity.findViewById(android.R.id.content), "  ");
    }

    /**
     * Walks the tree depth first. A view that isn't VISIBLE is skipped together with its whole
     * subtree. A positive id prints as its resource entry name, and text views add their text in
     * quotes. Each level indents two more spaces.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() > 0 ? " " + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
