package com.renravel.corelib;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.urbanairship.push.PushManager;
import com.renravel.adslib.AdManager;
import com.renravel.adslib.AdMediaCache;
import com.renravel.caching.MediaCache;
import com.renravel.database.ContentDatabaseManager;
import com.renravel.database.DatabaseFTUIException;
import com.renravel.database.DatabaseManager;
import com.renravel.database.DatabaseMidUpdateException;
import com.renravel.database.DatabaseUpdateException;
import com.renravel.database.DatabaseUpdateListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import xmlwise.Plist;
import xmlwise.XmlParseException;

/**
 * Essential app functions.
 * 
 * This base class should only define methods necessary to initialize
 * the application and its advanced features, such as database syncronization.
 * 
 * This class should contain no layout-specific logic or things
 * directly needed in the user interface. If so, that should go
 * in the sub-class.
 *
 */
public class RenravelApplicationBase extends Application implements SharingUtil.FacebookClientProvider {
    private static final String TAG = "RenravelApplicationBase";

    private static final String PREFS_FIRST_RUN_DATE = "firstRunDate";
    private static final String PREFS_FIRST_RUN = "firstRun";
    private static final String PREFS_REVIEW_PROMPT_SHOWN = "revPromptShown";

    private static final String DEFAULT_PARSED_CONFIG_NAME = "parsedconfig";

    private DatabaseUpdateListener dbListener;

    /**
     * A weak reference lets a finished activity be collected. Callers must expect get() to return
     * null.
     */
    private static WeakReference<RenravelActivityBase> currentActivity;

    /**
     * Content database manager
     */
    protected ContentDatabaseManager database;

    private SharedPreferences prefs;
    private Timer reviewPromptTimer;

    private String configDBName;
    private String configPlistName;
    private String contentDBName;
    private String packagename;

    /**
     * Cached Facebook client
     */
    private Facebook facebookClient = null;

    /**
     * Cached fonts
     */
    protected HashMap<String, Typeface> fonts;

    /**
     * This is the config file stored as a raw resource
     */
    protected int rawDBId;

    /**
     * Whether the application has been initialized
     */
    protected boolean isInited = false;

    /**
     * Sets current activity. Should be called by subclasses of RenravelActivityBase
     */
    protected static void setCurrentActivity(RenravelActivityBase current) {
        currentActivity = new WeakReference<RenravelActivityBase>(current);
    }

    /**
     * Returns current activity.
     */
    public static RenravelActivityBase getCurrentActivity() {
        return currentActivity == null ? null : currentActivity.get();
    }

    /**
     * Static helpers receive this context during construction, before onCreate(), so they can be
     * used from the earliest application callbacks.
     */
    public RenravelApplicationBase() {
        // Initialize shared contexts
        ConfigManager.setContext(this);
        AdMediaCache.setContext(this);
        MediaCache.setContext(this);
        AdManager.setContext(this);
        Metrics.setContext(this);
        PushManager.setContext(this);
    }

    public void onTerminate() {
        super.onTerminate();
    }
    
