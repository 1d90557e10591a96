package com.renravel.database;

import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.renravel.caching.MediaCache;
import com.renravel.caching.TextfileListener;
import com.renravel.corelib.ConfigManager;
import com.renravel.woven.ContentItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

/**
 * Database management functions and utilities including open/close, simple queries, version management, and updating.<br/><br/>
 *<br/>
 * The default update timeout is 6 hours, unless one is specified in the config file.<br/><br/>
 *<br/>
 * If the update fails, the update will attempt to restore the last known good database.
 */
public class ContentDatabaseManager implements DatabaseManager
{
	private static final String TAG = "ContentDatabaseManager";
	/**
	 * 1000*60*60*6 = 21,600,000 ms, which fits in an int. It applies only when SyncPeriod is
	 * missing or not an Integer.
	 */
	private static final int DEFAULT_TIMEOUT = 1000*60*60*6; // milliseconds * sec * min * hours

	private String dbPath;
	private String gzPath;
	private String gunzipTempPath;
	private boolean updateInProgress = false;
	private DatabaseUpdateListener listener;
	private SQLiteDatabase db;
	private Context context;
	private SQLiteCursor cursor;
	
	public ContentDatabaseManager( Context ctx, String dbPath ) {
		context = ctx;
		// Decompression writes to this temp path and is then renamed onto dbPath. If gunzip fails,
		// the current database file stays untouched.
		gunzipTempPath = dbPath + ".temp";
		this.dbPath = dbPath;
	}
	
	
	/** Returns the SQLiteDatabase. If one is not open already, <code>{@link ContentDatabaseManager#openConnection()}</code> will be called. */
	public SQLiteDatabase getDB() throws SQLiteException
	{
		// Opens read-only when nothing is open. closeConnection() nulls db, so the next call
		// reopens it.
		if (db == null) {
			openConnection();
		}
		
		return db;
	}
	
	public long getMaximumSize()
	{
		// This opens and closes its own connection, so db is null afterwards even if a connection
		// was open before.
		openConnection();
		long result = db.getMaximumSize();
		closeConnection();
		
		return result;
	}
	
	/**
	 * Checks if the remote database file is out of date.
	 * @return true if the database file is out of date, or if the file does not yet exist.
	 */
	public boolean isOutOfDate()
	{	
		// Get timeout from config: ConfigDatabase.SyncPeriod (seconds)
		int timeout;
		
		HashMap cfg = ConfigManager.getInstance().hashmapForKey("ConfigDatabase");
		
		try {
			// SyncPeriod is in seconds. For example, 3600 becomes 3,600,000 ms.
			timeout = (((Integer)cfg.get("SyncPeriod")).intValue()) * 1000;
			Log.d(TAG, "SyncPeriod found in config: " + String.valueOf(timeout));
		}
		catch (ClassCastException | NullPointerException ex) {
			timeout = DEFAULT_TIMEOUT; // default to 6 hours
			Log.d(TAG, "Using default timeout: " + String.valueOf(timeout));
		}
		
		
		// get the modification date of the local cached copy
		boolean result = true;
		
		try {
			// Computed once and then reused. updateWithURL overwrites it with the path for the URL
			// it downloads.
			if (gzPath == null)
				gzPath = getCachedGZpath(new URL((String)cfg.get("DatabaseURL")));
		}
		catch (Exception ex) {
			gzPath = "";
			Log.d(TAG, "Could not determine gzPath.");
		}
		
		File gz = new File(gzPath);
		
		// A missing gz file means the database counts as out of date.
		if (gz.exists()) {
			long lastMod = gz.lastModified();
			long age = (new Date().getTime()) - lastMod;
			Log.d(TAG, "is out of date? age:" + String.valueOf(age) + ", timeout:" + String.valueOf(timeout));
			// The age is measured from the gz file's modification time. An age equal to the
			// timeout counts as stale.
			result = (age >= timeout);
		}

		return result;
	}
	
