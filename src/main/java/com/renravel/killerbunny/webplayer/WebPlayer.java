/*
 * Configures a WebView to host the app's local web UI and works out which page it loads first.
 * setupWebView wires in a WebPlayerChromeClient, a WebPlayerWebViewClient carrying the routes and
 * page-action listener, and a WebClientBridge carrying the interaction listener. Web root, home
 * page and command package locations are static, shared by every instance and read by the bridge
 * and view client. The start URL is the home page under the web root, optionally redirected by an
 * Intent extra, with the screen size appended as query parameters.
 */
package com.renravel.killerbunny.webplayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.renravel.killerbunny.KBWebActivity;
import com.renravel.killerbunny.utilities.Generic;
import com.renravel.killerbunny.utilities.WebAssetManager;

import java.util.ArrayList;
import java.util.List;

public class WebPlayer
{
	public static final String EXTRA_TARGET_PAGE_PARAM = "targetPageParam";

	private static String mWebRootLocation = "file:///android_asset/";
	private static String mDefaultHomePage = "index.html";
	/**
	 * Package prefixes WebClientBridge uses to load command classes; every construction resets
	 * them, so the newest WebPlayer's values win.
	 */
	private static String mDefaultPackageLocation;
	private static String mLibraryPackageLocation;

	private KBWebActivity mActivity;

	private OnPageActionListener mOnPageActionListener;
	private OnPageInteractionListener mOnPageInteractionListener;

	private List<Route> mRoutes;

	static final String TAG = "WebHelper";

	public WebPlayer(KBWebActivity owningActivity)
	{
		mActivity = owningActivity;
		mDefaultPackageLocation = mActivity.getPackageName() + ".commands.";
		mLibraryPackageLocation = "com.renravel.killerbunny.commands.";

		mRoutes = new ArrayList<Route>();
	}

	public void setupWebView(WebView webView)
	{
		// Some web page specific enablements
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setUseWideViewPort(false);
		settings.setLoadWithOverviewMode(false);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		settings.setSavePassword(false);
		settings.setSaveFormData(false);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		settings.setSupportMultipleWindows(false);
		settings.setAppCacheEnabled(true);
		settings.setAppCachePath("");
		settings.setAppCacheMaxSize(1024 * 1024 * 10);
		settings.setDefaultTextEncodingName("UTF-8");

		// Chrome client for JavaScript dialogs etc.
		webView.setWebChromeClient(new WebPlayerChromeClient());

		// Where the intercepting of calls takes place
		WebPlayerWebViewClient webViewClient = new WebPlayerWebViewClient(webView);
		// The listener is copied at this moment, so calling setOnPageActionListener after
		// setupWebView does not reach this client. The routes list is passed by reference, so
		// entries added to it later still apply, but a later setRoutes does not.
		webViewClient.setOnPageActionListener(mOnPageActionListener);

		// Pass down scheme intercept routes
		webViewClient.setRoutes(mRoutes);
		webView.setWebViewClient(webViewClient);

		// Some default WebView enablements
		webView.setBackgroundColor(Color.WHITE);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setInitialScale(100);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		// Where the client calls to the web layer are sent
		WebClientBridge clientBridge = new WebClientBridge(webView, mActivity);
		// Also copied now, so setOnPageInteractionListener must be called before setupWebView.
		clientBridge.setOnPageInteractionListener(mOnPageInteractionListener);
		// Exposed to page JavaScript under the class's simple name, WebClientBridge.
		webView.addJavascriptInterface(clientBridge, WebClientBridge.class.getSimpleName());
	}

	public String getComputedHomePage()
	{
		return computeHomePage(mActivity);
	}

	public static String getComputedHomePage(Activity activity)
	{
		return computeHomePage(activity);
	}

