/*
 * Drives the home screen under Robolectric. Each test first runs the launcher through
 * TestHost.start, builds MainActivity from the intent it returns, and then acts on the views.
 * Touches go through the window's decor view, so the gallery bar gets them by the same path a
 * finger's events take, and the bar's position is read from the screen. Work started by a touch
 * finishes on the main looper. Each check after an action therefore either idles that looper or
 * polls with TestHost.waitFor.
 */
package com.renravel.goodhousekeeping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.zgallery.ZGallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Builds home from the intent the loading screen started, so it sees the same extras as after
     * a launch. setup takes it through create, start and resume and makes it visible, so its views
     * have sizes before the tests read them.
     */
    private MainActivity start() throws Exception {
        return Robolectric.buildActivity(MainActivity.class, TestHost.start()).setup().get();
    }

    /** Sends a touch at screen height y through the window, as the finger would. */
    private static void touch(MainActivity home, long downTime, long time, int action, float y) {
        // Uses x 100 and meta state 0. Every event of one gesture must share the DOWN's downTime,
        // which is why callers pass it along. The event comes from a pool, so it is recycled once
        // it has been dispatched.
        MotionEvent e = MotionEvent.obtain(downTime, time, action, 100, y, 0);
        home.getWindow().getDecorView().dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Returns the screen y of the gallery's top edge. Callers add half the bar's height to aim at
     * its middle.
     */
    private static int barTop(View gallery) {
        int[] at = new int[2];
        gallery.getLocationOnScreen(at);
        return at[1];
    }

    @Test
    public void tilesOpenTheirScreens() throws Exception {
        MainActivity home = start();
        // The tiles and the expected screens are parallel arrays. The first three tiles all open
        // AlphaListActivity and differ only by extraParentKey 0, 1 and 2. The rest carry no such
        // extra, so getIntExtra falls back to -1: i = 1 (doitallCleaning) expects 1, and i = 4
        // (newsTips) expects -1.
        int[] tiles = { R.id.stainBuster, R.id.doitallCleaning, R.id.mainSeal, R.id.homeDecorGallery,
                R.id.newsTips, R.id.twitterMain, R.id.infoMain };
        Class<?>[] screens = { AlphaListActivity.class, AlphaListActivity.class, AlphaListActivity.class,
                HomeDecorActivity.class, NewsActivity.class, TwitterActivity.class, SettingsActivity.class };
        for (int i = 0; i < tiles.length; i++) {
            assertTrue(home.findViewById(tiles[i]).performClick());
            // getNextStartedActivity pops the intent, so each turn of the loop sees only its own
            // tile's intent.
            Intent opened = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            assertEquals(i < 3 ? i : -1, opened.getIntExtra("extraParentKey", -1));
        }
    }

    @Test
    public void galleryOpensByFlingAndClosesByTapRecordingItsViews() throws Exception {
        MainActivity home = start();
        ZGallery gallery = (ZGallery) home.findViewById(R.id.zgallery);
        View parent = (View) gallery.getParent();
        // The closed height is kept so that the close can be detected by the bar returning to it.
        int barHeight = gallery.getHeight();
        int y = barTop(gallery) + barHeight / 2;

        // drag the bar up fast: an upward fling opens it over the screen
        long t = SystemClock.uptimeMillis();
        // The gesture is a DOWN, then five MOVEs 40 px higher every 10 ms, then an UP 200 px above
        // the start at 60 ms, which is about 3.3 px per ms upward.
        touch(home, t, t, MotionEvent.ACTION_DOWN, y);
        for (int i = 1; i <= 5; i++) {
            touch(home, t, t + 10 * i, MotionEvent.ACTION_MOVE, y - 40 * i);
        }
        touch(home, t, t + 60, MotionEvent.ACTION_UP, y - 200);
        // Opening is animated. It is complete once the gallery fills its parent, and then its top
        // must be 0.
        TestHost.waitFor("the gallery to open", () -> gallery.getHeight() == parent.getHeight());
        assertEquals(0, gallery.getTop());
        // The open gallery's first child is a WebView. Its last URL must carry the app's
        // conversion package name, a non-empty deviceid and the zgallery campaign.
        WebView page = (WebView) gallery.getChildAt(0);
        String url = shadowOf(page).getLastLoadedUrl();
        String app = ((RenravelApplicationBase) home.getApplication()).getConversionPackageName();
        assertTrue(url, url.matches("http://localhost:18765/zgallery\\.html\\?from_app=" + app
                + "&deviceid=[^&]+&from_campaign=zgallery"));

        // a tap on the bar, now at the top, closes it
        t = SystemClock.uptimeMillis();
        // The bar moved to the top when the gallery opened, so the tap point is read again.
        y = barTop(gallery) + barHeight / 2;
        touch(home, t, t, MotionEvent.ACTION_DOWN, y);
        touch(home, t, t + 50, MotionEvent.ACTION_UP, y);
        TestHost.waitFor("the gallery to close", () -> gallery.getHeight() == barHeight);
        // Closing removes the web page, so no children remain.
        assertEquals(0, gallery.getChildCount());

        // An open followed by a close records two page views in that order. Earlier views may
        // precede them in the list, so only the last two are compared. They reach the tracker
        // after a delay, so the check polls.
        List<String> openedThenClosed = Arrays.asList("/ContentView/ZGallery", "/ContentView/Home");
        TestHost.waitFor("the views to be tracked", () -> {
            List<String> views = GoogleAnalyticsTracker.getInstance().getDispatchedPageViews();
            return views.size() >= 2 && views.subList(views.size() - 2, views.size()).equals(openedThenClosed);
        });
    }

    @Test
    public void galleryMadeInCodeShowsItsBar() throws Exception {
        MainActivity home = start();
        final View gallery = home.findViewById(R.id.zgallery);
        // Galleries built in code, one with the context-only constructor and one with null
        // attributes, are added to the XML gallery's parent. Each must lay out to the same bar
        // height as the XML gallery.
        final ZGallery coded = new ZGallery(home);
        final ZGallery noAttributes = new ZGallery(home, null);
        for (ZGallery added : new ZGallery[] { coded, noAttributes }) {
            ((ViewGroup) gallery.getParent()).addView(added, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        TestHost.waitFor("their bars", () -> coded.getHeight() == gallery.getHeight()
                && noAttributes.getHeight() == gallery.getHeight());
    }

    @Test
    public void offlineTouchShowsNetworkUnavailable() throws Exception {
        MainActivity home = start();
        // The active network becomes a disconnected Wi-Fi info, so connectivity checks see no
        // connection.
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        ZGallery gallery = (ZGallery) home.findViewById(R.id.zgallery);
        int barHeight = gallery.getHeight();
        int y = barTop(gallery) + barHeight / 2;

        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point 50 ms apart form a tap on the closed bar.
        touch(home, t, t, MotionEvent.ACTION_DOWN, y);
        touch(home, t, t + 50, MotionEvent.ACTION_UP, y);
        // The alert is shown through the looper, so the looper is idled before the latest alert is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Network Unavailable", shadowOf(alert).getTitle());
        // An unchanged bar height together with no child shows that the gallery never began to
        // open while offline.
        assertEquals(barHeight, gallery.getHeight());
        assertEquals("still closed", 0, gallery.getChildCount());
    }
}
