/*
 * Configures a WebView to show local pages and wires it to the command bridge and the page client.
 * The constructor takes its route list from Routes. setupWebView applies the settings, installs a
 * WebPlayerWebViewClient with the current page-action listener and routes, and registers a
 * WebClientBridge with the current interaction listener. These values are copied in at that
 * moment, so the setters must be called before setupWebView to take effect. computeHomePage builds
 * the start URL from the web root, the home page name and the launching intent's extra. The home
 * page name and package prefix are static, so changing them affects every instance.
 */
package com.renravel.adslib.webplayer;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.renravel.killerbunny.Routes;
import com.renravel.killerbunny.webplayer.OnPageActionListener;
import com.renravel.killerbunny.webplayer.OnPageInteractionListener;
import com.renravel.killerbunny.webplayer.Route;
import com.renravel.killerbunny.webplayer.WebPlayerChromeClient;

import java.util.List;

public class WebPlayer {
	static final String TAG = "WebHelper";
	public static final String EXTRA_TARGET_PAGE_PARAM = "targetPageParam";
	/**
	 * Joined to page names with no separator added, so it should end with "/" as the default does.
	 */
	private String mWebRootLocation = "file:///android_asset/";
	private static String DEFAULT_HOME_PAGE = "index.html";
	/**
	 * Prefix that WebClientBridge puts before each command class name when loading it.
	 */
	private static String DEFAULT_PACKAGE_LOCATION = "com.renravel.webplayer.commands.";
	private OnPageActionListener mOnPageActionListener;
	private Activity mActivity;
	private List<Route> mRoutes;
	private OnPageInteractionListener mOnPageInteractionListener;
	
	public static String getDefaultHomePage() {
		return DEFAULT_HOME_PAGE;
	}

	public static void setDefaultPackageLocation(String location) {
		//Package location must end with "."
		DEFAULT_PACKAGE_LOCATION = (!location.substring(location.length()-1).equals("."))?location+".":location;
	}
	
	public static String getDefaultPackageLocation() {
		return DEFAULT_PACKAGE_LOCATION;
	}

	public WebPlayer(final Activity activity) {
		mActivity = activity;
		
		if(DEFAULT_PACKAGE_LOCATION == null)
			DEFAULT_PACKAGE_LOCATION = mActivity.getPackageName()+".command.";
		// Default routes; setRoutes replaces them, but only for web views set up after that call.
		mRoutes = Routes.getRoutes();
	}

	public void setupWebView(final WebView webView) {
		final WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setUseWideViewPort(false);
		settings.setLoadWithOverviewMode(false);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		settings.setSavePassword(false);
		settings.setSaveFormData(false);
		settings.setSupportZoom(false);
		settings.setSupportMultipleWindows(false);
		settings.setAppCacheEnabled(true);
		settings.setAppCachePath(mActivity.getCacheDir().getAbsolutePath());
		settings.setAppCacheMaxSize(10 * 1024 * 1024);  // 10 MB
		settings.setDomStorageEnabled(true);
		settings.setDatabasePath(mActivity.getFilesDir().getAbsolutePath());
		
		webView.setWebChromeClient(new WebPlayerChromeClient());
		
		WebPlayerWebViewClient client = new WebPlayerWebViewClient(webView);
		client.setOnPageActionListener(mOnPageActionListener);
		client.setRoutes(mRoutes);
		webView.setWebViewClient(client);
		
		webView.setBackgroundColor(0xFFFFFFFF);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setInitialScale(100);
        
		WebClientBridge bridge = new WebClientBridge(webView, mActivity);
		bridge.setOnPageInteractionListener(mOnPageInteractionListener);
        // Page scripts reach the bridge under the name "WebClientBridge", for example by calling
        // its exec method with a command string.
        webView.addJavascriptInterface(bridge , WebClientBridge.class.getSimpleName());
	}
	
	public String computeHomePage() {
		String computedPage;
		
		String targetPage = mActivity.getIntent().getStringExtra(EXTRA_TARGET_PAGE_PARAM);
		
		if (targetPage == null) {
			Log.d(TAG, "targetPageParam was null; using default");
			computedPage = getWebRootLocation() + getDefaultHomePage();
		} else {
			if(targetPage.contains(getDefaultHomePage()))
				computedPage = getWebRootLocation() + targetPage;
			else
				computedPage = getWebRootLocation() + getDefaultHomePage()+"?"+targetPage;
			Log.d(TAG, "Computed page: " + computedPage);
		}
		
		return computedPage;
	}
	
	public void setOnPageActionListener(OnPageActionListener listener) {
		mOnPageActionListener = listener;
	}
	
	public void setOnPageInteractionListener(OnPageInteractionListener listener) {
		mOnPageInteractionListener = listener;
	}
	
	public void setWebRootLocation(String location) {
		mWebRootLocation = location;
	}
	
	public String getWebRootLocation() {
		return mWebRootLocation;
	}
	
	public void setDefaultHomePage(String defaultPage) {
		// Writes the static name, so it changes the home page for every WebPlayer instance.
		DEFAULT_HOME_PAGE = defaultPage;
	}
	
	public void setRoutes(List<Route> routes) {
		mRoutes = routes;
	}
	
	public List<Route> getRoutes() {
		return mRoutes;
	}
}