    /**
     * Any exception, including an application with no metadata bundle, leaves the default key
     * "settings_android".
     */
    public String getSettingsKey() {
        String key = "settings_android";
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(
                    packagename, PackageManager.GET_META_DATA);
            String keyMeta = appInfo.metaData.getString("settings_key");
            if (keyMeta != null) {
                key = keyMeta;
            }
        } catch (Exception e) {
        }
        return key;
    }
    
    /**
     * Falls back to this application's own package name when the "conversion_tracker_bundle_id"
     * metadata is absent or cannot be read.
     */
    public String getConversionPackageName() {
        String conversionPackage = getPackageName();
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(
                    getPackageName(), PackageManager.GET_META_DATA);
            String metaValue = appInfo.metaData.getString("conversion_tracker_bundle_id");
            if (metaValue != null) {
                conversionPackage = metaValue;
            }
        } catch (Exception e) {
        }
        return conversionPackage;
    }
    
    /**
     * Name of the parsed config to be used for the initial DB install
     */
    protected String getParsedConfigName() {
        return DEFAULT_PARSED_CONFIG_NAME;
    }
    
    /* (non-Javadoc)
     * @see android.app.Application#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();

        AdManager.setPhotoUploadVersion("1.0");
        AdManager.setOneTouchSocialVersion("1.0");
        AdManager.setAppBlastVersion("1.0");

        packagename = getPackageName();

        // Determine filenames
        configDBName = "/" + getPackageName() + ".config.db";
        configPlistName = "/" + getPackageName() + "config.plist";
        contentDBName = "/" + getPackageName() + ".content.db";

        prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);

        // Only SQLiteException is turned into an unrecoverable error here. Other failures while
        // loading the config propagate out of onCreate.
        try {
            // Resolve the raw resource holding the parsed config
            int managerDefaultId = getResources().getIdentifier(getParsedConfigName(), "raw", getPackageName());
            loadConfigurationDatabase(managerDefaultId);
        } catch (SQLiteException ex) {
            Log.e(TAG, ex.toString());
            setUnrecoverableError(getResources().getString(R.string.cantLoadConfig));
        }
    }

    /**
     * Records the first run and schedules the review prompt if needed.
     */
    public void init() {
        AdManager.getInstance().packageName = getConversionPackageName();
        Editor editor = prefs.edit();
        
        // The flag is committed before the conversion server is contacted, so the first run is
        // recorded only once for as long as these preferences persist.
        if (isFirstRun()) {
            editor = prefs.edit();
            editor.putBoolean(PREFS_FIRST_RUN, false);
            editor.putLong(PREFS_FIRST_RUN_DATE, new Date().getTime());
            editor.commit();

            AdManager.getInstance().recordFirstRunWithConversionServer(this, getConversionPackageName());
        }

        checkForReviewPrompt();
    }

    public DatabaseManager getDatabaseManager() {
        // Created lazily on first use, and the same instance is kept for later update calls.
        if (database == null) {
            database = new ContentDatabaseManager(this, getContentDBPath());
        }
        return database;
    }

    public boolean isFirstRun() {
        return prefs.getBoolean(PREFS_FIRST_RUN, true);
    }

    public long getFirstRunDate() {
        return prefs.getLong(PREFS_FIRST_RUN_DATE, new Date().getTime());
    }

    public boolean getReviewPromptShown() {
        return prefs.getBoolean(PREFS_REVIEW_PROMPT_SHOWN, false);
    }

    public void setReviewPromptShown(boolean value) {
        Editor editor = prefs.edit();
        editor.putBoolean(PREFS_REVIEW_PROMPT_SHOWN, value);
        editor.commit();
    }

    public boolean getInited() {
        return isInited;
    }

    public String getConfigDBPath() {
        // Unlike getContentDBPath(), this first removes a symlinked cache directory before
        // building the path.
        CacheDirUtility.removeSymLinkedCacheDir(this);
        File externalCache = getCacheDir();
        return externalCache.getAbsolutePath() + configDBName;
    }

    public String getContentDBPath() {
        File externalCache = getCacheDir();
        return externalCache.getAbsolutePath() + contentDBName;
    }

    /**
     * Copies the bundled raw config database into the cache directory and reads the first row of
     * the blobs table as a plist. onInterimDatabaseUpdateComplete() runs even when there is no row
     * or the XML fails to parse.
     */
    private void loadConfigurationDatabase(int rawDatabaseID) {
        if (prefs == null) {
            prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        }

        String configDatabasePath = getConfigDBPath();
        // Try and copy default db
        MediaCache.loadFileFromRaw(getResources().openRawResource(rawDatabaseID), configDatabasePath);

        // Access
        SQLiteDatabase db = SQLiteDatabase.openDatabase(configDatabasePath, null, SQLiteDatabase.OPEN_READWRITE);

        // Query
        SQLiteCursor result = (SQLiteCursor) db.rawQuery("select data from blobs where 1", null);
        byte[] rawBytes = null;
        if (result.moveToFirst()) {
            rawBytes = result.getBlob(result.getColumnIndex("data"));
            try {
                @SuppressWarnings("unchecked")
                HashMap<String, Object> config = (HashMap<String, Object>) Plist.fromXml(new String(rawBytes));
                ConfigManager.getInstance().configureWithHashMap(config, true);

                // Attempt to get the android specific ad data. If not available, get regular ad data
                @SuppressWarnings("unchecked")
                HashMap<String, Object> ads = (HashMap<String, Object>) ConfigManager.getInstance().hashmapForKey(
                        "AndroidAdvertising");
                // Platform-specific ad settings take precedence; the generic "Advertising" block
                // is only a fallback.
                if (ads == null)
                    ads = (HashMap<String, Object>) ConfigManager.getInstance().hashmapForKey("Advertising");
                AdManager.setConfig(ads);
            } catch (XmlParseException ex) {
                Log.d(TAG, "Problem parsing XML.", ex);
            }
        }
        result.close();
        db.close();
        onInterimDatabaseUpdateComplete();
    }

    /**
     * Called after the bundled configuration database has been loaded.
     */
    protected void onInterimDatabaseUpdateComplete() {
    };

    /**
     * Complex update core database trying to syncronize.
     * 
     * @param forceUpdate make the update be forced
     * @param listener will be automatically subscribed to completion events and
     *            broadcast them
     * @throws MalformedURLException
     * @throws DatabaseFTUIException
     * @throws DatabaseMidUpdateException
     * @throws DatabaseUpdateException
     */
    public AsyncTask updateCoreDatabase(Boolean forceUpdate, DatabaseUpdateListener listener)
            throws DatabaseUpdateException, DatabaseMidUpdateException, DatabaseFTUIException, MalformedURLException {
        AsyncTask updateTask = null;
        Object configDB = ConfigManager.getInstance().configForKey("ConfigDatabase");
        
        // The exact-class check rejects any other Map type, including HashMap subclasses. A
        // missing "DatabaseURL" entry makes toString() throw NullPointerException rather than
        // reaching the failure branch.
        if (configDB != null && configDB.getClass() == HashMap.class) {
            @SuppressWarnings("rawtypes")
            Object dbUrl = ((HashMap) configDB).get("DatabaseURL");
            updateTask = updateCoreDatabase(dbUrl.toString(), forceUpdate, listener);
        } else {
            // On a missing or mis-typed "ConfigDatabase" entry, the listener is told of the
            // failure synchronously and null is returned instead of a task.
            listener.onUpdateFail(new Exception("Config DB failure"));
        }
        
        return updateTask;
    }

    /**
     * Update core database from particular URL.
     * 
     * @param dbUrl what url to download database from
     * @param forceUpdate an overriding force update the database
     * @param listener will be automatically subscribed to completion events and
     *            broadcast them
     * @throws DatabaseFTUIException
     * @throws DatabaseMidUpdateException
     * @throws MalformedURLException
     * @throws DatabaseUpdateException
     */
    protected AsyncTask updateCoreDatabase(String dbUrl, Boolean forceUpdate, DatabaseUpdateListener listener)
            throws DatabaseUpdateException, DatabaseMidUpdateException, DatabaseFTUIException, MalformedURLException {
        AsyncTask updateTask = null;
        if (dbUrl != null) {
            Log.d(TAG, String.format("Syncing database from %s", dbUrl));
            // A single field holds the outer listener, so callbacks from an earlier update still
            // in flight are forwarded to whichever listener was passed last.
            this.dbListener = listener;
            getDatabaseManager();
            // getDatabaseManager() was called just above so that database is non-null here.
            updateTask = database.updateWithURL(dbUrl, forceUpdate, new DatabaseUpdateListener() {
                public void onStartUpdate() {
                    dbListener.onStartUpdate();
                }

                public void onUpdateProgress(float percentComplete) {
                    dbListener.onUpdateProgress(percentComplete);
                }

                public void onUpdateComplete(ContentDatabaseManager updatedDb) {
                    try {
                        updatedDb.openConnection();
                        String key = getSettingsKey();
                        // The key comes from manifest metadata, so it is escaped and quoted before
                        // being put into the SQL text. If that row is absent, the generic
                        // 'settings' row is tried next.
                        SQLiteCursor c = updatedDb.query("select data from blobs where name = "
                                + DatabaseUtils.sqlEscapeString(key));
                        if (!c.moveToFirst()) {
                            c.close();
                            c = updatedDb.query("select data from blobs where name = 'settings'");
                            if (!c.moveToFirst()) {
                                //No settings found
                                c.close();
                                updatedDb.closeConnection();
                                
                                // This is a RuntimeException, not an SQLiteException, so it
                                // escapes this callback instead of being routed to onUpdateFail.
                                // The connection is closed first.
                                throw new RuntimeException("Settings row not found in woven app!");
                            }
                        }
                        
                        byte[] bytes = c.getBlob(0);
                        try {
                            @SuppressWarnings("unchecked")
                            HashMap<String, Object> config = (HashMap<String, Object>) Plist.fromXml(new String(
                                    bytes));
                            ConfigManager.getInstance().configureWithHashMap(config, true);
                            // The new configuration is applied in memory before being written to
                            // disk. A write failure is ignored and does not stop the update.
                            persistToConfigPlist();

                            // Attempt to get the android specific ad data. If not
                            // available, get regular ad data
                            @SuppressWarnings("unchecked")
                            HashMap<String, Object> ads = (HashMap<String, Object>) ConfigManager.getInstance()
                                    .hashmapForKey("AndroidAdvertising");
                            if (ads == null)
                                ads = (HashMap<String, Object>) ConfigManager.getInstance().hashmapForKey("Advertising");
                            AdManager.setConfig(ads);
                        } catch (XmlParseException ex) {
                            // Settings that do not parse leave the config as it was, which is
                            // told as a failed update.
                            c.close();
                            updatedDb.closeConnection();
                            dbListener.onUpdateFail(ex);
                            return;
                        }
                        c.close();
                        updatedDb.closeConnection();
                        dbListener.onUpdateComplete(updatedDb);
                    } catch (SQLiteException sqlE) {
                        dbListener.onUpdateFail(sqlE);
                    }
                }

                public void onUpdateFail(Exception exception) {
                    dbListener.onUpdateFail(exception);
                };
            });
        } else {
            listener.onUpdateFail(new Exception("Config DB failure"));
        }
        
        return updateTask;
    }

    /**
     * Persists new configuration (which was acquired through database update)
     * back to the raw configuration file.
     */
    private void persistToConfigPlist() {
        // Store plist for next run
        File plistFile = new File(getFilesDir() + configPlistName);
        BufferedOutputStream file = null;

        try {
            plistFile.createNewFile();
            // Writes go through an 8 KiB buffer, so the byte-by-byte loop does not hit the file
            // for each byte. FileOutputStream truncates any existing plist, so the createNewFile()
            // result does not matter.
            file = new BufferedOutputStream(new FileOutputStream(plistFile), 8 * 1024);
            // String.getBytes() uses the platform default charset.
            byte[] plistBytes = ConfigManager.getInstance().getRawPlist().getBytes();
            for (int i = 0, l = plistBytes.length; i < l; i++) {
                file.write(plistBytes[i]);
            }
            file.flush();
            file.close();
        } catch (IOException ex) {
            // The file is closed even when a write fails.
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Checks if review prompt is necessary
     */
    private void checkForReviewPrompt() {
        if (!getReviewPromptShown()) {
            @SuppressWarnings("unchecked")
            HashMap<Object, Object> data = (HashMap<Object, Object>) ConfigManager.getInstance().hashmapForKey(
                    "Review");
            if (data != null) {
                // Timespan and Delay are in seconds and are converted to milliseconds. For
                // example, Timespan 86400 gives 86,400,000 ms, one day after the first run. A
                // missing key throws NullPointerException; a non-numeric value throws
                // NumberFormatException.
                long timeSpan = Long.parseLong(data.get("Timespan").toString()) * 1000L;
                long currentTime = new Date().getTime();
                // Before init() has stored a first-run date, getFirstRunDate() returns the current
                // time, so the elapsed time is zero.
                if (currentTime - getFirstRunDate() >= timeSpan) {
                    long delay = Long.parseLong(data.get("Delay").toString()) * 1000L;
                    this.reviewPromptTimer = new Timer();
                    // TimerTask runs on the timer's own thread, so the dialog is posted to the
                    // activity's handler to run on its thread. If no activity is current when it
                    // fires, nothing is recorded and the prompt stays eligible on a later init().
                    reviewPromptTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The weak reference is read once per check, so an activity collected
                            // in between is not dereferenced.
                            RenravelActivityBase activity = getCurrentActivity();
                            if (activity != null) {
                                // The flag is stored before the dialog is posted, so the prompt is
                                // not scheduled again even if the dialog never appears.
                                setReviewPromptShown(true);
                                activity.getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // REVIEW_DIALOG must be handled by the activity's dialog
                                        // creation.
                                        RenravelActivityBase current = getCurrentActivity();
                                        if (current != null)
                                            current.showDialog(RenravelActivityBase.REVIEW_DIALOG);
                                    }
                                });
                            }
                        }
                    }, new Date((currentTime + delay)));
                }
            }
        }
    }
    
    /**
     * Load a font and cache it
     * @param tv - text view into which the font will be loaded
     * @param name - the name of the font in the package
     */
    public void setFont(TextView tv, String name) {
        // Typefaces are cached by asset name, so each font file is loaded from assets only once
        // per process.
        if (fonts == null) {
            fonts = new HashMap<String, Typeface>();
        }
        Typeface typeface = fonts.get(name);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(getAssets(), name);
            fonts.put(name, typeface);
        }
        tv.setTypeface(typeface);
    }
    
    public Facebook getFacebookClient() {
        // The client is built once from the "Facebook" config block and cached. Later
        // configuration changes do not affect it, and a missing block throws NullPointerException.
        if (facebookClient == null) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> facebookConfig = (HashMap<String, Object>) ConfigManager.getInstance().hashmapForKey("Facebook");
            String appId;
            Boolean inProd = (Boolean) facebookConfig.get("InProduction");
            // With an "InProduction" flag, the production or test id is chosen from it. Without
            // the flag, the single "AppId" entry is used.
            if (inProd !=  null) {
                boolean inprod = inProd.booleanValue();
                if (inprod) {
                    appId = (String) facebookConfig.get("ProdAppId");
                }
                else {
                    appId = (String) facebookConfig.get("TestAppId");
                }
            }
            else {
                Log.w(TAG, "Only one facebook configuration! You should create a debug and production.");
                appId = (String) facebookConfig.get("AppId");
            }
            facebookClient = new Facebook(appId);
        }
        return facebookClient;
    }

    /**
     * If there was an error during application startup, this variable is not
     *    null and contains the message to be displayed.
     */
    protected String getUnrecoverableError() {
        return unrecoverableError;
    }
    
    protected void setUnrecoverableError(String message) {
        unrecoverableError = message;
    }
    
    private String unrecoverableError = null;    
    
    
}
