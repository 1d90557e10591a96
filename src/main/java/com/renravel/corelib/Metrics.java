package com.renravel.corelib;

import android.content.Context;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A wrapper class for hooking up the ConfigManager to Google Analytics.
 */
public class Metrics {

	private static final String TAG = "Metrics";

	private static Metrics instance = null;

	private static Context context;

	private GoogleAnalyticsTracker tracker;

	private Timer sendTimer;
	private long sendTime;
	private long sendInterval = 2000;

	/**
	 * ConfigManager must already be usable, since start reads the metrics config immediately.
	 */
	private Metrics() {
		start();

		sendTimer = new Timer();
		sendTime = (new Date()).getTime();
	}

	public static synchronized Metrics getInstance() {
		if (instance == null) {
			if (context != null) {
				instance = new Metrics();
			} else {
				throw new RuntimeException(
						"context not set on com.renravel.corelib.Metrics. Use Metrics.setContext(Context myContext)");
			}
		}

		return instance;
	}

	public static void setContext(Context myContext) {
		context = myContext;
	}

	/**
	 * Creates the tracker and starts it with the account from the metrics config.
	 */
	private void start() {
		@SuppressWarnings("rawtypes")
		HashMap cfg = ConfigManager.getInstance().hashmapForKey("AndroidMetrics");
		if(cfg == null) {
			cfg = ConfigManager.getInstance().hashmapForKey("Metrics");
		}

		// AndroidMetrics takes precedence over Metrics for the account. Without an account (no
		// config loaded yet, or neither section holds one) no tracker is started until restart.
		if(cfg == null || cfg.get("MetricsHTML") == null) {
			return;
		}
		String uaAccount = cfg.get("MetricsHTML").toString();

		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start(uaAccount, context);
	}

	public void restart() {
		if(tracker != null) {
			tracker.stop();
		}

		start();
	}

	/**
	 * Schedules a page view for the given metric, spacing sends by the send interval
	 */
	public void recordView(String metric) {
		Log.d(TAG, "Recording metric: " + metric);
		
		// Sends are spaced by sendInterval. Three calls at time 0 run at 0, 2000 and 4000 ms.
		long t = (new Date()).getTime();
		if(sendTime > t) {
			t = sendTime;
		}

		sendTimer.schedule(new TrackTask(this, metric), new Date(t));
		sendTime = t + sendInterval;
	}

	/**
	 * Call this in the onDestroy of your overall project.
	 */
	public static void destroy() {
		if(instance != null && instance.tracker != null) {
			instance.tracker.stop();
		}

		// The next getInstance builds a new instance and tracker.
		instance = null;
	}

	/**
	 * Represents a task to track a google analytic event.
	 */
	protected static class TrackTask extends TimerTask {
		/**
		 * A weak reference lets Metrics be collected while tasks are pending. A task whose
		 * instance is gone hits the caught NullPointerException and drops its view.
		 */
		private WeakReference<Metrics> ref;
		private String metric;

		public TrackTask(Metrics met, String metric) {
			this.ref = new WeakReference<Metrics>(met);
			this.metric = metric;
		}

		public void run() {
			try {
				ref.get().tracker.trackPageView(this.metric);
				ref.get().tracker.dispatch();
			} catch(NullPointerException npe) {

			}
		}
	}
}
