/*
 * Controls navigation and the page lifecycle for the player's WebView. Local file URLs and URLs
 * under the web root load inside the view. Any other URL goes to the first matching Route whose
 * Intent starts, or is otherwise opened by the system with ACTION_VIEW. After each page finishes,
 * it defines DeviceInfo in the page and resets the web queue before notifying the optional
 * OnPageActionListener.
 */
package com.renravel.killerbunny.webplayer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

public class WebPlayerWebViewClient extends WebViewClient
{
	private static final String TAG = "WebHelper-WebPlayerWebViewClient";

	private WebView mWebView;
	private OnPageActionListener mOnPageActionListener;
	/**
	 * Starts empty, so with no routes set every outside URL is opened by the system; WebPlayer
	 * replaces this with its own list.
	 */
	private List<Route> mRoutes;

	public WebPlayerWebViewClient(WebView webView)
	{
		mWebView = webView;
		mRoutes = new ArrayList<Route>();
	}

	@Override
	public void onScaleChanged(WebView view, float oldScale, float newScale)
	{
		Log.d(TAG, "Scale changed (ignored): " + String.valueOf(oldScale) + " => " + String.valueOf(newScale));
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		Log.d(TAG, "onPageFinished: " + url);

		String deviceInfoJsonScript = "DeviceInfo = { \"available\" : true };";
		ClientToWebRequest.sendDeviceInfo(mWebView, deviceInfoJsonScript);
		ClientToWebRequest.resetWebQueue(mWebView);

		Log.i(TAG, "WebView dimension: " + String.valueOf(mWebView.getWidth())
				+ "x" + String.valueOf(mWebView.getHeight()
				+ " pixels"));

		if(mOnPageActionListener != null)
			mOnPageActionListener.onPageFinished(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		Log.d(TAG, "onPageStarted: " + url);

		if(mOnPageActionListener != null)
			mOnPageActionListener.onPageStarted(view, url, favicon);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		Log.d(TAG, "onReceivedError: " + failingUrl);

		if(mOnPageActionListener != null)
			mOnPageActionListener.onReceivedError(view, errorCode, description, failingUrl);
	}

	/**
	 * Always returns true, so the WebView never navigates on its own: accepted local URLs are
	 * loaded explicitly through loadUrl on the same view.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		// Anything local or under the web root is okay
		if(url.startsWith("file://") || isWebRootUrl(url))
		{
			Log.d(TAG, "Url is local or under the web root; accepted");
			mWebView.loadUrl(url);
		}

		// Anything else is evaluated against routes
		else if(mRoutes != null)
		{
			// Evaluate url against all routes until route is found
			for(Route route : mRoutes)
			{
				// A route that matches but whose Intent finds no activity is logged, and the
				// search continues with the later routes.
				if(route.matchesScheme(url))
				{
					try
					{
						mWebView.getContext().startActivity(route.getIntent(url));
						return true;
					}
					catch(ActivityNotFoundException e)
					{
						Log.e(TAG, "Error executing route for url" + url, e);
					}

				}
			}

			// No route handled the url; hand it to the system outside the WebView
			return openExternally(url);
		}
		else
		{
			Log.d(TAG, "No routes defined; opening Url outside the WebView");
			return openExternally(url);
		}

		return true;
	}

	private boolean isWebRootUrl(String url)
	{
		String webRoot = WebPlayer.getWebRootLocation(mWebView.getContext());
		// A null or empty root is rejected so startsWith cannot accept every URL. The root comes
		// from WebPlayer.getWebRootLocation, so the external asset directory counts whenever it is
		// ready.
		return webRoot != null && webRoot.length() > 0 && url.startsWith(webRoot);
	}

	/**
	 * Returns true even when no activity can handle the URL; the failure is only logged, and the
	 * navigation is dropped.
	 */
	private boolean openExternally(String url)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			mWebView.getContext().startActivity(intent);
		}
		catch(ActivityNotFoundException e)
		{
			Log.e(TAG, "No activity found to open url " + url, e);
		}
		return true;
	}

	public OnPageActionListener getOnPageActionListener()
	{
		return mOnPageActionListener;
	}

	public void setOnPageActionListener(OnPageActionListener onPageActionListener)
	{
		this.mOnPageActionListener = onPageActionListener;
	}

	public void setRoutes(List<Route> routes)
	{
		mRoutes = routes;
	}

	public List<Route> getRoutes()
	{
		return mRoutes;
	}
}
