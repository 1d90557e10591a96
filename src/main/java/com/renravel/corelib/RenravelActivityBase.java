/*
 * Base activity that decides at creation whether the content database is usable, and otherwise
 * hands control to the loading screen through updateDb before any subclass setup runs. It tells a
 * return from outside the app apart from a return from one of its own child activities: the start
 * methods below clear wasStartedFromBackground, and onStart reads it. Resume is two-stage:
 * onResume runs at once after onStart, or posts a check RESUME_DELAY ms later that runs
 * onVerifiedResume only if no onPause came in between. Database listener callbacks are re-posted
 * onto mHandler, and dialogs are built by id in onCreateDialog.
 */
package com.renravel.corelib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.urbanairship.push.PushNotificationBuilder;
import com.renravel.adslib.AdManager;
import com.renravel.adslib.mocean.MoceanAdView;
import com.renravel.caching.MediaCache;
import com.renravel.database.ContentDatabaseManager;
import com.renravel.database.ContentItemDAO;
import com.renravel.database.DatabaseFTUIException;
import com.renravel.database.DatabaseMidUpdateException;
import com.renravel.database.DatabaseUpdateException;
import com.renravel.database.DatabaseUpdateListener;
import com.renravel.notification.utilities.NotificationUtil;
import com.renravel.woven.ContentItem;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.HashMap;

/**
 * Provides default functionality for activities in Renravel
 */
