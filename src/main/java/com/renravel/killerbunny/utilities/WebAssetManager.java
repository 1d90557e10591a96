package com.renravel.killerbunny.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.renravel.corelib.ConfigManager;

import java.io.File;
import java.net.URL;
import java.util.HashMap;

// Helper class that acts as an entry point
// to check for and download web assets.
public class WebAssetManager
{
	// TAG used for debugging/logging
	private static final String TAG = WebAssetManager.class.getSimpleName();

	// The file key where all registers will be stored
	public static final String CONFIG_FILE_KEY = "WebClientAssets";
	// Required keys to be in the manifest for manager and utils to use
	public static final String KEY_DOWNLOAD_INTERVAL = "UpdateInterval";
	public static final String KEY_ASSET_FILE_URL = "UpdateUrl";
	public static final String KEY_API_VERSION = "WebClientApiVersion"; 
	public static final String KEY_LAST_DOWNLOAD_CHECK = "LastDownloadCheck"; 

	// Check that the 'web_assets' directory exists and
	// that the asset directory from config exists in it.
	public static boolean isExternalWebAssetDirReady(Context context)
	{
		// Return value
		boolean finalResult = false;
		
		// Get the cache directory
		File cacheDir = context.getCacheDir();
		// Create a handle to new dir
		File webAssetDir = new File(cacheDir.getAbsolutePath() + "/web_assets/");
		
		// Ready means both web_assets and the subdirectory named after the configured archive
		// exist.
		if(webAssetDir.exists())
		{
			File file = getExternalWebAssetDir(context);
			Log.d(TAG, "File in 'web_assets': " + file.getAbsolutePath());
			
			// If the file exists we can assume the archive
			// was pulled down and unarchived.
			if(file.exists()){
				finalResult = true;
			}
		}
		return finalResult;
	}
	
	// Get the external directory used for web assets
	// based on value in config file.
	public static File getExternalWebAssetDir(Context context)
	{
		// Get the cache directory
		File cacheDir = context.getCacheDir();
		// Create a handle to new dir
		File webAssetDir = new File(cacheDir.getAbsolutePath() + "/web_assets/");
		
		// Read in config and get file location
		HashMap config = ConfigManager.getInstance().hashmapForKey(CONFIG_FILE_KEY);
		
		// Without config, the web_assets root itself is returned.
		if(config == null)
		{
			Log.d(TAG, "Config for " + CONFIG_FILE_KEY + " was null");
		}
		else
		{
			String assetReference = (String)config.get(KEY_ASSET_FILE_URL);
			// The name keeps its leading slash, so the joined path has a doubled separator, which
			// java.io.File collapses. For example, .../alpha/test.zip gives web_assets/test.
			String archiveName = getAssetDirectoryName(assetReference);
			
			Log.d(TAG, "Sub directory name: " + archiveName);
			
			// Parse the file name and add it to the 'web_assets' path
			webAssetDir = new File(webAssetDir.getAbsolutePath() + 
					File.separator + archiveName);
			
			Log.d(TAG, "Final web asset directory: " + webAssetDir.getAbsolutePath());
		}
		
		return webAssetDir;
	}
	
	// Parse out a file name from path, keeping the leading slash and dropping the file extension;
	// i.e., http://assets.example/alpha/test.ext -> /test
	public static String getAssetDirectoryName(String asset)
	{
		// The string needs a "/" and a later "."; otherwise begin exceeds end and substring throws
		// StringIndexOutOfBoundsException.
		return asset.substring(asset.lastIndexOf("/"), asset.lastIndexOf("."));
	}
	
	// Gets the final target directory for extracted files
	// from the zip that downloaded.
	public static File getExternalWebAssetTargetDir(Context context)
	{
		// Get the cache directory
		File cacheDir = context.getCacheDir();
		// Create a handle to new dir
		File webAssetDir = new File(cacheDir.getAbsolutePath() + "/web_assets/");
		
		if(!webAssetDir.exists()){
			webAssetDir.mkdirs();
		}
		return webAssetDir;
	}
	
