package com.renravel.killerbunny;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.renravel.killerbunny.webplayer.WebPlayer;

/**
 * On finish, when EXTRA_PROCESS_POSTVIEW is set, the launching intent is sent back with a page
 * query that marks a postview.
 */
public abstract class ViewSlideShowActivity extends KBWebActivity {
	private static final String TAG = "ViewSlideShowActivity";

	@Override
	public void finish() {
		Log.d(TAG, "Executed finish");
		// Determine if we need to perform postview
		Intent intent = getIntent();
		boolean processPostView = intent.getBooleanExtra(KillerBunny.EXTRA_PROCESS_POSTVIEW, false);
		// If we do
		if (processPostView) {
			Log.d(TAG, "Requested postview");
			// Prepare to exit back to KBWebActivity
			intent.setClass(this, KBWebActivity.class);
			
			String targetUrl = intent.getStringExtra("targetPageParam");

			// Build the full url from the web root, home page and page params
			targetUrl = WebPlayer.getWebRootLocation(this) + WebPlayer.getDefaultHomePage() + "?" + targetUrl;
			Log.d(TAG, "Derived target Url: " + targetUrl);
			
			Uri targetUri = Uri.parse(targetUrl);

			Uri.Builder targetBuilder = new Uri.Builder();
			// Regenerate url query string from existing parameters
			for (String temp : targetUri.getQueryParameterNames()) {
				Log.d(TAG, "Checking param: " + temp);
				// Remove nativeView
				if (!temp.equals(KillerBunny.API_PARAM_NATIVEVIEW)) {
					targetBuilder.appendQueryParameter(temp, targetUri.getQueryParameter(temp));
				}
			}

			// Append new doPostView parameter
			targetBuilder.appendQueryParameter(KillerBunny.API_PARAM_DOPOSTVIEW, String.valueOf(true));
			// Generate new query string, still encoded, as it is parsed again
			targetUrl = targetBuilder.build().getEncodedQuery();
			Log.d(TAG, "Sending target url: " + targetUrl);

			// Send the fixed url to KBWebActivity
			intent.putExtra("targetPageParam", targetUrl);
			// Start KBWebActivity
			startActivity(intent);
		}

		// Perform call to super
		super.finish();
	}

}
