/*
 * Shows an about page in a WebView chosen by a subclass, taking its content from the config entry
 * named by the launching intent. setWebContentView sets up the view and installs a client that
 * sends every link tap to onLinkClick. It then loads the entry's HTML or, if that fails, renders a
 * stored content item through setDetail. Two inquiry links build an email from the ContactUs
 * entry; any other link opens a chooser.
 */
package com.renravel.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renravel.corelib.ConfigManager;
import com.renravel.corelib.Metrics;
import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.database.ContentItemDAO;
import com.renravel.database.DatabaseManager;
import com.renravel.database.FormatterDAO;
import com.renravel.killerbunny.KBWebActivity;
import com.renravel.woven.ContentItem;
import com.renravel.woven.DefaultArticleFormatter;
import com.renravel.woven.Formatter;

import java.util.HashMap;

public abstract class AboutActivityBase extends KBWebActivity
{
	private static final String TAG = "AboutActivity";
	
	public static final String EXTRA_CONFIG_KEY = "extraConfigKey";
	public static final String ABOUT_PARTNER_CONFIG_KEY = "AboutPartner";
	public static final String ABOUT_RENRAVEL_CONFIG_KEY = "AboutRenravel";

	protected static final String ABOUT_HTML_KEY = "HTML";
	protected static final String ABOUT_ID_KEY = "ContentItemKey";

	protected static final String ERROR_MSG = "<html><head></head><body>Error finding content item %s</body></html>";
		
	protected WebView contentView;

	abstract protected WebView getTargetWebView();
	
	@Override
	protected void initWebView()
	{
	}
	
	@Override
	protected void onSuccessfulCreate(Bundle savedInstanceState)
	{
	}
	
	/**
	 * contentView stays null until this runs, so getWebView returns null before it. Timers are
	 * resumed and the paused flag is cleared so the view is live when content loads.
	 */
	protected void setWebContentView(WebView view)
	{
		contentView = view;
		view.resumeTimers();
		mWebViewPaused = false;
		WebSettings settings = view.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(false);
		view.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		view.setWebViewClient(
			new WebViewClient()
			{
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					onLinkClick(url);
					// Returning true stops the WebView from navigating by itself; the URL only
					// goes to onLinkClick.
					return true;
				}
			
				@Override
				public void onLoadResource(WebView view, String url) 
				{
					Log.d(TAG, "Loading resource " + url);
				}			
			});

		// The extra holds a config key such as AboutPartner or AboutRenravel, as SettingsAdapter
		// sends it.
		String configKey = this.getIntent().getStringExtra(EXTRA_CONFIG_KEY);
		HashMap <?,?> config = ConfigManager.getInstance().hashmapForKey(configKey);
		try
		{
			// A missing HTML value throws NullPointerException here, which switches to the
			// content-item lookup below.
			String html = config.get(ABOUT_HTML_KEY).toString();
			// Relative references in the HTML resolve against getTargetWebRootLocation, the app's
			// asset folder by default.
			view.loadDataWithBaseURL(getTargetWebRootLocation(), html, "text/html", "utf-8", null);
		}
		catch (NullPointerException e)
		{
			try
			{
				// an exception may be thrown if the config asset isn't there
				setDetail(view, config.get(ABOUT_ID_KEY).toString());
			}
			catch (Exception ex)
			{
				Log.d(TAG, "Problem loading detail", ex);
			}
		}
	}
	
	/**
	 * Any exception during lookup or formatting replaces the page with ERROR_MSG, with the id
	 * filled in.
	 */
	protected void setDetail(WebView view, String id)
	{
		try
		{
			RenravelApplicationBase appl = (RenravelApplicationBase)getApplication();
			DatabaseManager dbm = appl.getDatabaseManager();
			ContentItem ci = ContentItemDAO.getInstance().findByAppUniqueId(id, dbm);
			// get the formatter
			Formatter formatter;
			String formatterName = ci.getFormatterName();
			// A null name and an empty name both fall back to DefaultArticleFormatter; only a
			// non-empty name is looked up.
			if (formatterName != null)
			{
				if (formatterName.length() > 0)
					formatter = FormatterDAO.getInstance().findByName(ci.getFormatterName(), dbm, "BasicArticleFormatter");
				else
					formatter = new DefaultArticleFormatter(dbm);
			}
			else
				formatter = new DefaultArticleFormatter(dbm);
			// format the content in the WebView
			formatter.formatView(view, ci);
		}
		catch (Exception e)
		{
			view.loadData(String.format(ERROR_MSG, id), "text/html", "utf-8");
			Log.d(TAG, "Problem loading detail", e);
		}
	}

	@Override
	protected WebView getWebView()
	{
		return contentView;
	}

	protected String getTargetWebRootLocation()
	{
		return "file:///android_asset/";
	}
	
	protected String getTargetWebHomePage()
	{
		return null;
	}

	/**
	 * Matching ignores case, so a link written in upper case also goes to sendInquiry.
	 */
	protected void onLinkClick(String url)
	{
		if (url.equalsIgnoreCase("renravel:sendbizdevemail") ||
			url.equalsIgnoreCase("mailto:inquiries@vendor.example"))
			sendInquiry();
		else
			startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), "View link"));
	}
	
	/**
	 * The metrics view is recorded even when no ContactUs entry exists. __PACKAGE__ in the subject
	 * becomes the app's label: "About __PACKAGE__" in an app labelled News gives "About News".
	 */
	protected void sendInquiry()
	{
		Metrics.getInstance().recordView("/ContentView/About/SendInquiry");
		HashMap <?,?> contactUs = ConfigManager.getInstance().hashmapForKey("ContactUs");
		if (contactUs != null)
		{
			String address = contactUs.get("BizDevAddress").toString();
			String subject = contactUs.get("BizDevSubject").toString();
			subject = subject.replace("__PACKAGE__", getApplicationInfo().loadLabel(getPackageManager()));
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("plain/text");
			i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { address });
			i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			startActivity(Intent.createChooser(i, "Send inquiry"));
		}
	}

}
