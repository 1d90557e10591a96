/*
 * Moves the app's cache onto external storage. It creates a cache directory under
 * external/data/<package>, replaces the internal cache path (the sibling of the files directory)
 * with a symlink to it made by shell ln -s, and adds a .nomedia file. initCacheDir compares
 * absolute and canonical paths to tell a real directory from a link, and links only when needed.
 * removeSymLinkedCacheDir deletes the external tree and then removes the link with rm. Most IO
 * errors are swallowed, so callers get no failure signal.
 */
package com.renravel.corelib;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.renravel.caching.MediaCache;

import java.io.File;
import java.io.IOException;

/**
 * Helper methods that move the app's cache directory to external storage by symlinking it.
 */
public class CacheDirUtility {

	//Constants
	private static final String TAG = "CacheDirUtility";
	
	/**
	 * rm without -r removes a symlink but not a real directory; any exception is printed, not
	 * rethrown.
	 */
	static void removeSymLinkedCacheDir(Context context) {
		Log.d(TAG, "removeSymLinkedCacheDir");
		
		File extstorage = Environment.getExternalStorageDirectory();
		File cacheDir = new File(extstorage.getAbsolutePath() + "/data/" + context.getPackageName());
		try {
			if(cacheDir.exists()) {
				deleteDirectory(cacheDir);
			}
			removeFile("/data/data/" + context.getPackageName() + "/cache");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	static void initCacheDir(Context context) {
		Log.d(TAG, "initCacheDir");
		
		Log.d(TAG, "init cache dir called!");
		
		File files = context.getFilesDir();
		if (files == null) {
			// getFilesDir may return null; this fallback builds the conventional path, from which
			// the cache path is derived as files/../cache.
			files = new File("/data/data/" + context.getPackageName() + "/files/"); 
		}

		File cache;

		if (Environment.getExternalStorageState().compareTo(Environment.MEDIA_MOUNTED) == 0) {
			cache = new File(files.getAbsolutePath() + "/../cache");
			if (cache.exists()) {
				File cacheDir;
				try {
					cacheDir = context.getCacheDir();
					// A canonical path resolves symlinks, so equality means a real directory that
					// must be replaced by a link; a difference means it is already linked.
					if (cacheDir.getAbsolutePath().compareTo(cacheDir.getCanonicalPath()) == 0) {
						Log.d(TAG, "Cache dir is a real dir. Kill it.");
						MediaCache.deleteDirectory(cacheDir);
						cache = new File(files.getAbsolutePath() + "/../cache");
						symlinkCache(context, cache);
					} else {
						Log.d(TAG, "Cache dir is a symlink!");
					}
				} catch (IOException e) {}
			} else {
				Log.d(TAG, "symlinking cache!");
				symlinkCache(context, cache);
			}
		} else {
			try {
				Log.d(TAG, "external storage unmounted!");
				cache = new File(files.getAbsolutePath() + "/../cache");
				// exists() follows the link, so a link whose external target is gone reports false
				// and delete() removes the link itself.
				if (!cache.exists()) {
					cache.delete();
				}
				// Asking for the cache directory again lets the platform recreate a real one; on
				// NullPointerException the link is deleted and the request retried.
				context.getCacheDir();
			} catch (NullPointerException e) {
				Log.d(TAG, "Trying to delete symlink");
				cache = new File(files.getAbsolutePath() + "/../cache");
				cache.delete();
				context.getCacheDir();
			}
		}
	}

	private static boolean fileExists(String path) throws IOException {
		Log.d(TAG, "fileExists");
		
		// Exit status 0 from test -e means the path exists; an interrupted wait gives false.
		Process process = Runtime.getRuntime().exec(new String[] { "test", "-e", path });
		try {
			process.waitFor();
			return process.exitValue() == 0;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static void removeFile(String path) throws IOException {
		Log.d(TAG, "removeFile");
		
		Process process = Runtime.getRuntime().exec(new String[] { "rm", path });
		// wait up to five times for the process to finish before killing it
		for (int i = 0; i < 5; i++) {
			try {
				process.exitValue();
				break;
			} catch (IllegalThreadStateException e) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
		try {
			process.exitValue();
		} catch (IllegalThreadStateException e) {
			// An rm still running after the polls is killed.
			process.destroy();
		}
	}
	
	private static boolean deleteDirectory(File path) {
		Log.d(TAG, "deleteDirectoy");
		
	    if( path.exists()) {
	      File[] files = path.listFiles();
	      if (files == null) {
	          // listFiles gives null when the path cannot be listed; true is then returned without
	          // deleting it.
	          return true;
	      }
	      for(int i=0; i<files.length; i++) {
	         if(files[i].isDirectory()) {
	           deleteDirectory(files[i]);
	         }
	         else {
	           files[i].delete();
	         }
	      }
	    }
	    // The result covers only the top-level delete; failures on children are ignored.
	    return( path.delete() );
	  }

	private static void symlinkCache(Context context, File cache) {
		Log.d(TAG, "creating cache symlink");
		
		try {
			File extstorage = Environment.getExternalStorageDirectory();
			File dataDir = new File(extstorage.getAbsolutePath() + "/data");
			if (!dataDir.exists()) {
				// mkdir creates one level only, so each parent is made in order before the next.
				dataDir.mkdir();
			}

			File myDataDir = new File(dataDir.getAbsolutePath() +
					"/" + context.getPackageName());
			if (!myDataDir.exists()) {
				myDataDir.mkdir();
			}

			File extCacheDir = new File(myDataDir.getAbsolutePath() + "/cache");
			if (!extCacheDir.exists()) {
				extCacheDir.mkdir();
			}

			// The link is created at the internal cache path and points at the external directory;
			// waitFor blocks until ln exits.
			Process proc = Runtime.getRuntime().exec("ln -s " +
					extCacheDir.getAbsolutePath() +
					" " + cache.getAbsolutePath());
			proc.waitFor();

			File noMediaFile;
			try {
				noMediaFile = new File(context.getCacheDir().getAbsolutePath() + "/.nomedia");
			} catch (NullPointerException e) {
				// If the cache directory resolves to null, the link is deleted, made again once,
				// and looked up a second time.
				cache.delete();

				proc = Runtime.getRuntime().exec("ln -s " +
						extCacheDir.getAbsolutePath() +
						" " + cache.getAbsolutePath());
				proc.waitFor();
				noMediaFile = new File(context.getCacheDir().getAbsolutePath() + "/.nomedia");
			}
			if (!noMediaFile.exists()) {
				// The .nomedia file is written through the link into the external directory, so
				// the media scanner skips it.
				noMediaFile.createNewFile();
			}
		} catch (IOException e) {
		} catch (InterruptedException e) {
		}
	}
}