	public boolean dbExists()
	{
		File db = new File(dbPath);
		
		return db.exists();
	}
	
	/** Path of the cached gz download for the given URL. */
	private String getCachedGZpath( URL dbUrl )
	{
		String safefilename = MediaCache.getSafeFilename(dbUrl);
		return context.getCacheDir().getAbsolutePath() + "/" + safefilename;
	}
	
	private String getLastKnownGoodDBPath()
	{
		return context.getFilesDir().getAbsolutePath() + "/LKG_content.db";
	}
	
	
	/**
	 * Downloads the database file from the specified URL.
	 * 
	 * @param myListener Listener that recieves completion / progress
	 * @param forceRefresh if true then updateWithURL will always be downloaded from the server
	 */
	public AsyncTask updateWithURL(String dbUrl, boolean forceRefresh, DatabaseUpdateListener myListener) throws DatabaseUpdateException, DatabaseMidUpdateException, DatabaseFTUIException, MalformedURLException
	{
		// Blocks overlapping updates. The flag is cleared by the offline branch below,
		// onSuccessfulUpdate and onFailedUpdate.
		if (updateInProgress)
			throw new DatabaseMidUpdateException("Already updating");
		
		URL url = new URL(dbUrl);
		updateInProgress = true;
		listener = myListener;
		
		gzPath = getCachedGZpath(url);
		AsyncTask async = null;
		File gz = new File(gzPath);
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		
		// Offline, both outcomes are thrown, so the listener is never called.
		// DatabaseUpdateException means a usable local database, either current or restored from
		// last known good. DatabaseFTUIException means there is none.
		if (ni == null || !ni.isConnected()) {
			// no internet, can we use an existing version
			
			updateInProgress = false;
			
			if (isValidContentDB() || restoreLastKnownGoodDB())
				throw new DatabaseUpdateException("Offline, use cached content");
			else
				throw new DatabaseFTUIException("No connectivity, can't launch app");
		}
		else if (isOutOfDate() || forceRefresh) 
		{
			// nuke out of date gz so we will get a new one
			// ok because local copies of database are updated at the same time as gz
			gz.delete();
			
			// Success gunzips the download into dbPath. Failure restores the last known good copy
			// before notifying the listener.
			async = MediaCache.getInstance().asyncTextfileForURL(url, new TextfileListener() {

				public void onTextLoadSuccess(String textfile, String pathToFile) {
					onContentDBDownloadComplete(true);
				}

				public void onTextLoadProgress(float completed) {					
					listener.onUpdateProgress(completed);
				}

				public void onTextLoadFail() {
					onFailedUpdate(new Exception("MediaCache couldn't load database."));
				}
			}, true);
		}
		else 
		{
			// The cached gz is fresh, so the download and gunzip are skipped and the database
			// already at dbPath is used. No task is returned.
			onContentDBDownloadComplete(false);
		}
		
		return async; //will be null if no update
	}
	
	
	/**
	 * Completes an update using the database already in place, without downloading.
	 * 
	 * @param myListener A listener that recieves completion updates from the database update.
	 */
	public void updateFromCached( DatabaseUpdateListener myListener )
	{
		listener = myListener;
		
		onSuccessfulUpdate();
		
	}
	
	
	private void onContentDBDownloadComplete( boolean shouldGunzipFile )
	{		
		// Progress is reported as 1.0 even when nothing was downloaded.
		listener.onUpdateProgress(1.0f);
		
		if (shouldGunzipFile) {
			try {
				File gunzippedFile = MediaCache.gunzip(gzPath, gunzipTempPath);
				gunzippedFile.renameTo(new File(dbPath));
			}
			catch (Exception ex) {
				Log.d(TAG, "at onContentDBDownloadComplete", ex);
				// Deleting both files means the next isOutOfDate() finds no gz and forces a new
				// download.
				MediaCache.getInstance().deleteCachedFile(gunzipTempPath);
				MediaCache.getInstance().deleteCachedFile(gzPath);
				onFailedUpdate(new Exception("Corrupt database"));
				return;
			}
		}
		
		onSuccessfulUpdate();
	}
	
	
	private void onSuccessfulUpdate()
	{		
		updateInProgress = false;
						
		// Only a database that passes the pk 1 check is copied to last known good; any other
		// is reported as failed, and only once.
		if (this.isValidContentDB())
			this.setAsLastKnownGoodDB();	
		else {
			onFailedUpdate(new Exception("Corrupt database"));
			return;
		}
		
		listener.onUpdateComplete(this);
	}
	
	
	private void onFailedUpdate( Exception ex )
	{
		updateInProgress = false;
		// If no backup exists, the source open fails before dest is opened, so dbPath is left as
		// it is.
		restoreLastKnownGoodDB();
		listener.onUpdateFail(ex);
	}
	
	
	public boolean restoreLastKnownGoodDB()
	{
		String lkgPath = getLastKnownGoodDBPath();
		
		return copyFile(lkgPath, dbPath);					
	}
	
