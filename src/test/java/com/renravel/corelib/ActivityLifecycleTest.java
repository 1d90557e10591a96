/*
 * Runs the app's screens through their lifecycle under Robolectric with the local content server,
 * checking behaviour that depends on app-wide state. The tests cover the review prompt once the
 * configured timespan has passed, a database refresh when the downloaded copy is older than the
 * sync period, and page views reaching GoogleAnalyticsTracker, including when the metrics account
 * is missing at first. Tests reach the config through ConfigManager and edit the maps it returns
 * in place. runLoadingScreen stands in for a launch by driving LoadingScreenActivity until it
 * starts MainActivity.
 */
package com.renravel.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.renravel.caching.MediaCache;
import com.renravel.database.ContentDatabaseManager;
import com.renravel.goodhousekeeping.LoadingScreenActivity;
import com.renravel.goodhousekeeping.MainActivity;
import com.renravel.goodhousekeeping.SettingsActivity;
import com.renravel.goodhousekeeping.TestHost;

import contentserver.ContentServer;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ActivityLifecycleTest {

    private static HashMap<?, ?> config(String key) {
        // Tests below edit these maps in place, and restore them where needed, to change what the
        // app reads.
        return ConfigManager.getInstance().hashmapForKey(key);
    }

    /** Runs a loading screen, as the next launch or a refresh does, until it opens the home screen. */
    private static void runLoadingScreen(Intent intent) throws Exception {
        final RenravelApplicationBase app = (RenravelApplicationBase) RuntimeEnvironment.getApplication();
        // The loading screen is given window focus after setup, as on a real launch, before the
        // test waits for it to move on.
        Robolectric.buildActivity(LoadingScreenActivity.class, intent).setup().windowFocusChanged(true);
        // The home screen is started through the application, so the application's shadow is the
        // one that records it.
        TestHost.waitFor("the home screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reviewPromptShowsOnceTimespanHasPassedAndOkOpensTheMarket() throws Exception {
        TestHost.start();
        RenravelApplicationBase app = (RenravelApplicationBase) RuntimeEnvironment.getApplication();
        // Timespan is read as seconds, hence the factor of 1000.
        long timespan = Long.parseLong(config("Review").get("Timespan").toString()) * 1000L;
        // Backdating firstRunDate a minute past the timespan makes the prompt due.
        app.getSharedPreferences("RenravelApplicationBase", Context.MODE_PRIVATE).edit()
                .putLong("firstRunDate", System.currentTimeMillis() - timespan - 60000).commit();
        @SuppressWarnings("unchecked")
        HashMap<String, Object> review = (HashMap<String, Object>) config("Review");
        review.put("Delay", 0); // not the launch ad's and the download's time

        // A null intent runs the loading screen as a plain launch.
        runLoadingScreen(null);
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The prompt appears on the next screen shown, after a delay, so the test polls for it.
        TestHost.waitFor("the review prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enjoying the app?", shadowOf(dialog).getTitle());
        assertEquals("Would you like to review it in the marketplace?", shadowOf(dialog).getMessage());
        assertTrue(app.getReviewPromptShown());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click, including the dismiss and the
        // market start.
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The market URL carries the app's package name.
        assertEquals("market://details?id=com.renravel.goodhousekeeping", market.getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void staleDatabaseOnReturnFromBackgroundRefreshesThroughTheLoadingScreen() throws Exception {
        TestHost.start();
        RenravelApplicationBase app = (RenravelApplicationBase) RuntimeEnvironment.getApplication();
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();

        URL url = new URL(config("ConfigDatabase").get("DatabaseURL").toString());
        // The cached download is named by MediaCache.getSafeFilename of its URL, so this is the
        // file whose age the app checks.
        File download = new File(app.getCacheDir(), MediaCache.getSafeFilename(url));
        long syncPeriod = ((Integer) config("ConfigDatabase").get("SyncPeriod")) * 1000L;
        // Backdating the file a minute past SyncPeriod, read in seconds, makes the database stale.
        assertTrue(download.setLastModified(System.currentTimeMillis() - syncPeriod - 60000));
        // Counting the downloads so far lets the check below expect exactly one more.
        int downloads = Collections.frequency(ContentServer.getRequests(), "GET /content.db.gz");

        // pause, stop and restart play a return from the background, which is when staleness is
        // checked.
        screen.pause().stop().restart();
        Intent loading = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(LoadingScreenActivity.class.getName(), loading.getComponent().getClassName());
        // The stale screen finishes itself and hands over to the loading screen.
        assertTrue(screen.get().isFinishing());

        runLoadingScreen(loading);
        assertEquals(downloads + 1, Collections.frequency(ContentServer.getRequests(), "GET /content.db.gz"));
        assertFalse(((ContentDatabaseManager) app.getDatabaseManager()).isOutOfDate());
    }

    @Test
    public void screenViewsReachTheTrackerAndAReturnFromBackgroundStartsANewSession() throws Exception {
        TestHost.start();
        final GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Page views are dispatched asynchronously, so the test waits for the settings view.
        TestHost.waitFor("the settings view", () -> tracker.getDispatchedPageViews().contains("/ContentView/Settings"));
        String account = config("AndroidMetrics").get("MetricsHTML").toString();
        // The log line shows that the view was sent under the configured account.
        assertTrue(ShadowLog.getLogsForTag("GoogleAnalyticsTracker").stream()
                .anyMatch(l -> l.msg.equals("Page view for " + account + ": /ContentView/Settings")));

        // After the round trip through the background the tracker holds only the new session's
        // view, so the earlier one went with the old session.
        screen.pause().stop().restart().resume();
        TestHost.waitFor("the view of the new session", () -> !tracker.getDispatchedPageViews().isEmpty());
        assertEquals(Arrays.asList("/ContentView/Settings"), tracker.getDispatchedPageViews());
    }

    @Test
    public void aScreenOpensWithoutTheMetricsAccountAndTracksOnceItIsThere() throws Exception {
        TestHost.start();
        // Metrics.destroy drops tracker state from earlier tests, so the screen starts with no
        // account to use.
        Metrics.destroy();
        @SuppressWarnings("unchecked")
        HashMap<String, Object> metrics = (HashMap<String, Object>) config("AndroidMetrics");
        // The account is removed only for setup and put back in finally, so the config is whole
        // again even if setup throws.
        Object account = metrics.remove("MetricsHTML");
        ActivityController<SettingsActivity> screen;
        try {
            screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        } finally {
            metrics.put("MetricsHTML", account);
        }

        // The return from the background lets the screen start tracking with the restored account.
        screen.pause().stop().restart().resume();
        final GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
        TestHost.waitFor("the settings view", () -> tracker.getDispatchedPageViews().contains("/ContentView/Settings"));
    }
}
