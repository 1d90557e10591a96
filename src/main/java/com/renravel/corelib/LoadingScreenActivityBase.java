package com.renravel.corelib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;

import com.renravel.adslib.AdManager;
import com.renravel.adslib.ILaunchAd;
import com.renravel.adslib.ImageDisplayListener;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Used as the starting loading screen as part of a RenravelV3 app.  
 * Inherits from RenravelActivityBase to handle DB load and DB update.
 * 
 */
public abstract class LoadingScreenActivityBase extends RenravelActivityBase implements ImageDisplayListener {

	//Constants
	private static final String TAG = "LoadingScreenActivityBase";

	//Data Members
	private static boolean hasLoaded = false;
	/**
	 * startMainActivity decrements this count and launches on the first call after it reaches
	 * zero. Example: starting at 1, the DB result takes it to 0 and the ad timer launches.
	 */
	protected int preconditions = 1;
	private ILaunchAd launchAd;
	private Class<?> mainActivityClass;
	private boolean userAgentSet = false;
	private boolean receivedAdCallback = false;
	
	//Timer
	private Timer adTimer;

	////////////////////////////////////////////////////////////////////////////

	@Override
	protected boolean shouldCheckOnCreate() {
		return false;
	}

	protected void addPrecondition() {
		preconditions++;
	}

	public boolean isLaunchAdSet() {
		// True only once onStart has set the user agent and the launch ad.
		return userAgentSet && (launchAd != null);
	}

	protected abstract WebView getUserAgentWebView();
	protected abstract ILaunchAd getLaunchAdView();
	protected abstract Class<?> getMainActivityClass();

	@Override
	public void onSuccessfulCreate(final Bundle savedInstanceState) {
		// Each launch forgets which sections have already shown an interstitial.
		AdDisplayLogic.getInstance().reset();
		
		//clear the forced database check flag
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(PREFS_FORCE_DB_CHECK, false);
		edit.commit();
		
		//init timer callback check    
		receivedAdCallback = false;
	}

	@Override
	protected void onStartedFromBackground() {
	}

	/**
	 * Do the default behaviors that are run in onStart().  This could be used
	 * prior to completing onCreate (for example) to start tracking metrics without
	 * needing to wait for onStart to be invoked.
	 */
	public void quickStart() {
		// Calls super.onStart directly, so onStart does not call it again. hasLoaded is static and
		// stays true for the process.
		super.onStart();

		hasLoaded = true;
	}

	@Override
	public void onStart() {
		quickStart();

		mainActivityClass = getMainActivityClass();

		WebView w = getUserAgentWebView();
		w.resumeTimers();
		AdManager.getInstance().setUserAgent(w);
		userAgentSet = true;

		ILaunchAd adView = getLaunchAdView();
		adView.setImageDisplayListener(this);
		launchAd = adView;
	}

	@Override
	protected WebView getWebView() {
		return getUserAgentWebView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if(launchAd != null) {
			launchAd.setImageDisplayListener(null);
			launchAd = null;
		}

		if(adTimer != null) {
			adTimer.cancel();
			adTimer = null;
		}
	}

	/**
	 * This is called after your DB update tries to complete.  Once this is called,
	 * you can start the real content if desired.
	 */
	@Override
	protected void onDatabaseUpdateComplete() {
		Log.d(TAG, "DB update complete!");
		startMainActivity();
	}

	@Override
	protected void onDatabaseUpdateFail() {
		Log.d(TAG, "DB update failed!");
		startMainActivity();
	}

	/**
	 * When an image displays, this starts a timer set to the ad's display
	 * time.  Once the time elapses, the main activity will start.
	 */
	@Override
	public void onImageDisplay() {
		Log.d(TAG, "onImageDisplay");
		
		// A repeated ad callback starts another timer, so one more precondition is added to keep
		// that timer from launching early.
		if(receivedAdCallback) { addPrecondition(); }
		receivedAdCallback = true;
		
		startAdTimer(true);
	}

	@Override
	public void onImageFail() {
		Log.d(TAG, "onImageFail");
		
		if(receivedAdCallback) { addPrecondition(); }
		receivedAdCallback = true;
		
		startAdTimer(false);
	}

	protected synchronized void startMainActivity() {
		Log.d(TAG, "startMainActivity");
		
		Log.d(TAG, "Preconditions: " + String.valueOf(preconditions));

		if(preconditions <= 0) {
			// Without window focus, the launch is retried from the next focus change.
			if(!hasWindowFocus()) {
				//our loading screen shouldn't get here, but if it does, we protect it by using
				//a WindowFocusOverride to start the main activity again
				Window w = getWindow();
				w.setCallback(new WindowFocusOverride() {
					@Override
					public void onWindowFocusChanged(boolean hasFocus) {
						LoadingScreenActivityBase.this.startMainActivity();
					}});
			} else {
				Log.d(TAG, "Actually starting main activity class: " + mainActivityClass.getSimpleName());
				Intent i = new Intent(getApplication(), mainActivityClass);
				// CLEAR_TOP plus finish keeps the loading screen out of the back stack.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			}
		} else {
			preconditions--;
		}
	}

	private void startAdTimer(boolean wasSuccessful) {
		// display time
		int displayTime = 0;
		if (wasSuccessful) {
			// The display time is in seconds: 3 becomes 3000 ms. A failed image fires the timer
			// immediately.
			displayTime = launchAd.getDisplayTime() * 1000;
		}

		adTimer = new Timer();
		adTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The Timer runs on its own thread, so the launch is posted to mHandler. With no
				// handler, this timer triggers nothing.
				if(LoadingScreenActivityBase.this.mHandler != null) {
					LoadingScreenActivityBase.this.mHandler.post(new Runnable() {
						@Override
						public void run() {
							LoadingScreenActivityBase.this.startMainActivity();
						}});
				}
			}
		}, displayTime);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		//tell the window which pixel format we expect
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	public static boolean wasLoaded() {
		return hasLoaded;
	}
}