	private boolean setAsLastKnownGoodDB()
	{
		String lkgPath = getLastKnownGoodDBPath();
		
		return copyFile(dbPath, lkgPath);							
	}
	
	
	protected boolean isValidContentDB()
	{
		// Is this a good db? Try retrieving content item with pk 1
		ContentItem item = ContentItemDAO.getInstance().findByPk(1, this);	
		
		return (item != null);
	}
	
	
	private boolean copyFile( String src, String dest )
	{
		boolean success = false;
		FileInputStream fis = null;
		FileOutputStream fos = null;
			
		try {
			// Opening the source first means a missing source fails before the destination is
			// truncated.
			fis  = new FileInputStream(src);
			fos = new FileOutputStream(dest);
		    copyFile(fis, fos);
			success = true;
		}
		catch (IOException ex) {
		    if ( fis != null ) {
		        try {
		        	fis.close();
		        }
		        catch (IOException e) {
		        	// this is bad, but if it happens we can do little about it
		        }
		    }
		    if ( fos != null ) {
		        try {
		        	fos.close();
		        } catch (IOException e) {
		        	// this is bad, but if it happens we can do little about it
		        }
		    }
			success = false;
		}
		return success;
	}
	
	
	private void copyFile( InputStream in, OutputStream out ) throws IOException
	{
		// Copies in 1 KB chunks. On success the streams are closed here; the caller closes them
		// only on failure.
		byte[] buffer = new byte[1024];
		int read;
		
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		
		in.close();        
		out.flush();
		out.close();
	}
	
	
	/**
	 * Open the database read-only for queries.
	 * @throws SQLiteException
	 */
	@Override
	public void openConnection() throws SQLiteException
	{
		openConnection(false);
	}
	
	
	/**
	 * Open the database for queries, either writable or read-only.
	 * @param writeable
	 * @throws SQLiteException
	 */
	public void openConnection( boolean writeable ) throws SQLiteException 
	{
		// Replaces db without closing a connection already held in it.
		if (writeable)
			db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
		else
			db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
	}
		

	/**
	 * Close the last cursor and the database opened with <code>{@link #openConnection()}</code>
	 */
	@Override
	public void closeConnection()
	{	
		// Only the cursor from the most recent query() is tracked here.
		if (cursor != null) {
			cursor.close();
            cursor = null; 
		}
		
		if (db != null) {
			db.close();
			db = null;
		}
	}
	
	
	@Override
	public SQLiteCursor query( String sql, String... bindings ) throws SQLiteException
	{		
		// Unlike getDB(), this never opens a connection itself; openConnection() must come first.
		if (db == null)
			throw new SQLiteException("Database hasn't been opened.");
		
		cursor = (SQLiteCursor)db.rawQuery(sql, bindings);
        
        return cursor;
	}
	
}
