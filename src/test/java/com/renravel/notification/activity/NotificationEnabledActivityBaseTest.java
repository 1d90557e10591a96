/*
 * Checks that NotificationEnabledActivityBase puts a subclass's notification builder into
 * NotificationUtil while the activity is resumed. When the activity pauses, it puts back whichever
 * builder was current before. AlertsScreen answers every abstract hook with nothing and supplies
 * only its own builder. The test installs a known earlier builder, drives the activity through
 * setup and pause with Robolectric, and compares builders by identity.
 */
package com.renravel.notification.activity;

import static org.junit.Assert.assertSame;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.renravel.goodhousekeeping.TestHost;
import com.renravel.notification.utilities.NotificationUtil;
import com.urbanairship.push.PushNotificationBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NotificationEnabledActivityBaseTest {

    /** Another app's screen: it only names its builder; the base makes the swap. */
    public static class AlertsScreen extends NotificationEnabledActivityBase {
        /**
         * The builder is an anonymous empty implementation, so only its identity tells it apart
         * from the earlier builder.
         */
        final PushNotificationBuilder builder = new PushNotificationBuilder() {
        };

        @Override
        protected void onSuccessfulCreate(Bundle savedInstanceState) {
        }

        @Override
        protected String getAdSectionName() {
            return "Alerts";
        }

        @Override
        protected WebView getWebView() {
            return null;
        }

        @Override
        protected ViewGroup getAdsViewGroup() {
            return null;
        }

        @Override
        public boolean isNotificationAware() {
            // This returns false, yet the test expects the swap anyway, so the swap does not
            // depend on this flag.
            return false;
        }

        @Override
        public PushNotificationBuilder getNotificationBuilder() {
            return builder;
        }
    }

    @Test
    public void itsBuilderIsCurrentWhileResumedAndThePreviousComesBackOnPause() throws Exception {
        TestHost.start();
        PushNotificationBuilder previous = new PushNotificationBuilder() {
        };
        NotificationUtil.setNotificationBuilder(previous);

        // setup() runs create, start, post-create and resume, so the screen's builder must be
        // current once it returns.
        ActivityController<AlertsScreen> screen = Robolectric.buildActivity(AlertsScreen.class).setup();
        assertSame(screen.get().builder, NotificationUtil.getNotificationBuilder());

        // After the pause, the builder installed before the activity was created must be current
        // again.
        screen.pause();
        assertSame(previous, NotificationUtil.getNotificationBuilder());
    }
}