	/**
	 * Uses & when the default home page already has a query string. For example, index.html on a
	 * 1080x1920 screen with density 3.0 gives <root>index.html?w=1080&h=1920&pd=3.0.
	 */
	public static String getDefaultComputedHomePage(Activity activity)
	{
		String separator = getDefaultHomePage().contains("?") ? "&" : "?";

		return (getWebRootLocation(activity) + getDefaultHomePage() + separator + getScreenDimensionsAsUrlParams(activity));
	}

	/**
	 * Without the extra, the default page is used. A target containing the home page name is taken
	 * as a path under the web root, and anything else becomes the home page's query. For example,
	 * section=2 gives <root>index.html?section=2&w=...&h=...&pd=..., and index.html gives
	 * <root>index.html?w=....
	 */
	private static String computeHomePage(Activity activity)
	{
		String computedHomePage;

		// Determine end point to load
		String targetPage = activity.getIntent().getStringExtra(EXTRA_TARGET_PAGE_PARAM);
		if(targetPage == null)
		{
			Log.d(TAG, "targetPageParam was null; using default");
			computedHomePage = getDefaultComputedHomePage(activity);
		}
		else
		{
			// Add default page if not present
			if(targetPage.contains(getDefaultHomePage()))
			{
				computedHomePage = getWebRootLocation(activity) + targetPage;
			}
			else
			{
				computedHomePage = (getWebRootLocation(activity) + getDefaultHomePage() + "?" + targetPage);
			}

			// Append screen dims
			if(computedHomePage.contains("?"))
			{
				computedHomePage += "&" + getScreenDimensionsAsUrlParams(activity);
			}
			else
			{
				computedHomePage += "?" + getScreenDimensionsAsUrlParams(activity);
			}

			Log.d(TAG, "Computed page: " + computedHomePage);
		}

		return computedHomePage;
	}

	public static String getScreenDimensionsAsUrlParams(Activity activity)
	{
		DisplayMetrics dm = Generic.getDisplayMetrics(activity);

		// Width and height in pixels plus density as a float, for example w=1080&h=1920&pd=3.0.
		return "w=" + dm.widthPixels + "&h=" + dm.heightPixels + "&pd=" + dm.density;
	}

	public void setOnPageActionListener(OnPageActionListener listener)
	{
		mOnPageActionListener = listener;
	}

	public void setOnPageInteractionListener(OnPageInteractionListener listener)
	{
		mOnPageInteractionListener = listener;
	}

	public static void setWebRootLocation(String webRootLocation)
	{
		mWebRootLocation = webRootLocation;
	}

	/**
	 * The external asset directory wins whenever WebAssetManager reports it ready, so
	 * setWebRootLocation only takes effect while that directory is not ready.
	 */
	public static String getWebRootLocation(Context context)
	{
		if(WebAssetManager.isExternalWebAssetDirReady(context))
			return "file://" + WebAssetManager.getExternalWebAssetDir(context).getAbsolutePath() + "/";
		return mWebRootLocation;
	}

	public static void setDefaultHomePage(String defaultHomePage)
	{
		mDefaultHomePage = defaultHomePage;
	}

	public static String getDefaultHomePage()
	{
		return mDefaultHomePage;
	}

	/**
	 * This instance method writes static state, so it changes the prefix for every bridge, and a
	 * later WebPlayer construction overwrites it again.
	 */
	public void setDefaultPackageLocation(String defaultPackageLocation)
	{
		WebPlayer.mDefaultPackageLocation = defaultPackageLocation;
	}

	public static String getDefaultPackageLocation()
	{
		return mDefaultPackageLocation;
	}

	public void setRoutes(List<Route> routes)
	{
		mRoutes = routes;
	}

	public List<Route> getRoutes()
	{
		return mRoutes;
	}

	public void setLibraryPackageLocation(String libraryPackageLocation)
	{
		WebPlayer.mLibraryPackageLocation = libraryPackageLocation;
	}

	public static String getLibraryPackageLocation()
	{
		return mLibraryPackageLocation;
	}
}
