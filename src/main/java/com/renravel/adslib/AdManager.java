/*
 * Keeps one process-wide registry of ad views grouped by section name and answers configuration
 * lookups from a static map that callers install with setConfig. setContext and setConfig must run
 * before most instance methods. Views are held as weak references, so initAds, removeAds and
 * getCount only reach views that are still alive, and cleanUpAds prunes dead entries before each
 * section pass. The swap methods replace one view in a parent with another kind and chain through
 * failure listeners: banner to expandable and back to banner, or sidecar to tablet expandable to
 * sidecar to tablet leader banner. Device identity, a stored WebView user agent and background
 * POST tasks support conversion and tracking hits.
 */
package com.renravel.adslib;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.renravel.adslib.mocean.BannerAdView;
import com.renravel.adslib.mocean.ExpandableAdView;
import com.renravel.adslib.mocean.MoceanAdView;
import com.renravel.adslib.mocean.tablet.SidecarAdView;
import com.renravel.adslib.utilities.DeviceUuidFactory;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class AdManager implements IAdManager {
	private final static String DEFAULT_CONVERSION_TRACKER_INSTALL_URL = "http://tracker.example/convertbot/installation/record";
	
	/**
	 * These version strings are held statically and start as "false", or "3.0" for the bridge,
	 * until the matching setter replaces them.
	 */
	protected static String AD3_ONE_TOUCH_SOCIAL = "false";   
    protected static String AD3_PHOTO_UPLOAD = "false";   
    protected static String AD3_APP_BLAST = "false";   
    public static String AD3_BRIDGE_VERSION = "3.0";
    
    private static String APP_NAME = "GENERIC_APP_NAME";
    /**
     * The listener is held weakly, so the caller must keep its own strong reference, or clicks
     * stop being reported once the listener is collected.
     */
    private WeakReference<OnAdClickListener> clickListener;
	
	@SuppressWarnings("unused")
	private static final String TAG = "AdManager";
	private static final String DEFAULT_ENCODING = "UTF-8";
	private static AdManager instance;
	private static Context context;
	private String userAgent;
	/**
	 * This raw configuration tree is shared by every lookup. Nested values are themselves maps
	 * reached by string keys, and the casts in configForSection depend on that.
	 */
	private static HashMap<?,?> config;
	private static final String PREFS_USER_AGENT = "prefsUserAgent";
	public String packageName;
	/**
	 * Entries whose ad has been collected stay in the vector until cleanUpAds drops them, so
	 * getCount() can include them.
	 */
	private Vector<WeakReference<Initable>> currentAds = new Vector<WeakReference<Initable>>();
	/**
	 * Each started tracker task is held here until its onPostExecute removes it.
	 */
	protected Vector<AsyncTask<?,?,?>> runningTasks = new Vector<AsyncTask<?,?,?>>();
	
	static {
		// Builds the singleton as soon as the class loads and hands it to AdManagerAbstractor, so
		// getInstance's lazy branch normally finds it already built.
		AdManagerAbstractor.manager = getInstance();
	}
	
	public static enum AdType {
		/**
		 * Several constants share a key. For example, AppLaunchInterstitial and AppLaunchImage
		 * both use "AppLaunchArea", and HomeScreen, Interstitial and CustomImage all use
		 * "ImageAdvertising".
		 */
		None("none",0), AppLaunchInterstitial("AppLaunchArea",1), AppLaunchImage("AppLaunchArea",2), HomeScreen("ImageAdvertising",3), Banner("BannerAdvertising",4), ListBanner("BannerAdvertising",5), Interstitial("ImageAdvertising",6), Carousel("CarouselAdvertising",7), CustomImage("ImageAdvertising", 8);
		
		public final String key;
		public final int id;
		private AdType(String k, int i){key = k; id = i;}
	};

	public static enum ClickThruType {
		InternalWeb("OPEN_INTERNAL_WEB",0), ExternalWeb("OPEN_EXTERNAL_WEB",1), Video("SHOW_VIDEO",2), BrandBlast("BRAND_BLAST",3), None("NONE",4);
		
		public final String key;
		public final int id;
		private ClickThruType(String k, int i){key = k; id = i;}
	};

	public static enum MoceanAdType {
		/**
		 * Each key names a top-level entry in the config map, read by the configForSection
		 * overloads that take this enum.
		 */
		LoadingAdType("LoadingAdType",0), HomeScreenAdType("HomeScreenAdType",1), ExpandableAdType("ExpandableAdType",2), BannerAdType("BannerAdType",3), InlineAdType("InlineAdType",4), SidecarAdType("SidecarAdType", 5), GalleryAdType("GalleryAdType", 6);
		public final String key;
		public final int id;
		private MoceanAdType(String k, int i){key = k; id = i;}
	};
	
	/**
	 * Scans in declaration order, so a shared key returns the first constant that has it:
	 * "ImageAdvertising" gives HomeScreen and "BannerAdvertising" gives Banner. An unmatched key
	 * returns null, and a null argument makes compareTo throw NullPointerException.
	 */
	public static AdType getAdTypeForKey(String s)
	{
		for (AdType ad : AdType.values()) {
			if (ad.key.compareTo(s) == 0)
				return ad;
		}
		return null;
	}
	
	/**
	 * Same scan as getAdTypeForKey; these keys are unique, so "SHOW_VIDEO" maps only to Video.
	 */
	public static ClickThruType getClickThruTypeForKey(String s)
	{
		for (ClickThruType ad : ClickThruType.values()) {
			if (ad.key.compareTo(s) == 0)
				return ad;
		}
		return null;
	}
	
	public static String getAppName() {
		return APP_NAME;
	}

	public static void setAppName(String str) {
		AdManager.APP_NAME = str;
	}
	
	public static void setConfig(HashMap<?,?> myConfig)
	{	
		config = myConfig;
	}
	
	public static HashMap<?,?> getConfig()
	{	
		return config;
	}
	
	/**
	 * Once a non-null context is stored, later calls are ignored; a first call with null leaves
	 * the slot open. getUdid and getUserAgent read this context.
	 */
	public static void setContext(Context myContext)
	{
		if (context == null)
			context = myContext;
	}
	
	public static void setOneTouchSocialVersion(String mVersion) {
        AD3_ONE_TOUCH_SOCIAL = mVersion;
    }
    
    public static void setPhotoUploadVersion(String mVersion) {
        AD3_PHOTO_UPLOAD = mVersion;
    }
   
    
    public static void setAppBlastVersion(String mVersion) {
        AD3_APP_BLAST = mVersion;
    }
	
	public static void setBridgeVersion(String mVersion) {
        AD3_BRIDGE_VERSION = mVersion;
    }
	
	/**
	 * We're a singleton, so we can keep track of ALL the current ads 
	 * @return
	 */
	public static AdManager getInstance()
	{
		if (instance == null)
		{
			if (config == null)
			{
			}
			instance = new AdManager();
		}
		
		return instance; 
	}
	
	/**
	 * Ignores sectionName and always returns true.
	 */
	public static boolean shownInterstitialForSection(String sectionName) {
		// Yes, they get interstitials
		return true;
	}

	public static boolean resetInterstitialForSection(String sectionName)
	{
		// We get interstitials!
		return true;
	}

	private AdManager() {}
	
	/**
	 * Returns device's unique id
	 * @return
	 */
	@SuppressWarnings("unused")
	public String getUdid()
	{
		// Tries identifiers in turn, each only while the result is still null: device id, SIM
		// serial, subscriber id, Wi-Fi MAC address, then a DeviceUuidFactory UUID.
		TelephonyManager tManager = (TelephonyManager) context.getSystemService(android.content.Context.TELEPHONY_SERVICE);
		String result = tManager.getDeviceId();
		
		if (result == null)
			result = tManager.getSimSerialNumber();
		
		if (result == null)
			result = tManager.getSubscriberId();
		try {
			// Any exception from the Wi-Fi lookup is logged, and the chain moves on to the UUID
			// fallback.
			if (result == null)
				result = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			Log.d(TAG, "You need to set wifi permission!");
		}
		if (result == null)
			result = new DeviceUuidFactory(context).getDeviceUuid().toString();
			
		// md5 the string
		if (result != null) {
			try{
				// Replaces the identifier with its MD5 digest in lowercase hex.
				// BigInteger.toString(16) omits leading zeros, so the string can be shorter than
				// 32 characters. If MD5 is unavailable, the raw identifier is returned instead.
				MessageDigest m = MessageDigest.getInstance("MD5");
				m.update(result.getBytes(),0,result.length());
				result = new BigInteger(1,m.digest()).toString(16);
			}catch(NoSuchAlgorithmException e) {}
		}
	
		return result;
	}
	
	/**
	 * User-Agent header. AdManager remembers the user agent once it has been set from a WebView
	 * (see setUserAgent), so you can call getUserAgent every time.
	 * 
	 * @return
	 */
	public String getUserAgent()
	{
		// Checks the cached field first, then the default shared preferences written by
		// setUserAgent. If both are empty it throws, so setUserAgent must have run on this install
		// before the first call.
		if (userAgent == null)
		{
			userAgent = PreferenceManager.getDefaultSharedPreferences(context).getString(PREFS_USER_AGENT, null);
			
			if(userAgent == null)
			{
				throw new RuntimeException("No User-Agent set in AdManager. Create a WebView in whatever loading screen activity you have, and use it to set the user agent.");
			}
		}
		
		return userAgent;
	}
	
	/**
	 * See above about user agent - this is how AdManager remembers the user agent.
	 * @param wv
	 */
	public void setUserAgent(WebView wv)
	{
		// Caches the string and persists it with commit(), which writes synchronously, so later
		// process starts can read it without a WebView.
		userAgent = wv.getSettings().getUserAgentString();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(wv.getContext());
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(PREFS_USER_AGENT, userAgent);
		edit.commit();
	}
	

	/**
	 * Sets a listener to be notified of ad click interactions.
	 * @param listener
	 */
	public void setOnAdClickListener(OnAdClickListener listener)
	{
		clickListener = new WeakReference<OnAdClickListener>(listener);
	}
	
	/**
	 * Returns true if the configured reachability host can be reached.
	 * @return
	 */
	public boolean areAdsAvailable()
	{
		try {
			// Needs setConfig to have run first. isReachable blocks the calling thread for up to
			// 1000 ms, and either lookup failure yields false.
			return InetAddress.getByName(config.get("ReachabilityHost").toString()).isReachable(1000);
		} catch (UnknownHostException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}
	
	public boolean areAdsEnabled()
	{
		try
		{
			// Uses an exact, case-sensitive match: "YES" enables ads, while "yes" or "NO" disables
			// them. A missing key makes toString throw, and the catch leaves ads enabled.
			return config.get("AdsEnabled").toString().compareTo("YES") == 0;
		}
		catch(Exception e)
		{
			return true;
		}
	}
	
	public boolean useLocation()
	{
		try
		{
			// Same test as areAdsEnabled, except that a missing or unreadable key turns location
			// off.
			return config.get("UseLocation").toString().compareTo("YES") == 0;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Add an ad to the currentAds collection.
	 * @param ad
	 */
	@Override
	public void registerAd(Initable ad)
	{
		// There is no duplicate check: registering the same ad twice adds two entries.
		currentAds.add(new WeakReference<Initable>(ad));
	}
	
	/**
	 * Walks backwards so that removing index i never shifts an entry not yet visited. It removes
	 * every entry for ad, duplicates included, and leaves collected entries for cleanUpAds.
	 */
	public void unregisterAd(Initable ad)
	{
		// currentAds holds weak references, so the entry to remove is the one referring to ad.
		for (int i = currentAds.size() - 1; i >= 0; i--)
			if (currentAds.elementAt(i).get() == ad)
				currentAds.remove(i);
	}

	/**
	 * Triggers the init method of all ads for the given section.
	 * @param sectionName
	 */
	public void initAds(String sectionName)
	{
		Log.d(TAG, "initing ads for section: " + sectionName);
		// Pruning first drops collected ads and ads without a section name. A null sectionName
		// then skips init entirely.
		cleanUpAds();
		
		if (sectionName != null)
		{
			Enumeration<WeakReference<Initable> > ads = currentAds.elements();
			while(ads.hasMoreElements())
			{
				WeakReference<Initable> r = ads.nextElement();
				Initable ad = r.get();
				
				if (ad != null)
				{  
					String adSectionName = ad.getSectionName();
					if (adSectionName != null)
					{
						// Only ads whose section equals sectionName get init(); all others are
						// left untouched.
						if (ad.getSectionName().equals(sectionName))
						{
							ad.init();
						}
					}
					else
					{
						Log.e(TAG,"ad has no section name!");
						try
						{
							// This cast exists only for diagnostics; an ad of any other class is
							// skipped silently.
							MoceanAdView myAd = (MoceanAdView)ad;
							Log.e(TAG,"adType = " + myAd.getAdTypePublic().key);
						}
						catch (ClassCastException e)
						{
							
						}
					}
				}
				else
				{	
					Log.e(TAG,"ad is null!");
				}
			}
		}
	}
	
	/**
	 * Triggers close() on all ads for this section and removes them
	 * from currentAds so they can be garbage collected.
	 * @param sectionName
	 */
	public void removeAds(String sectionName)
	{
		Log.d(TAG, "removing ads: " + sectionName);
		cleanUpAds();
		
		if (sectionName != null)
		{
			int i = 0;
			// i only advances when nothing was removed, because Vector.remove shifts the next
			// entry into slot i.
			while(i < currentAds.size())
			{
				WeakReference<Initable> r = currentAds.elementAt(i);
				Initable ad = r.get();
				if (ad != null && ad.getSectionName().equals(sectionName))
				{
					ad.close();
					// close() unregisters the ad itself; this drops an already closed one.
					currentAds.remove(r);
				}
				else
					i++;
			}
		}
	}
	
	
	/**
	 * Removes entries from currentAds whose ad has been collected or has no section name.
	 */
	public void cleanUpAds()
	{
		Log.d(TAG, "cleanUpAds");
		int i = 0;
		// Same index pattern as removeAds: after remove(i), the next entry occupies slot i, so i
		// stays put.
		while (i < currentAds.size())
		{		
			WeakReference<Initable> r = currentAds.elementAt(i);
			Initable ad = r.get();
			
			if (ad == null || ad.getSectionName() == null)
				currentAds.remove(i);
			else
				i++;
		}
		Log.d(TAG, "currentAds size = " + currentAds.size());
	}
	
	public HashMap configForSection(AdType adType)
	{
		// Starts from the map under adType's key. Banner prefers the top-level "Detail" map, and
		// ListBanner prefers its "List" child. Interstitial and any type without a branch below
		// return the map under their own key.
		HashMap sectionConfig = (HashMap)config.get(adType.key);
		HashMap parentConfig = sectionConfig;
		if (adType == AdType.Banner)
		{
			sectionConfig = (HashMap)config.get("Detail");
			if (sectionConfig == null)
				sectionConfig = parentConfig;
		}
		else if (adType == AdType.ListBanner)
		{
			// Here parentConfig is the "BannerAdvertising" map, and it must exist because get is
			// called on it directly.
			sectionConfig = (HashMap)parentConfig.get("List");
			if (sectionConfig == null)
				sectionConfig = parentConfig;
		}
		else if (adType == AdType.Interstitial)
		{
			sectionConfig = parentConfig;
		}
		else if (adType == AdType.AppLaunchImage)
		{
			sectionConfig = (HashMap)config.get("AppLaunchArea");
			if (sectionConfig == null)
				return null;
		}
		else if (adType == AdType.HomeScreen)
		{
			parentConfig = (HashMap)config.get(AdType.HomeScreen.key);
			if (parentConfig == null)
				return null;
			// HomeScreen settings live one level down, under "HomeScreen" inside the
			// "ImageAdvertising" map; a missing level returns null.
			sectionConfig = (HashMap)parentConfig.get("HomeScreen");
			if (sectionConfig == null)
				return null;
		}
		else if (adType == AdType.CustomImage)
		{
			// CustomImage returns the "CustomImageAdSections" child of "ImageAdvertising", or null
			// if that child is absent.
			sectionConfig = (HashMap)parentConfig.get("CustomImageAdSections");
		}
		if (sectionConfig != null)
		{
			return sectionConfig;
		}
		else
			return null;
	}
	
	/**
	 * Returns type-level defaults only, with no section overrides.
	 */
	public HashMap<?,?> configForSection(MoceanAdType adType) {
		return configForSection(adType, null);
	}
	
	public HashMap<?,?> configForSection(MoceanAdType adType, String section)
	{
		HashMap result = null;
		try
		{
			Object adsEnabled = config.get("AdsEnabled");
			// Any present AdsEnabled value other than "true" (ignoring case) or areAdsEnabled's
			// "YES" returns null. A missing key leaves ads on.
			if(adsEnabled != null && !Boolean.parseBoolean(adsEnabled.toString()) && adsEnabled.toString().compareTo("YES") != 0)
			{
				return null;
			}
			
			// Get the defaults
			HashMap configMap = (HashMap)config.get("Defaults");
			// The merge order sets precedence: global "Defaults", then the type's "Defaults", then
			// the section's map, each putAll overwriting earlier keys. For example, global
			// {refresh=30}, type {refresh=60} and section {refresh=90} give refresh=90; without
			// that section the value stays 60. clone() is shallow, so nested maps are shared with
			// config.
			result = (HashMap)configMap.clone();
			
			// Get the ad type configuration
			HashMap adConfig = (HashMap)config.get(adType.key);
			
			// Get the type defaults
			configMap = (HashMap)adConfig.get("Defaults");
			
			// Merge the defaults
			result.putAll(configMap);
			
			// Now, merge specific config
			if (section != null)
			{
				configMap = (HashMap)adConfig.get(section);
				if(configMap != null)
				{
					result.putAll(configMap);
				}
			}
		}
		catch(Exception e)
		{
			// Failures are caught. A missing global "Defaults" map leaves the result null, while a
			// missing type map after the clone returns the global defaults alone.
			Log.d(TAG,"Error getting Mocean ad config:",e);
		}
		return result;
	}
	
	public boolean haveAdMobPublisherID() {
		// Any non-null value under this key counts; its content is not examined.
		Object obj = config.get("adMobPublisherId");
		if (obj != null) 
			return true;
		
		return false;
	}
	
	public void clearCarouselAdControllers() {}

	/**
	 * Returns AdType.None.id, which is 0.
	 */
	public int launchAdType() {return AdManager.AdType.None.id;} // none
	
	public void prepareAppLaunchVideo() {}

	public void showVideoAdForAppLaunch() {}

	public void recordFirstRunWithConversionServer(Context context, String packagename)
	{
		// A missing "ConversionTracking" entry falls back to the built-in default URL; any other
		// value is used through toString().
		Object defaultURLObject = config.get("ConversionTracking");
		String defaultURL = null;
		if (defaultURLObject == null)
		{
			defaultURL = DEFAULT_CONVERSION_TRACKER_INSTALL_URL;
		}
		else
		{
			defaultURL = defaultURLObject.toString();
		}
		
		try
		{
			final String APP_CODE = "app_code";
			final String DEVICE_ID = "deviceid";
			final String PLATFORM = "platform";
			
			// The package name and platform text are URL-encoded, which turns spaces into '+'. The
			// device id from getUdid is inserted unencoded.
			final String PACKAGE_NAME = URLEncoder.encode(packagename,DEFAULT_ENCODING);
			final String UDID = getUdid();
			final String PHONE_MANUFACTURER = Build.MANUFACTURER;
			final String PHONE_MODEL = Build.MODEL;
			final String PHONE_FINGERPRINT = Build.FINGERPRINT;
			final String PHONE_PLATFORM_INFO = URLEncoder.encode(String.format("%s %s %s", PHONE_MANUFACTURER, PHONE_MODEL, PHONE_FINGERPRINT),DEFAULT_ENCODING);
			
			// For example, package com.example.app gives
			// app_code=com.example.app&deviceid=<hash>&platform=Maker+Model+<encoded fingerprint>,
			// which is then appended after '?' to the base URL.
			String sUrl = String.format("%s=%s&%s=%s&%s=%s",
						APP_CODE, PACKAGE_NAME,
						DEVICE_ID, UDID,
						PLATFORM, PHONE_PLATFORM_INFO);
			
			sUrl = defaultURL + "?" + sUrl;
			Log.d(TAG, "Recording first run, url:" + sUrl);
			// The request runs asynchronously. The IOException catch only covers encoding
			// failures; network errors are logged inside HitTrackerTask.
			hitTrackingURL(sUrl);
		}
		catch(IOException e)
		{
			
		}
	}
	
	@Override
	public void hitTrackingURL(String urlString)
	{
		// Storing the task in runningTasks keeps a strong reference to it until onPostExecute
		// removes it. AsyncTask requires execute() to be called on the main thread.
		HitTrackerTask tracker = new HitTrackerTask(urlString,this);
		runningTasks.add(tracker);
		tracker.execute();
	}
	
	/**
	 * Replaces the given banner ad with an expandable ad. If the expandable ad fails to load,
	 * a new banner ad is requested in its place.
	 * @param parent
	 * @param oldAd
	 * @param sectionName
	 */
	public void swapInterstitialForBannerWithFallback(final ViewGroup parent, final BannerAdView oldAd, final String sectionName)
	{
		// Detaches oldAd from its own parent, which need not be parent, then puts an expandable
		// view with the same layout params and id into parent. The new view is not init()ed here,
		// and its failure listener hands off to getNewBannerAd.
		Log.d(TAG, "Removing ad: " + oldAd.getClass().getName());
		((ViewGroup)oldAd.getParent()).removeView(oldAd);
		
		final ExpandableAdView newAd = new ExpandableAdView(oldAd.getContext());
		
		newAd.setOnAdLoadResultListener(new MoceanAdView.OnAdLoadResultListener() {
			
			public void onSuccess() {
				Log.d(TAG, "Ad success");
				
			}
			
			public void onFailure(String text) {
				Log.d(TAG, "Ad failure; requesting an expandable ad (via swapInterstitialForBannerWithFallback)");
				// Swap the ad on the main thread
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					
					public void run() {
						getNewBannerAd(parent, newAd, sectionName);
						
					}
				});
			}
		});
	
		newAd.setLayoutParams(oldAd.getLayoutParams());
		newAd.setId(oldAd.getId());
		newAd.setSectionName(sectionName);
		parent.addView(newAd);
		
		// The old ad is dropped from the registry last, after its replacement is attached.
		unregisterAd(oldAd);

	}
	
	/**
	 * Swaps out an interstitial ad, and replaces it with a sidecar ad. If the sidecar ad fails, a leader ad
	 * is displayed, anchored to the view that is passed in.
	 * @param parent
	 * @param oldAd
	 * @param fallbackAdAnchor
	 * @param sectionName
	 */
	public void swapInterstitialForSidecarFallbackToLeader(final ViewGroup parent, final SidecarAdView oldAd, final View fallbackAdAnchor, final String sectionName)
	{
		Log.d(TAG, "Removing ad: " + oldAd.getClass().getName());
		((ViewGroup)oldAd.getParent()).removeView(oldAd);
		
		// This is the tablet expandable view. On failure the chain continues to getNewSidecarAd
		// and, if that fails too, to getLeaderAd.
		final com.renravel.adslib.mocean.tablet.ExpandableAdView newAd = new com.renravel.adslib.mocean.tablet.ExpandableAdView(oldAd.getContext());
		newAd.setSectionName(sectionName);
		newAd.setOnAdLoadResultListener(new MoceanAdView.OnAdLoadResultListener() {
					
			public void onSuccess() {
				Log.d(TAG, "Ad success");
				
			}
			
			public void onFailure(String text) {
				Log.d(TAG, "Ad failure; requesting a sidecar ad (via swapInterstitialForSidecarFallbackToLeader)");
				// Swap the ad on the main thread
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					
					public void run() {
						// Reads the section from newAd when the Runnable runs, rather than from
						// the captured parameter.
						getNewSidecarAd(parent, newAd, fallbackAdAnchor, newAd.getSectionName());
						
					}
				});
			}
		});
	
		newAd.setLayoutParams(oldAd.getLayoutParams());
		newAd.setId(oldAd.getId());
		newAd.setSectionName(sectionName);
		parent.addView(newAd);
		
		unregisterAd(oldAd);
	}
	
	public void getNewBannerAd(final ViewGroup parent, final MoceanAdView oldAd, final String sectionName)
	{
		try
		{
			Log.d(TAG, "Removing ad: " + oldAd.getClass().getName());
			((ViewGroup)oldAd.getParent()).removeView(oldAd);

			// oldAd.removeAd() is called only after the view is detached, and its result is passed
			// to the new banner's constructor.
			final BannerAdView newAd = new BannerAdView(oldAd.getContext(),oldAd.removeAd());
			
			try
			{
			// Reset the top margin when the old layout params carry margins; otherwise reuse them as they are.
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)oldAd.getLayoutParams();
			// This params object is the one oldAd holds, so the reset also changes oldAd's params.
			params.topMargin = 0;
			newAd.setLayoutParams(params);
			}
			catch(Exception e)
			{
				newAd.setLayoutParams(oldAd.getLayoutParams());
			}
			
			newAd.setId(oldAd.getId());
			newAd.setSectionName(sectionName);
			parent.addView(newAd);
			
			unregisterAd(oldAd);
			
			// Unlike the swap methods, this one starts loading right away through init().
			newAd.init();
		}
		catch(Exception e)
		{
			// Any failure, such as oldAd already having no parent, is logged, and the replacement
			// stops wherever it had got to.
			Log.d(TAG,"Exception trying to get new ad:",e);
		}
	}

	public void getNewSidecarAd(final ViewGroup parent, final MoceanAdView oldAd, final View fallbackAdAnchor, final String sectionName)
	{
		try
		{
			Log.d(TAG, "Removing ad: " + oldAd.getClass().getName());
			((ViewGroup)oldAd.getParent()).removeView(oldAd);

			// The sidecar's failure listener falls back to a leader banner through getLeaderAd,
			// using the same anchor.
			final SidecarAdView newAd = new SidecarAdView(oldAd.getContext(),oldAd.removeAd());
			newAd.setSectionName(sectionName);
			newAd.setOnAdLoadResultListener(new MoceanAdView.OnAdLoadResultListener() {
				
				public void onSuccess() {
					Log.d(TAG, "Ad successful");
					
				}
				
				public void onFailure(String text) {
					Log.d(TAG, "Ad failure; requesting a leader ad (via getNewSidecarAd)");
					// Swap the ad on the main thread
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable() {
						public void run() {
							getLeaderAd(parent, newAd, fallbackAdAnchor);
						}
					});
				}
			});
			
			try
			{
			// Reset the left margin when the old layout params carry margins; otherwise reuse them as they are.
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)oldAd.getLayoutParams();
			params.leftMargin = 0;
			newAd.setLayoutParams(params);
			}
			catch(Exception e)
			{
				newAd.setLayoutParams(oldAd.getLayoutParams());
			}
			
			newAd.setId(oldAd.getId());
			newAd.setSectionName(sectionName);
			parent.addView(newAd);
			
			unregisterAd(oldAd);
			
			newAd.init();
		}
		catch(Exception e)
		{
			Log.d(TAG,"Exception trying to get new ad:",e);
		}
	}

	protected void getLeaderAd(final ViewGroup parent, final MoceanAdView oldAd, final View fallbackAdAnchor)
	{
		try
		{
			Log.d(TAG, "Removing ad: " + oldAd.getClass().getName());
			((ViewGroup)oldAd.getParent()).removeView(oldAd);

			final com.renravel.adslib.mocean.tablet.BannerAdView newAd = new com.renravel.adslib.mocean.tablet.BannerAdView(oldAd.getContext(),oldAd.removeAd());
			newAd.setSectionName(oldAd.getSectionName());
			// Layout params come from fallbackAdAnchor rather than oldAd, so the leader takes the
			// anchor's position and shares the anchor's params object.
			newAd.setLayoutParams(fallbackAdAnchor.getLayoutParams());
			newAd.setId(oldAd.getId());
			newAd.setSectionName(oldAd.getSectionName());
			parent.addView(newAd);
			
			unregisterAd(oldAd);
			
			newAd.init();
		}
		catch(Exception e)
		{
			Log.d(TAG,"Exception trying to get new ad:",e);
		}
	}
	
	public void initNewAd(final ViewGroup parent, final Class<? extends MoceanAdView> newAdClass, final View anchor, final Context context, final String sectionName)
	{
		MoceanAdView newAd;
		try {
			// getConstructor finds only a public constructor taking Context. A class without one
			// throws NoSuchMethodException, which is logged, and no view is added.
			newAd = newAdClass.getConstructor(Context.class).newInstance(context);
			// The new view is given no id here, and this method does not call registerAd.
			newAd.setLayoutParams(anchor.getLayoutParams());
			parent.addView(newAd);
			newAd.setSectionName(sectionName);
			newAd.init();
		} catch (Exception e) {
			Log.d(TAG, "Unable to create new ad", e);
		}

	}
	
	protected void registerAdClick(ClickThruType type)
	{
		try
		{
			// A listener that was never set or has been collected makes this throw
			// NullPointerException, which is swallowed, so the click goes unreported.
			clickListener.get().onAdClick(type);
		}
		catch(Exception e) {}
	}
	
	public interface OnAdClickListener
	{
		public void onAdClick(ClickThruType type);
	}
	
	// Task that takes care of hitting tracker URLs
	protected class HitTrackerTask extends AsyncTask<Void, Void, Void>
	{
		private String url;
		/**
		 * Both doInBackground and onPostExecute dereference this weak reference to the manager.
		 */
		private WeakReference<AdManager> ref;
		
		public HitTrackerTask(String url, AdManager manager)
		{
			this.url = url;
			this.ref = new WeakReference<AdManager>(manager);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try
			{
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost req = new HttpPost(url);
				// getUserAgent throws when no user agent was ever stored; the catch below logs
				// that, and no request is sent.
				req.setHeader("User-Agent", ref.get().getUserAgent());
				HttpResponse response = httpclient.execute(req);
				
				Log.d(TAG, "Tracking hit, url:" + this.url + " response:" + response.toString());
				httpclient.getConnectionManager().shutdown();
			}
			catch(Exception e)
			{
				Log.d(TAG, "Problem hitting thrid-party tracker:",e);
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... progress)
		{
			
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// Runs on the main thread after doInBackground and removes the task from runningTasks
			// whether or not the request succeeded.
			ref.get().runningTasks.remove(this);
		}
	}

	/**
	 * @return the number of ads in currentAds
	 */
	public int getCount()
	{
		// Counts raw entries, including ones whose ad has been collected but not yet pruned.
		return currentAds.size();
	}
	
	public int getCount(String sectionName)
	{
		int count = 0;
		
		// A null sectionName gives 0. Collected entries are skipped, and each duplicate
		// registration counts separately.
		if (sectionName != null)
		{
			for(WeakReference<Initable> r : currentAds)
			{
				Initable ad = r.get();
				if (ad != null && ad.getSectionName().equals(sectionName))
					count++;
			}
		}
		
		return count;
	}

}