public abstract class RenravelActivityBase extends Activity implements
		DatabaseUpdateListener, AdManager.OnAdClickListener {

	/**
	 * Activity launched by updateDb; it is static and shared by every subclass, so it has to be
	 * assigned before any update check can fire.
	 */
	public static Class<?> LOADING_CLASS;
	public static int PARSEDCONFIG_ID;

	/**
	 * A message is printed when its level is less than or equal to mLogLevel; with mLogLevel 2,
	 * levels 1 and 2 print and level 3 is dropped.
	 */
	public static final int LOG_LEVEL_1 = 1;
	public static final int LOG_LEVEL_2 = 2;
	public static final int LOG_LEVEL_3 = 3;

	/**
	 * Interface to specify how an activity should check if an update is needed
	 */
	public static interface UpdateNeededChecker {
		/**
		 * @return true if update is needed
		 */
		public boolean checkForUpdateNeeded();

		/**
		 * Convenience for what to do if an update is needed.<br>
		 * The default implementation starts the loading screen.
		 */
		public void onUpdateNeeded();
	}

	/** Preference to force an update check from background */
	protected final static String PREFS_FORCE_DB_CHECK = "forceDbCheckFromBg";

	/**
	 * Copied into mLogLevel by the field initializer at construction, so an activity that already
	 * exists keeps the level it was built with.
	 */
	private static int sDefaultLogLevel = LOG_LEVEL_1;

	/**
	 * @param logLevel
	 *            Log level to apply immediately and for all
	 *            <code>RenravelActivityBase</code>'s created after.
	 */
	public static void setDefaultLogLevel(int logLevel) {
		sDefaultLogLevel = logLevel;
	}

	/**
	 * Guards the body of onCreate so it runs at most once per instance.
	 */
	private boolean created = false;
	/**
	 * Set on the first verified resume; after that init does nothing and the ad click listener is
	 * not registered again.
	 */
	protected boolean inited = false;

	/**
	 * Becomes true on the first onStart, and is cleared each time this activity launches another.
	 * A later onStart that still finds it true means the activity left the foreground without
	 * starting a child, so onStartedFromBackground runs.
	 */
	protected boolean wasStartedFromBackground = false;

	// ads (at least) require we set this...
	protected String sectionName = "GenericSection_IF_YOU_SEE_THIS_ITS_A_BUG";
	/**
	 * Replaced by getAdSectionName() after a successful create, and used for initAds and
	 * removeAds.
	 */
	protected String adSectionName = "Generic_ad_section_IF_YOU_SEE_THIS_ITS_ALSO_A_BUG";
	/**
	 * Holds the message of the last exception passed to onUpdateFail, which may be null.
	 */
	protected String lastError = "";

	// AT notification aware
	protected PushNotificationBuilder mDefaultNotificationBuilder = null;
	/**
	 * The subclass builder is installed while the activity is fully resumed. The default builder,
	 * captured once from NotificationUtil, is put back on pause.
	 */
	protected PushNotificationBuilder mNotificationBuilder = null;

	// Paused conditions
	protected boolean mIsPaused = false;
	/**
	 * Set by onStart so the resume that follows skips the delay, then cleared by
	 * onUnverifiedResume.
	 */
	protected boolean mResumedFromStart = false;
	/**
	 * Set when the activity starts from the background, and consumed by the next onVerifiedResume
	 * so initAds is skipped once.
	 */
	protected boolean mSkipNextAdUpdate = false;
	/**
	 * Created in the constructor, so it posts to the looper of the thread that built the activity;
	 * resume checks and listener callbacks run there.
	 */
	protected Handler mHandler = null;
	protected int mLogLevel = sDefaultLogLevel;
	/**
	 * True only while onPause has paused the WebView, so pause and resume are each applied once.
	 */
	protected boolean mWebViewPaused = false;

	// database progress
	protected float databaseUpdateProgress;

	// name of current view of this activity
	protected String metricName;

	// default checkers
	protected UpdateNeededChecker fromBackgroundChecker;
	protected UpdateNeededChecker onCreateChecker;

	// dialogs
	protected DismissDialog dismissDialog;
	protected OkDialog okDialog;
	protected DismissFtuiDialog dismissFtui;

	// ads
	protected AdManager.OnAdClickListener onAdClickListener;

	/**
	 * The checkers call getApplication only when invoked, which happens from onCreate after the
	 * activity is attached.
	 */
	public RenravelActivityBase() {
		super();

		// Field initializers have already run by this point, so mLogLevel holds sDefaultLogLevel.
		this.log("RenravelActivityBase", "RenravelActivityBase", LOG_LEVEL_1);

		this.mHandler = new Handler();

		// Used for background returns: out of date when the loading screen never ran, the database
		// is missing, or the manager reports it stale.
		this.fromBackgroundChecker = new UpdateNeededChecker() {
			@Override
			public boolean checkForUpdateNeeded() {
				return RenravelActivityBase.this.isDbOutOfDate();
			}

			@Override
			public void onUpdateNeeded() {
				RenravelActivityBase.this.updateDb();
			}
		};
		// Used at creation: checks only that the loading screen has run and the database exists,
		// not whether it is stale.
		this.onCreateChecker = new UpdateNeededChecker() {
			@Override
			public boolean checkForUpdateNeeded() {
				boolean needed;
				// Without a completed loading screen in this process, an update is needed whatever
				// is on disk.
				if (!LoadingScreenActivityBase.wasLoaded()) {
					needed = true;
				} else {
					ContentDatabaseManager db = (ContentDatabaseManager) ((RenravelApplicationBase) RenravelActivityBase.this
							.getApplication()).getDatabaseManager();
					needed = !db.dbExists();
				}
				return needed;
			}

			@Override
			public void onUpdateNeeded() {
				RenravelActivityBase.this.updateDb();
			}
		};

		// One listener instance per activity, shared by every dialog built from it.
		this.dismissDialog = new DismissDialog(this);
		this.okDialog = new OkDialog(this);
		this.dismissFtui = new DismissFtuiDialog(this);
		// OnAdClickListener
		this.onAdClickListener = this;
	}

	protected void updateDb() {
		// Start the loading screen and close this activity
		Intent i = new Intent(this, LOADING_CLASS);
		// If the loading activity is already in the task, the activities above it are cleared.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(i);
		// Finishing after the launch keeps this activity from staying behind the loading screen.
		this.finish();
	}

	/**
	 * @return true if the database is out of date
	 * 
	 * @see com.renravel.database.ContentDatabaseManager#isOutOfDate()
	 */
	protected boolean isDbOutOfDate() {
		boolean outOfDate;
		if (!LoadingScreenActivityBase.wasLoaded()) {
			outOfDate = true;
		} else {
			ContentDatabaseManager db = (ContentDatabaseManager) ((RenravelApplicationBase) getApplication())
					.getDatabaseManager();
			// A missing database counts as out of date without asking isOutOfDate.
			outOfDate = !db.dbExists() ? true : db.isOutOfDate();
		}
		return outOfDate;
	}

	/**
	 * Checks if the database is out of date and if so starts the loading
	 * screen<br>
	 * Convenience for<br>
	 * <code>if(isDbOutOfDate()){updateDb();}</code>
	 */
	protected void checkAndUpdateDb() {
		if (isDbOutOfDate()) {
			updateDb();
		}
	}

	/**
	 * Reads and clears the forced check flag from the preferences.
	 * 
	 * @return true if a database check was forced through preferences
	 * 
	 * @see #checkAndUpdateDb()
	 */
	protected boolean isDbUpdateCheckRequired() {
		boolean required = false;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this.getApplication());
		// The flag is cleared and committed synchronously before true is returned, so one forced
		// setting yields exactly one check.
		if (prefs.getBoolean(PREFS_FORCE_DB_CHECK, false)) {
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean(PREFS_FORCE_DB_CHECK, false);
			edit.commit();
			required = true;
		}
		return required;
	}

	protected abstract void onSuccessfulCreate(Bundle savedInstanceState);

	protected String getSectionName() {
		log("RenravelActivityBase", "getSectionName: " + this.sectionName,
				LOG_LEVEL_1);
		return sectionName;
	}

	protected String getMarketUrl() {
		String marketUrl;
		try {
			marketUrl = ConfigManager.getInstance()
					.hashmapForKey("Review")
					.get("Url").toString();
		} catch (Exception e) {
			marketUrl = "market://details?id=" + this.getPackageName();
		}
		log("RenravelActivityBase", "getMarketUrl: " + marketUrl, LOG_LEVEL_1);
		return marketUrl;
	}

	protected abstract String getAdSectionName();

	protected abstract WebView getWebView();

	protected abstract ViewGroup getAdsViewGroup();

	/**
	 * @return true if this activity should do an update check in
	 *         {@link #onCreate(Bundle)}<br>
	 *         By default this returns true.
	 */
	protected boolean shouldCheckOnCreate() {
		this.log("RenravelActivityBase", "shouldCheckOnCreate", LOG_LEVEL_3);
		return true;
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		this.log("RenravelActivityBase", "onCreate", LOG_LEVEL_3);

		// ensure we don't call this more than once
		if (!created) {
			super.onCreate(savedInstanceState);

			// Display metrics are adjusted before the subclass inflates any layout, so layouts use
			// the adjusted density.
			this.fixWonkyGalaxyTab7();

			created = true;

			boolean success = true;
			if (shouldCheckOnCreate()) {
				if (this.onCreateChecker == null) {
					throw new RuntimeException(
							"UpdateNeededChecker not set!");
				}

				// The default onUpdateNeeded starts the loading screen and finishes this activity;
				// success then stays false and subclass setup is skipped.
				if (this.onCreateChecker.checkForUpdateNeeded()) {
					this.onCreateChecker.onUpdateNeeded();
					success = false;
				}
			}
			if (success) {
				onSuccessfulCreate(savedInstanceState);

				// Read after onSuccessfulCreate, so the subclass has built the views that
				// getAdsViewGroup returns.
				adSectionName = getAdSectionName();
				setSectionNameForAdsInLayout(this.getAdsViewGroup());
			}

			// Reached even when setup was skipped, so getWebView must cope with views that were
			// never built and may return null.
			WebView wv = this.getWebView();
			if (wv != null) {
				// The WebView timers are paused in onPause, so make sure
				// they are running here
				wv.resumeTimers();
			} else {
				this.log("RenravelActivityBase", "WebView is null!", LOG_LEVEL_2);
			}
		}
	}

	/**
	 * Only direct children are examined, so an ad view nested deeper keeps its old section name.
	 */
	protected void setSectionNameForAdsInLayout(ViewGroup viewGroup) {
		log("RenravelActivityBase", "setSectionNameForAdsInLayout: " + viewGroup,
				LOG_LEVEL_3);
		if (viewGroup != null) {
			int childCount = viewGroup.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = viewGroup.getChildAt(i);
				try {
					// A failed cast simply marks the child as not an ad view.
					MoceanAdView adView = (MoceanAdView) child;
					adView.setSectionName(adSectionName);
				} catch (ClassCastException e) {
					// not an ad view
				}
			}
		}

	}

	@Override
	protected void onStart() {
		this.log("RenravelActivityBase", "onStart", LOG_LEVEL_3);
		super.onStart();
		RenravelApplicationBase app = (RenravelApplicationBase) this
				.getApplication();

		// With an unrecoverable error, the long toast is shown and the process kills itself
		// FORCE_EXIT_DELAY (5000 ms) later; no update logic runs.
		if (app.getUnrecoverableError() != null) {
			Toast.makeText(this, app.getUnrecoverableError(),
					Toast.LENGTH_LONG).show();
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}, FORCE_EXIT_DELAY);
		} else {
			// Lets the coming onResume go straight to onVerifiedResume.
			this.mResumedFromStart = true;
			if (!this.wasStartedFromBackground) {
				this.wasStartedFromBackground = true;

				// On a first start, or a return from a child activity, the database is checked
				// only when a check was forced through preferences.
				if (this.isDbUpdateCheckRequired()) {
					checkAndUpdateDb();
				}
			} else { // this was a restart from the user leaving the app
				// Once here, we know we've been alive before - update metrics
				try {
					// Failures to restart metrics are ignored so the background handling still
					// runs.
					Metrics.getInstance().restart();
				} catch (Exception e) {
				}
				this.onStartedFromBackground();
			}

		}
	}

	/**
	 * Called when this activity is started after having been out of the
	 * foreground. By default this checks if the database is up to date, and if
	 * it is not starts the loading screen.<br>
	 * Convenience function so we don't have to override {@link #onStart()}.
	 */
	protected void onStartedFromBackground() {
		this.log("RenravelActivityBase", "onStartedFromBackground", LOG_LEVEL_3);
		// May start the loading screen and finish this activity; mSkipNextAdUpdate is set either
		// way.
		this.checkAndUpdateDb();
		// Tells the activity to skip the next AdManager.initAds when onResume
		// is called.
		mSkipNextAdUpdate = true;
	}

	@Override
	protected final void onResume() {
		this.log("RenravelActivityBase", "onResume", LOG_LEVEL_3);
		super.onResume();
		this.onUnverifiedResume();
	}

	/**
	 * Called from onResume. When resumed right after onStart the activity is
	 * fully resumed at once; otherwise the full resume is delayed through
	 * mHandler and only performed if the activity has not been paused in the
	 * meantime.
	 */
	protected void onUnverifiedResume() {
		// Cleared first so that a pause arriving during the delay can set it again and cancel the
		// full resume.
		mIsPaused = false;
		if (mResumedFromStart) {
			// We are already on track, no need for the delay when
			// starting.
			onVerifiedResume();
			// Reset afterwards, so a later resume with no onStart before it goes through the
			// delay.
			mResumedFromStart = false;
		} else if (mHandler != null) {
			// For example, resume then pause within 200 ms: the runnable finds mIsPaused true and
			// does nothing. If mHandler is null, no verified resume happens on this path.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					log("RenravelActivityBase", "Running foreground check - "
							+ "call proceed with resume? "
							+ String.valueOf(!mIsPaused), LOG_LEVEL_2);
					if (!mIsPaused) {
						onVerifiedResume();
					}
				}
			}, RESUME_DELAY);
		}
	}

	/**
	 * Called to fully resume the activity state.
	 */
	protected void onVerifiedResume() {
		this.log("RenravelActivityBase", "onVerifiedResume", LOG_LEVEL_3);
		// The application is told about this activity on every verified resume.
		RenravelApplicationBase.setCurrentActivity(RenravelActivityBase.this);
		if (!inited) {
			inited = true;
			this.log("RenravelActivityBase", "initing ads", LOG_LEVEL_1);
			AdManager.getInstance().setOnAdClickListener(onAdClickListener);
		}

		// A skip request covers only one resume; the flag is consumed here.
		if (!mSkipNextAdUpdate) {
			AdManager.getInstance().initAds(adSectionName);
		} else {
			mSkipNextAdUpdate = false;
		}

		// Record the view metric
		if ((metricName != null) && (metricName.length() > 0)) {
			Metrics.getInstance().recordView(metricName);
		}

		if (isNotificationAware()) {
			this.log("RenravelActivityBase",
					"Adding noticiation received dialog action",
					LOG_LEVEL_3);
			// Both builders are fetched once and cached. The default is captured before it is
			// replaced below, so onPause can restore it.
			if (mNotificationBuilder == null) {
				mNotificationBuilder = this.getNotificationBuilder();
			}
			if (mDefaultNotificationBuilder == null) {
				mDefaultNotificationBuilder = NotificationUtil
						.getNotificationBuilder();
			}
			NotificationUtil.setNotificationBuilder(mNotificationBuilder);
		}

		// Only undoes a pause that onPause made, using the same reflective call plus the timers.
		if (mWebViewPaused) {
			WebView wv = this.getWebView();
			if (wv != null) {
				callHiddenWebViewMethod(wv, "onResume");
				wv.resumeTimers();
			}
			mWebViewPaused = false;
		}
	}

	@Override
	protected void onPause() {
		this.log("RenravelActivityBase", "onPause", LOG_LEVEL_3);
		super.onPause();
		// Read by the delayed resume runnable to cancel a full resume.
		mIsPaused = true;

		if (isNotificationAware()) {
			this.log("RenravelActivityBase",
					"Removing notification received dialog action",
					LOG_LEVEL_3);
			NotificationUtil.setNotificationBuilder(mDefaultNotificationBuilder);
		}
		// If getWebView returns null, the flag stays false and the next pause tries again.
		if (!mWebViewPaused) {
			WebView wv = this.getWebView();
			if (wv != null) {
				callHiddenWebViewMethod(wv, "onPause");
				wv.pauseTimers();
				mWebViewPaused = true;
			}
		}
	}

	/**
	 * WebView pause/resume the hidden way.
	 * 
	 * @param webview
	 * @param name
	 *            - "onPause" or "onResume"
	 */
	static void callHiddenWebViewMethod(WebView webview, String name) {
		// Looks up a public no-argument WebView method by name and invokes it; any failure,
		// including a missing method, is ignored so the timer calls still run.
		try {
			Method method = WebView.class.getMethod(name);
			method.invoke(webview);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onDestroy() {
		this.log("RenravelActivityBase", "onDestroy", LOG_LEVEL_3);
		// Ads for this section are removed before the platform destroy. Dialogs already built keep
		// their own references to the listeners nulled after.
		AdManager.getInstance().removeAds(adSectionName);
		super.onDestroy();
		this.dismissDialog = null;
		this.okDialog = null;
		this.dismissFtui = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		this.log("RenravelActivityBase", "onActivityResult", LOG_LEVEL_3);
		// For request code 10, background handling runs only when the result is OK and the
		// returned intent has wasBackgrounded set to true.
		if (requestCode == 10) {
			if (resultCode == RESULT_OK
					&& data.getBooleanExtra("wasBackgrounded", false)) {
				try {
					Metrics.getInstance().restart();
				} catch (Exception e) {
				}
				this.onStartedFromBackground();
			}
		} else if (requestCode == DEFAULT_FB_AUTH_ACTIVITY_CODE) {
			RenravelApplicationBase application = (RenravelApplicationBase) this
					.getApplication();
			Facebook facebookClient = application.getFacebookClient();
			if (facebookClient != null) {
				facebookClient.authorizeCallback(requestCode, resultCode, data);
			}
		}
	}

	// set flag when an activity is started to indicate if it was
	// started from background
	@Override
	public void startActivity(Intent i) {
		this.log("RenravelActivityBase", "startActivityIntent: " + i, LOG_LEVEL_2);
		super.startActivity(i);
		// Cleared after the launch so the onStart that follows the child's return is not treated
		// as a return from the background.
		this.wasStartedFromBackground = false;
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		this.log("RenravelActivityBase", "startActivityForResult", LOG_LEVEL_3);
		super.startActivityForResult(intent, requestCode);
		this.wasStartedFromBackground = false;
	}

	@Override
	public boolean startActivityIfNeeded(Intent intent, int requestCode) {
		this.log("RenravelActivityBase", "startActivityIfNeeded", LOG_LEVEL_3);
		boolean result = super.startActivityIfNeeded(intent, requestCode);
		// Cleared only when the platform actually started an activity.
		if (result) {
			this.wasStartedFromBackground = false;
		}
		return result;
	}

	private static final int DEFAULT_FB_AUTH_ACTIVITY_CODE = 32665;

	/**
	 * Milliseconds between the unrecoverable-error toast and process exit.
	 */
	private static final int FORCE_EXIT_DELAY = 5000;

	/**
	 * Milliseconds a non-start resume waits before confirming the activity is still in the
	 * foreground.
	 */
	protected static final int RESUME_DELAY = 200;

	/**
	 * Initializes the app
	 * 
	 * @return true if updateCoreDatabase returned no update task
	 */
	protected boolean init(int configID, String packagename) {
		// starts updating db and gets config
		this.log("RenravelActivityBase", "init", LOG_LEVEL_3);
		// Work is skipped once the activity is inited, or when the application already has an
		// unrecoverable error.
		RenravelApplicationBase app = (RenravelApplicationBase) this
				.getApplication();
		boolean updating = false;
		if (!this.inited && (app.getUnrecoverableError() == null)) {
			this.log("RenravelActivityBase", "need to init, starting init",
					LOG_LEVEL_2);
			app.init();
			updating = false;
			try {
				// This activity is passed as the update listener; the return value is true exactly
				// when no task is returned.
				AsyncTask updateTask = app.updateCoreDatabase(
						false, this);
				updating = updateTask == null;
			} catch (DatabaseUpdateException e) {
				Log.e("RenravelActivityBase", "DatabaseUpdateException", e);
				// Update failures go through onUpdateFail, which either warns and continues on
				// existing content or shows the I/O dialog.
				this.onUpdateFail(e);
			} catch (DatabaseMidUpdateException e) {
				Log.e("RenravelActivityBase", "DatabaseMidUpdateException", e);
				this.onUpdateFail(e);
			} catch (DatabaseFTUIException e) {
				Log.e("RenravelActivityBase", "DatabaseFTUIException", e);
				// The FTUI dialog finishes the activity when dismissed; a MalformedURLException is
				// only logged, and false is returned.
				this.showDialog(FTUI_ERROR_DIALOG);
			} catch (MalformedURLException e) {
				Log.e("RenravelActivityBase", "MalformedURLException", e);
			}
		} else {
			this.log("RenravelActivityBase", "don't need to init", LOG_LEVEL_2);
		}
		return updating;
	}

	/**
	 * Ids passed to showDialog and dispatched in onCreateDialog.
	 */
	protected static final int REVIEW_DIALOG = 1;

	protected static final int FTUI_ERROR_DIALOG = 0;
	protected static final int IOEXCEPTION_DIALOG = 2;
	protected static final int CONNECTION_ERROR_DIALOG = 3;

	public boolean isPaused() {
		return mIsPaused;
	}

	public Handler getHandler() {
		return mHandler;
	}

	public void setLogLevel(int logLevel) {
		this.mLogLevel = logLevel;
	}

	protected void log(String tag, String msg, int logLevel) {
		if (logLevel <= mLogLevel) {
			Log.d(tag, msg);
		}
	}

	public abstract boolean isNotificationAware();

	public abstract PushNotificationBuilder getNotificationBuilder();

	// database update handling
	@Override
	public void onStartUpdate() {
		this.log("RenravelActivityBase", "onStartUpdate", LOG_LEVEL_3);
	}

	@Override
	public void onUpdateProgress(float progress) {
		// The field is written before the post, so when the runnable runs the hook reads whatever
		// value is latest, which may be newer than this call's.
		this.databaseUpdateProgress = progress;
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					RenravelActivityBase.this.onDatabaseUpdateProgress();
				}
			});
		}
	}

	@Override
	public void onUpdateComplete(ContentDatabaseManager db) {
		this.log("RenravelActivityBase", "onUpdateComplete", LOG_LEVEL_3);

		if (mHandler != null) {
			// Re-posted so the subclass hook runs on the handler's thread rather than the
			// caller's.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					RenravelActivityBase.this.onDatabaseUpdateComplete();
				}
			});
		}
	}

	/**
	 * Holds the activity weakly so a queued runnable does not keep it reachable.
	 */
	protected static class DatabaseFailRunnable implements Runnable {
		private WeakReference<RenravelActivityBase> ref;

		public DatabaseFailRunnable(RenravelActivityBase activity) {
			this.ref = new WeakReference<RenravelActivityBase>(activity);
		}

		@Override
		public void run() {
			this.ref.get().onDatabaseUpdateFail();
		}
	}

	@Override
	public void onUpdateFail(Exception e) {
		this.log("RenravelActivityBase", "onUpdateFail", LOG_LEVEL_1);

		this.lastError = e.getMessage();

		// If existing content is available, keep going with a warning;
		// otherwise show the error dialog
		try {
			RenravelApplicationBase application = (RenravelApplicationBase) this
					.getApplication();
			// Row 1 is used as a probe: if it exists, earlier content is usable, so the user gets
			// a toast and the subclass failure hook runs.
			ContentItem item = ContentItemDAO.getInstance().findByPk(1,
					application.getDatabaseManager());
			if (item != null) {
				try {
					showSTUEToast();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							RenravelActivityBase.this.onDatabaseUpdateFail();
						}
					});
				} catch (ClassCastException cce) {
					try {
						this.showDialog(IOEXCEPTION_DIALOG);
					} catch (Exception exception) {
					}
				}
			} else {
				try {
					this.showDialog(IOEXCEPTION_DIALOG);
				} catch (Exception exception) {
				}
			}
		} catch (Exception error) {
			try {
				this.showDialog(IOEXCEPTION_DIALOG);
			} catch (Exception exception) {
			}
		}
	}

	// db update listener methods
	protected void onDatabaseUpdateProgress() {
	}

	protected void onDatabaseUpdateComplete() {
	}

	protected void onDatabaseUpdateFail() {
	}

	@Override
	public void onAdClick(AdManager.ClickThruType type) {
		this.log("RenravelActivityBase", "onAdClick", LOG_LEVEL_3);
		// Only external web click-throughs restart metrics.
		if (type.equals(AdManager.ClickThruType.ExternalWeb)) {
			Metrics.getInstance().restart();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		this.log("RenravelActivityBase", "onCreateDialog", LOG_LEVEL_3);
		Dialog dialog = null;
		// An unknown id leaves dialog null.
		switch (id) {
		case REVIEW_DIALOG:
			dialog = this.createReviewDialog();
			break;
		case IOEXCEPTION_DIALOG:
			dialog = this.createIOExceptionDialog();
			break;
		case FTUI_ERROR_DIALOG:
			dialog = this.createFTUIErrorDialog();
			break;
		case CONNECTION_ERROR_DIALOG:
			dialog = this.createConnectionErrorDialog();
			break;
		}
		return dialog;
	}

	protected Dialog createFTUIErrorDialog() {
		return this
				.createUnrecoverableErrorDialog(
						"The data used by this application is momentarily unavailable.  Please close the app and visit again when you are online.",
						"Data Unavailable");
	}

	protected Dialog createUnrecoverableErrorDialog(String msg, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Back cannot cancel this dialog, so OK is the way out, and it finishes the activity
		// through onDismissFTUIErrorDialog.
		builder.setCancelable(false);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setOnCancelListener(this.dismissFtui);
		builder.setPositiveButton("OK", this.dismissFtui);
		return builder.create();
	}

	protected void onDismissFTUIErrorDialog() {
		this.finish();
	}

	@Override
	public void onLowMemory() {
		this.log("RenravelActivityBase", "onLowMemory", LOG_LEVEL_2);
		MediaCache.getInstance().onLowMemory();
	}

	private Dialog createReviewDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setCancelable(true);
		ConfigManager cfg = ConfigManager.getInstance();

		// Without a Review map, the default message is shown with no title.
		HashMap config = cfg.hashmapForKey("Review");
		if (config != null) {
			Object msgObj = config.get("MessageBody");
			Object titleObj = config.get("MessageTitle");
			// A missing body keeps the default message, and a missing title leaves none.
			String msg = msgObj == null ? "Would you like to review this app in the marketplace?" : msgObj.toString();
			b.setMessage(msg);
			if (titleObj != null)
				b.setTitle(titleObj.toString());
		} else {
			b.setMessage("Would you like to review this app in the marketplace?");
		}
		// Cancel and CANCEL only dismiss; OK opens the store link through onClickReviewDialog.
		b.setOnCancelListener(this.dismissDialog);
		b.setPositiveButton("OK", this.okDialog);
		b.setNegativeButton("CANCEL", this.dismissDialog);
		return b.create();
	}

	private Dialog createIOExceptionDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		// Not cancelable; OK finishes the activity through dismissFtui, the same as the FTUI
		// error.
		b.setCancelable(false);
		b.setMessage("Unable to access content, please try again later.");
		b.setOnCancelListener(this.dismissFtui);
		b.setPositiveButton("OK", this.dismissFtui);
		return b.create();
	}

	protected void onClickReviewDialog() {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getMarketUrl()));
		// Goes through the overridden startActivity, so wasStartedFromBackground is cleared.
		startActivity(i);
	}

	protected void showSTUEToast() {
		Toast toast = Toast
				.makeText(
						this.getApplicationContext(),
						"Updated data unavailable. Some content may be out of date or unavailable.",
						Toast.LENGTH_LONG);
		toast.show();
	}

	protected static class DismissFtuiDialog implements
			DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
		/**
		 * Weak, so a dialog that outlives the activity does not keep it reachable.
		 */
		private WeakReference<RenravelActivityBase> ref;

		public DismissFtuiDialog(RenravelActivityBase activity) {
			this.ref = new WeakReference<RenravelActivityBase>(activity);
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			this.ref.get().onDismissFTUIErrorDialog();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			this.ref.get().onDismissFTUIErrorDialog();
		}
	}

	protected static class OkDialog implements DialogInterface.OnClickListener {
		private WeakReference<RenravelActivityBase> ref;

		public OkDialog(RenravelActivityBase activity) {
			this.ref = new WeakReference<RenravelActivityBase>(activity);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Opens the review link first, then dismisses the dialog.
			this.ref.get().onClickReviewDialog();
			dialog.dismiss();
		}
	}

	protected static class DismissDialog implements
			DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
		/**
		 * Stored, but the callbacks only dismiss the dialog and never read it.
		 */
		private WeakReference<RenravelActivityBase> ref;

		@Override
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
		}

		@Override
		public void onClick(DialogInterface dialog, int clicked) {
			dialog.dismiss();
		}

		public DismissDialog(RenravelActivityBase activity) {
			this.setRef(new WeakReference<RenravelActivityBase>(activity));
		}

		public void setRef(WeakReference<RenravelActivityBase> ref) {
			this.ref = ref;
		}

		public WeakReference<RenravelActivityBase> getRef() {
			return this.ref;
		}
	}

	protected boolean isNetworkActive() {
		ConnectivityManager conn = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = conn.getActiveNetworkInfo();
		// False when there is no active network, or when one exists but is not connected.
		return (info != null && info.isConnected());
	}

	protected void displayConnectionError() {
		showDialog(CONNECTION_ERROR_DIALOG);
	}

	private Dialog createConnectionErrorDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

		dialogBuilder
				.setTitle("Network Unavailable")
				.setMessage("You must have connectivity to use this feature.")
				.setNegativeButton("Close", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				});
		return dialogBuilder.create();
	}
	
	@Override
	public void onAttachedToWindow() {
		this.log("RenravelActivityBase", "onAttachedToWindow", LOG_LEVEL_3);
		super.onAttachedToWindow();
		Window window = this.getWindow();
		// Sets a 32-bit window pixel format once the window is attached.
		window.setFormat(PixelFormat.RGBA_8888);
	}

	public String getMetricName() {
		this.log("RenravelActivityBase", "getMetricName: " + this.metricName,
				LOG_LEVEL_1);
		return metricName;
	}

	public void setMetricName(String metricName) {
		this.log("RenravelActivityBase", "setMetricName: " + metricName,
				LOG_LEVEL_1);
		this.metricName = metricName;
	}

	protected void fixWonkyGalaxyTab7() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Matches a display that reports density 1.5 at high dpi with 600x1024 pixels, yet
		// physical dpi below 170 on both axes. It is rewritten as medium density 1.0, so 100 dp
		// spans 100 px instead of 150.
		if (metrics.density == 1.5 && metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
				&& metrics.widthPixels == 600 && metrics.heightPixels == 1024
				&& metrics.xdpi < 170.0 && metrics.ydpi < 170.0) {
			metrics.densityDpi = DisplayMetrics.DENSITY_MEDIUM;
			metrics.density = 1.0f;
			metrics.scaledDensity = 1.0f;
			// The altered metrics are pushed back to the resources so later layout and dimension
			// lookups use them.
			getResources().updateConfiguration(getResources().getConfiguration(),
					metrics);
		}
		
	}
}
