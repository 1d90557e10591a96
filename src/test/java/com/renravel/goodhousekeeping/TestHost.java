/*
 * Shared start-up for the tests. prepare starts ContentServer, ends the previous test's Metrics
 * and grants the manifest's permissions. start adds the launch-ad override and runs
 * LoadingScreenActivity until it starts the next screen. waitFor is the polling loop the tests use
 * for work that finishes on another thread and posts to the main looper.
 */
package com.renravel.goodhousekeeping;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.renravel.adslib.AdManager;
import com.renravel.corelib.Metrics;

import contentserver.ContentServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Timer;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as its host does: the stand-in content server up, the manifest's permissions
 * granted as an install grants them at this target SDK, and the launcher run to the home screen.
 */
public final class TestHost {

    public static Application prepare() throws Exception {
        ContentServer.start();
        endLastMetricsSession();
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the package info lists as requested, all at once, so checks for
        // any of them pass.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        return app;
    }

    /**
     * Metrics outlives a test in this JVM, as it would not outlive the app's process: the last
     * test's queued page views are cancelled and the next use starts a new instance.
     */
    private static void endLastMetricsSession() throws Exception {
        // Both fields are private, so they are reached by reflection. The live instance's timer is
        // cancelled before Metrics.destroy so that none of the last test's queued sends fire
        // during the next test.
        Field instance = Metrics.class.getDeclaredField("instance");
        Field sendTimer = Metrics.class.getDeclaredField("sendTimer");
        instance.setAccessible(true);
        sendTimer.setAccessible(true);
        if (instance.get(null) != null) {
            ((Timer) sendTimer.get(instance.get(null))).cancel();
        }
        Metrics.destroy();
    }

    /** Points the launch ad of the loaded config at a zone that has no ad. */
    @SuppressWarnings("unchecked")
    static void skipLaunchAd() {
        ((HashMap<String, Object>) ((HashMap<?, ?>) AdManager.getConfig().get("LoadingAdType")).get("Loading"))
                .put("ZoneId", "2001");
    }

    /** Runs the main looper, which background tasks post to, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls for at most 15 s. Each pass idles the looper to run what has been posted so far
        // and then checks the condition. The 20 ms sleep gives background threads time to post
        // more. Timing out fails the test with the awaited thing's name.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end;) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Runs the loading screen until it opens the next screen, and returns that intent. A test that
     * is not about ads starts on a launch ad zone without an ad, so it does not wait out the ad.
     */
    public static Intent start() throws Exception {
        return start(false);
    }

    public static Intent start(boolean launchAd) throws Exception {
        final Application app = prepare();
        // With launchAd true the configured launch ad stays, and the run waits it out.
        if (!launchAd) {
            skipLaunchAd();
        }
        Robolectric.buildActivity(LoadingScreenActivity.class).setup().windowFocusChanged(true);
        // peek leaves the intent queued so that the next line can pop and return it.
        waitFor("the loading screen to open the next screen",
                () -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }
}
