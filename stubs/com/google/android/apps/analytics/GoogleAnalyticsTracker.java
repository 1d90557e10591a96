// Stand-in for com.google.android.apps.analytics.GoogleAnalyticsTracker (the old Google Analytics
// for Android SDK, not served by Maven Central). An analytics service is not rebuilt here: the
// tracker keeps the account and the page views of the session that start() opens and, on dispatch,
// hands the pending views off to the log. getDispatchedPageViews() lets a test read what was sent.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

    private static final String TAG = "GoogleAnalyticsTracker";

    private static GoogleAnalyticsTracker instance = null;

    private String account = null;
    private final List<String> pending = new ArrayList<String>();
    private final List<String> dispatched = new ArrayList<String>();

    public static synchronized GoogleAnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new GoogleAnalyticsTracker();
        }
        return instance;
    }

    /**
     * Opens a new session for the account; views of an earlier session are dropped.
     */
    public synchronized void start(String accountId, Context context) {
        account = accountId;
        pending.clear();
        dispatched.clear();
    }

    /**
     * Ends the session; views tracked after this are dropped until the next start.
     */
    public synchronized void stop() {
        account = null;
        pending.clear();
    }

    public synchronized void trackPageView(String pageUrl) {
        if (account == null) {
            Log.d(TAG, "Not started; dropping page view " + pageUrl);
            return;
        }
        pending.add(pageUrl);
    }

    /**
     * Pending views are only logged and kept here, where the SDK's tracker sends them to the
     * Google Analytics servers.
     */
    public synchronized void dispatch() {
        for (String page : pending) {
            Log.i(TAG, "Page view for " + account + ": " + page);
        }
        dispatched.addAll(pending);
        pending.clear();
    }

    /**
     * The page views this session has dispatched, oldest first.
     */
    public synchronized List<String> getDispatchedPageViews() {
        return new ArrayList<String>(dispatched);
    }
}