	// Method that recursively deletes a path
	public static boolean deleteRecursively(File file)
	{
	    // Children are deleted first because File.delete fails on a non-empty directory. Only the
	    // result for the top-level path is returned.
	    if (file.isDirectory())
	        for (File child : file.listFiles())
	        	deleteRecursively(child);   

	    return file.delete();
	}
	
	public static boolean moveDirectory(File fileToMove, File destinationDirectory)
	{
		Log.d(TAG, "Moving: " + fileToMove.getAbsolutePath() + " to: " + destinationDirectory.getAbsolutePath());
		// The directory keeps its own name under the destination. renameTo reports failure as
		// false rather than throwing.
		return fileToMove.renameTo(new File(destinationDirectory, fileToMove.getName()));
	}
	
	// Delete current dir that holds
	// all the web assets
	public static boolean deleteExternalWebAssetDir(Context context)
	{
		return deleteRecursively(getExternalWebAssetDir(context));
	}
	
	// Delete the final directory that holds all
	// the extracted files/directories, including itself
	public static boolean deleteExternalWebAssetTargetDir(Context context)
	{
		// This removes web_assets itself, which getExternalWebAssetTargetDir has just created if
		// it was missing.
		return deleteRecursively(getExternalWebAssetTargetDir(context));
	}
	
	// Entry point into functionality provided by WebAssetManager
	// Will kick off download handler if necessary and also verify
	// inbound update is the correct API version.
	public static void checkAndDownloadWebAssets(Context context)
	{
		// Read in config and get file location
		HashMap config = ConfigManager.getInstance().hashmapForKey(CONFIG_FILE_KEY);
		
		if(config == null)
		{
			Log.d(TAG, "Config for " + CONFIG_FILE_KEY + " was null");
		}
		else
		{
			// Get URL for inbound app update, parse out
			// version from URL string (i.e., the 2 of /v2/) and compare
			// against what we have in config
			String assetReference = (String)config.get(KEY_ASSET_FILE_URL);
			try{
				String inboundAPIVersion = assetReference.substring(0, assetReference.lastIndexOf("/"));
				inboundAPIVersion = inboundAPIVersion.substring(inboundAPIVersion.lastIndexOf("/") + 2, inboundAPIVersion.length());
				int inboundVersion = Integer.parseInt(inboundAPIVersion);
				
				// The download is allowed only when the configured version is at least the inbound
				// one.
				if((Integer)config.get(KEY_API_VERSION) < inboundVersion)
				{
					Log.d(TAG, "Inbound API version mismatch; must be " + config.get(KEY_API_VERSION) + " or less. Was " + inboundVersion);
					return;
				}
			}catch(Exception e){
				Log.d(TAG, "Unable to determine API version of URL and/or WebClientApiVersion was not set");
			}
			
			// Now that we know this is the correct version, we will perform a download if necessary
			SharedPreferences sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
			
			// Get last download time stamp and compare against current and configured value
			Long lastCheck = sp.getLong(KEY_LAST_DOWNLOAD_CHECK, 0L);
			
			Log.d(TAG, "The last time an update was checked was: " + lastCheck);
			Log.d(TAG, "The required time elapse is: " + (Integer)config.get(KEY_DOWNLOAD_INTERVAL));
			Log.d(TAG, "The current time is: " + System.currentTimeMillis());
			
			// The interval is configured in seconds; for example, 3600 becomes 3,600,000 ms and is
			// compared with the elapsed milliseconds.
			if(((Integer)config.get(KEY_DOWNLOAD_INTERVAL)* 1000) <= (System.currentTimeMillis()-lastCheck)){
				Log.d(TAG, "Starting web asset processing thread...");
				
				// Setup worker thread and run
				try{
					WebAssetDownloadTask downloadTask = 
							new WebAssetDownloadTask(context, new URL(assetReference));
					// execute returns immediately; the download runs in the background.
					downloadTask.execute();
				}catch(Exception e){
					Log.v(TAG, "Unable to donwload new assets package", e);
				}
				
				// Update shared prefs
				SharedPreferences.Editor editor = sp.edit();
				editor.putLong(KEY_LAST_DOWNLOAD_CHECK, System.currentTimeMillis());
				editor.commit();
			}else{
				Log.d(TAG, "Time between now and last check not exceed config");
			}
		}
	}
}
