package com.renravel.killerbunny;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.renravel.corelib.R;
import com.renravel.corelib.RenravelActivityBase;
import com.renravel.killerbunny.utilities.Generic;
import com.renravel.killerbunny.utilities.Logger;
import com.renravel.killerbunny.utilities.WebAssetManager;
import com.renravel.killerbunny.utilities.WebViewUtil;
import com.renravel.killerbunny.webplayer.ClientToWebRequest;
import com.renravel.killerbunny.webplayer.OnPageActionListener;
import com.renravel.killerbunny.webplayer.WebPlayer;

import java.util.HashMap;

/**
 * Base Activity for all KillerBunny web activities
 * 
 * <p/>
 * KBWebActivity and target activities must be specified in the AndroidManifest
 */
public abstract class KBWebActivity extends RenravelActivityBase implements
		OnPageActionListener {
	private static final String TAG = KBWebActivity.class.getSimpleName();

	/** Extras */
	// keys

	/** Key for returned boolean to rewind to main screen */
	final public static String EXTRA_REWIND_TO_HOME = "EXTRA_REWIND_TO_HOME";

	/** Constants */
	// Request codes for startActivityForResult
	/**
	 * Request code for a request whose result may rewind to the main screen
	 */
	final public static int REQUEST_CODE_REWIND_TO_HOME = 0;

	/** Constants */

	final protected static int BG_TRANSPARENT = 0x00000000;

	/** Member variables */
	protected WebView mWebView;
	/**
	 * This stays true from create until the first onVerifiedResume. It suppresses the foreground
	 * event on that first resume, right after the page was loaded.
	 */
	protected boolean mFirstResume;

	/** Abstract methods */
	protected abstract WebView getTargetWebView();

	protected abstract String getTargetWebRootLocation();

	protected abstract String getTargetWebHomePage();

	/** Public accessors */
	protected boolean shouldForceFullScreen() {
		return false;
	}
	
	/** Activity lifecycle */

	@Override
	protected void onSuccessfulCreate(Bundle savedInstanceState) {
		mFirstResume = true;

		// Initialize WebView
		initWebView();

		// If target requests full screen, oblige them, unless the device is
		// Amazon
		if (shouldForceFullScreen() && !Build.MANUFACTURER.equals("Amazon")) {
			// Keep the system bars, but let the window lay out over the
			// whole screen without limits.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
			attrs.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
			getWindow().setAttributes(attrs);
		}

		// Log device's screen dimensions
		Generic.logScreenDimensions(this, TAG);

		// Check for initial set of web assets.
		WebAssetManager.checkAndDownloadWebAssets(this);
	}

	/**
	 * Builds the WebPlayer and loads the computed home page.
	 */
	@SuppressWarnings("deprecation")
	protected void initWebView() {
		mWebView = getTargetWebView();

		// Resume timers in case they were paused
		mWebView.resumeTimers();
		mWebViewPaused = false;

		// Initialize WebView's helper and setup its listeners
		WebPlayer webPlayer = new WebPlayer(this);

		// Use caller's setting for root path
		WebPlayer.setWebRootLocation(getTargetWebRootLocation());
		webPlayer.setOnPageActionListener(this);
		webPlayer.setRoutes(Routes.getRoutes());
		// The root location and default home page are static on WebPlayer, so they apply to every
		// WebPlayer and not only this one.
		WebPlayer.setDefaultHomePage(getTargetWebHomePage());
		webPlayer.setupWebView(mWebView);

		// Instruct WebView to load the computed home page
		String actualPage = webPlayer.getComputedHomePage();
		// Start instrumentation
		Logger.logPageStart(this, actualPage, System.currentTimeMillis());
		WebViewUtil.loadHTML(this, mWebView, getTargetWebRootLocation(),
				getTargetWebHomePage(), actualPage);
	
		// Make the WebView background transparent
		mWebView.setBackgroundColor(BG_TRANSPARENT);
	}

	@Override
	protected WebView getWebView() {
		return mWebView;
	}

	@Override
	public void finish() {
		// Fire background event explicitly to the web content
		ClientToWebRequest.fireBackground(mWebView);

		// Cleanup stuff first
		cleanup();

		super.finish();
	}

	@Override
	public void onPause() {
		// Fire background event explicitly to the web content
		ClientToWebRequest.fireBackground(mWebView);

		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Cleanup stuff first
		cleanup();

		super.onDestroy();
	}

	// Handle return data from startActivityForResult(); rewind to the home
	// screen when the returned home page differs from the current one
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only REQUEST_CODE_REWIND_TO_HOME is handled here. A null result goes straight to super.
		switch (requestCode) {
		case REQUEST_CODE_REWIND_TO_HOME:
			if (data == null) {
				// Call super
				super.onActivityResult(requestCode, resultCode, data);
				return;
			}

			// Check if main page needs refreshing
			boolean needsRefresh = data.getBooleanExtra(EXTRA_REWIND_TO_HOME,
					false);
			if (needsRefresh) { // needs refresh
				if (mWebView != null) {
					// compute home page
					String computedHomePageUrl = WebPlayer
							.getDefaultComputedHomePage(this);
					// previous url vs. current url comparison
					boolean didNotSwitchSeries = mWebView.getUrl().equals(
							computedHomePageUrl);
					// The home page has changed, so the same flag is passed to this activity's own
					// caller and this activity finishes. Callers that used the same request code
					// unwind in turn until one already shows the computed home page.
					if (!didNotSwitchSeries) { // switched series

						Intent changeSeriesIntent = this.getIntent();
						changeSeriesIntent.putExtra(EXTRA_REWIND_TO_HOME, true);

						this.setResult(RESULT_OK, changeSeriesIntent);
						this.finish();
						// The break reaches the super call below. Every other path returns without
						// it.
						break;
					}
				}
			}
			return;
		default:
			// Call super
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onVerifiedResume() {
		// A null WebView triggers a full initialization, which includes loading the home page
		// again.
		super.onVerifiedResume();

		// Resume webview
		if (mWebView != null) {
			if (!mFirstResume) {
				// NOTE: We resume activity also when it's paused and target
				// activity returns.
				Log.d(TAG, "App resumed; loading up WebView.");
				// Fire foreground event explicitly to the web content
				ClientToWebRequest.fireForeground(mWebView);
			}
		} else {
			// Begin initialization sequence
			initWebView();
		}

		// Set flag
		mFirstResume = false;
	}

	private void cleanup() {
		// Unset reference
		mWebView = null;
		System.gc();
	}

	public void dismissLoadingOverlay() {
		final Activity activity = this;
		// Posted to the UI thread so this can be called from any thread.
		activity.runOnUiThread(new Runnable() {

			public void run() {
				final RelativeLayout loading = (RelativeLayout) activity
						.findViewById(R.id.mainKBWebViewLoading);
				loading.setVisibility(View.GONE);
			}
		});
	}

	public void onViewUpdated(HashMap<String, Object> views) {

	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {

	}

	@Override
	public void onPageFinished(WebView view, String url) {
		Log.d(TAG, "onPageFinished: " + url);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl) {

	}
}
