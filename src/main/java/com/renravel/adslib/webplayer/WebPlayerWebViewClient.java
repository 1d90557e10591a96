package com.renravel.adslib.webplayer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renravel.killerbunny.webplayer.ClientToWebRequest;
import com.renravel.killerbunny.webplayer.OnPageActionListener;
import com.renravel.killerbunny.webplayer.Route;

import java.util.ArrayList;
import java.util.List;

/**
 * A web view client with some handling for any pages loaded in the web view.
 * URLs that match one of the routes are handed to an external activity.
 */
public class WebPlayerWebViewClient extends WebViewClient {
	private static final String TAG = "WebHelper:WebPlayerWebViewClient";
	protected static final String EXTERNAL_BROWSER_PARAMETER = "z_external";
	private List<Route> mRoutes;
	private OnPageActionListener mOnPageActionListener;
	private WebView mWebView;

	public WebPlayerWebViewClient(WebView webView) {
		mWebView = webView;

		mRoutes = new ArrayList<Route>();

		// Routes.
		mRoutes.add(new Route() {
			// Set by the last matchesScheme call that matched; getIntent reads it and ignores its
			// own url argument, so getIntent must follow a matchesScheme call that returned true.
			private Uri uri;

			public boolean matchesScheme(String url) {
				boolean matchesScheme = false;
				Uri uriObject = Uri.parse(url);
				
				if (uriObject.getHost() != null && uriObject.getHost().indexOf("youtube.com") != -1) {
					uri = uriObject;
					matchesScheme = true;
				} else {
					// These are the schemes that interest us
					if (uriObject.getScheme().equalsIgnoreCase("tel")
							|| uriObject.getScheme().equalsIgnoreCase("mailto")
							|| uriObject.getScheme().equalsIgnoreCase("http")) {
						
						uri = uriObject;
						matchesScheme = true;
					}
				}

				return matchesScheme;
			}

			public Intent getIntent(String url) {
				return new Intent(Intent.ACTION_VIEW, uri);
			}
		});

	}

	@Override
	public void onPageFinished(WebView view, String url) {
		Log.d(TAG, "onPageFinished: " + url);
		String deviceAvailableString = "DeviceInfo = { available : true };";
		

		// Tells the page that the native side is available and clears any pending queue, before
		// the listener hears of the load.
		ClientToWebRequest.sendDeviceInfo(mWebView, deviceAvailableString);
		ClientToWebRequest.resetWebQueue(mWebView);

		Log.i (TAG, "WebView dimension: " + String.valueOf(mWebView.getWidth()) + "x" + String.valueOf(mWebView.getHeight() + " pixels"));

		if (mOnPageActionListener != null) {
			mOnPageActionListener.onPageFinished(view, url);
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {

		Log.d(TAG, "onPageStarted: " + url);

		if (mOnPageActionListener != null) {
			mOnPageActionListener.onPageStarted(view, url, favicon);
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl) {

		Log.d(TAG, "onReceivedError: " + failingUrl);
		
		
		if (mOnPageActionListener != null) {
			mOnPageActionListener.onReceivedError(view, errorCode,
					description, failingUrl);
		}
	}


	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean overrideFlag = false;

		// Local pages are loaded into this same view and reported as handled.
		if (url.startsWith("file://")){
			mWebView.loadUrl(url);
			overrideFlag = true;
		} else if (mRoutes!=null){

			// The first route whose intent starts wins; if no activity can handle an intent, the
			// loop goes on to the next matching route.
			for (Route route: mRoutes){			
				if (route.matchesScheme(url)){
					try {
						mWebView.getContext().startActivity(route.getIntent(url));
						overrideFlag = true;
						break;
					}
					catch (ActivityNotFoundException e) {
						Log.e(TAG, "Error executing route for url" + url , e);
					}
				}
			}
		} 

		// False lets the WebView load the URL itself, as happens when no route matches or every
		// matching route failed to start.
		return overrideFlag;
	}

	public OnPageActionListener getOnPageActionListener() {
		return mOnPageActionListener;
	}

	public void setOnPageActionListener(
			OnPageActionListener onPageActionListener) {
		mOnPageActionListener = onPageActionListener;
	}


	public void setRoutes(List<Route> routes) {
		mRoutes = routes;
	}

	public List<Route> getRoutes() {
		return mRoutes;
	}

}
