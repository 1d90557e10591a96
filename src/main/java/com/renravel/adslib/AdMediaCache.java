package com.renravel.adslib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

/**
 * The AdMediaCache class manages caching the media for ads.
 */
public class AdMediaCache {

	/**
	 * 86400000 ms is one day, so this is 604800000 ms. The product is computed in int arithmetic
	 * and still fits below Integer.MAX_VALUE before it is widened to long.
	 */
	private final static long FILE_EXPIRATION = 86400000*7; // cached files expire after 1 week
	/**
	 * Applied separately to connecting and to each read, so a slow but steady download can take
	 * longer than 30 seconds in total.
	 */
	private static final int DOWNLOAD_TIMEOUT = 30000; // 30 seconds
	private static final int FILE_BUFFER = 8192; // 8K buffer while reading/writing files
	private static final String TAG = "AdMediaCache";

	/**
	 * Holds each started task until its onPostExecute removes it.
	 */
	private Vector<AsyncTask<Void, Void, Boolean>> runningTasks;
	private HashMap<String, Bitmap> bitmaps;
	private HashMap<String, String> textfiles;
	private File cacheDir;

	private static AdMediaCache instance;
	private static Context context;

	/**
	 * Required to set the context to use a non-static cache of files for the app.
	 *
	 * @param myContext
	 *            The context to use for the application's cache.
	 */
	public static void setContext(Context myContext) {
		context = myContext;
	}

	/**
	 * Returns the shared instance of the cache.
	 *
	 * @return The shared instance of this class.
	 */
	public static AdMediaCache getInstance() {
		// Created lazily on first call. setContext must have been called before then, because the
		// constructor reads context to find the cache directory.
		if (instance == null) {
			if (context == null) {
				throw new RuntimeException("context not set on com.renravel.adlib.AdMediaCache. Use AdMediaCache.setContext(Context myContext)");
			} else {
				instance = new AdMediaCache();
			}
		}

		return instance;
	}

	/**
	 * Builds a filename that can be safely used on a disk from any URL.
	 *
	 * @param url
	 *            The URL of a media resource
	 * @return The filename for that resource
	 */
	private static String getSafeFilename(URL url) {
		// The disk name is the URL's hashCode in decimal, so it may be negative, e.g. "-1234".
		// URLs with equal hash codes map to the same file.
		return String.format("%d", url.hashCode());
	}

	/**
	 * Actually loads the file. This should be called in an AsyncThread, since it can run for a long time.
	 *
	 * @param theURL
	 *            The URL of the media resource to load.
	 * @param theAbsolutePath
	 *            The absolute path of where to store the resource.
	 * @return True if the resource was successfully downloaded, false otherwise.
	 * @throws IOException
	 *             If there is an error loading the file.
	 */
	private static boolean loadFile(URL theURL, String theAbsolutePath) throws IOException {
		// Returns true or throws. A file left behind after an exception is the caller's to delete.
		HttpURLConnection con = (HttpURLConnection) theURL.openConnection();
		con.setConnectTimeout(DOWNLOAD_TIMEOUT);
		con.setReadTimeout(DOWNLOAD_TIMEOUT);
		BufferedInputStream in = new BufferedInputStream(con.getInputStream(), FILE_BUFFER);
		BufferedOutputStream out = null;

		try {
			File file = new File(theAbsolutePath);
			file.createNewFile();
			out = new BufferedOutputStream(new FileOutputStream(file), FILE_BUFFER);
			byte[] buf = new byte[FILE_BUFFER];
			int read;
			// Copies until read returns -1 at end of stream, flushing each chunk as it is written.
			while ((read = in.read(buf)) > 0) {
				out.write(buf, 0, read);
				out.flush();
			}
		} finally {
			// Closed and disconnected whether the copy ends or fails midway.
			in.close();
			if (out != null)
				out.close();
			con.disconnect();
		}

		return true;
	}

	/**
	 * Error logging.
	 *
	 * @param e
	 *            An exception to display in the logs.
	 */
	private static void logError(Exception e) {
		// Logged at debug level, one line per stack frame.
		Log.d(TAG, e.toString());
		StackTraceElement[] traces = e.getStackTrace();
		int l = traces.length;
		for (int i = 0; i < l; i++) {
			Log.d(TAG, traces[i].toString());
		}
	}

	/**
	 * Default constructor. Initialized internal variables.
	 */
	private AdMediaCache() {
		// Must run first because it sets cacheDir, which every lookup and clearExpiredFiles depend
		// on.
		checkAdSubdir();
		runningTasks = new Vector<AsyncTask<Void, Void, Boolean>>();
		bitmaps = new HashMap<String, Bitmap>();
		textfiles = new HashMap<String, String>();
	}

	public void onLowMemory() {
		clearCache();
	}

	public void clearCache() {
	}

	/**
	 * Get an image resource by the URL. This is an asynchronous call and may take a while to complete.
	 *
	 * @param theURL
	 *            The URL referencing the image that should be loaded.
	 * @param theListener
	 *            A listener to be called when the image load either succeeds or fails.
	 */
	public void asyncImageForURL(URL theURL, AdImageListener theListener) {
		// check in memory cache
		String fileName = getSafeFilename(theURL);
		// A key whose image failed to decode maps to null and is treated as a miss here.
		Bitmap res = bitmaps.get(fileName);
		if (res != null) {
			// On a memory or disk hit the listener is called synchronously, before this method
			// returns. Otherwise it is called later, from the download task's onPostExecute.
			theListener.onImageLoadSuccess(res);
		} else {
			// check if file exists on disk
			File f = new File(cacheDir.getAbsolutePath() + "/" + fileName);
			// Decoding a disk hit happens on the calling thread.
			if (f.exists()) {
				// if it does, try to load it into memory cache
				res = loadImageAndCache(f.getAbsolutePath(), fileName);
				// if image is still null, file must have been bad
				if (res == null) {
					// delete the file and try over
					f.delete();
					startImageDownloadTask(theURL, theListener);
				} else {
					theListener.onImageLoadSuccess(res);
				}
			} else {
				startImageDownloadTask(theURL, theListener);
			}
		}
	}

	/**
	 * Starts a download from a URL for an image.
	 *
	 * @param theURL
	 *            The URL to download.
	 * @param theListener
	 *            A listener to be called on load success or failure.
	 */
	private void startImageDownloadTask(URL theURL, AdImageListener theListener) {
		ImageDownloadTask task = new ImageDownloadTask();
		task.listener = theListener;
		task.url = theURL;
		// Same path as the lookup in asyncImageForURL, so later calls find a completed download.
		task.absolutePath = cacheDir.getAbsolutePath() + "/" + getSafeFilename(theURL);
		runningTasks.add(task);
		task.execute();
	}

	/**
	 * Internal task for downloading an image from a URL.
	 */
	private class ImageDownloadTask extends AsyncTask<Void, Void, Boolean> {
		public String absolutePath;
		public AdImageListener listener;
		public URL url;

		@Override
		protected Boolean doInBackground(Void... args) {
			publishProgress();
			boolean result;
			try {
				result = loadFile(url, absolutePath);
			} catch (IOException e) {
				Log.d(TAG, "Failed in ImageDownloadTask");
				// Deletes the partial file so a later lookup does not take a truncated download
				// for a cached one. Then re-creates the cache directory in case its removal caused
				// the failure, and clears expired files.
				File f = new File(absolutePath);
				if (f.exists()) {
					f.delete();
				}
				result = false;
				checkAdSubdir();
			}
			return new Boolean(result);
		}

		@Override
		protected void onPostExecute(Boolean passFail) {

			// if file download succeeded, load image with success, fail otherwise
			if (passFail.booleanValue() == true) {
				// Runs on the UI thread. Decoding here also stores the result, or null, in the
				// memory cache.
				Bitmap res = AdMediaCache.getInstance().loadImageAndCache(absolutePath, getSafeFilename(url));
				if (res == null) {
					File f = new File(absolutePath);
					if (f.exists()) {
						f.delete();
					}
					listener.onImageLoadFail();
				} else {
					try {
						res.getWidth();
					} catch (NullPointerException e) {
						File f = new File(absolutePath);
						if (f.exists()) {
							f.delete();
						}
						// Drops the memory entry so the next request downloads again.
						AdMediaCache.getInstance().removeFromCache(getSafeFilename(url));
						listener.onImageLoadFail();
						return;
					}
					listener.onImageLoadSuccess(res);
				}
			} else {
				listener.onImageLoadFail();
			}

			// Releases the task from runningTasks so it can be collected.
			AdMediaCache.getInstance().runningTasks.remove(this);

			// remove cyclical reference
			listener = null;
		}
	}

	/**
	 * Gets a textfile from a URL.
	 *
	 * @param theURL
	 *            The URL to load.
	 * @param theListener
	 *            A listener that'll be called on load success or failure.
	 */
	public void asyncTextfileForURL(URL theURL, AdTextfileListener theListener) {
		// check in memory cache
		String fileName = getSafeFilename(theURL);
		String res = textfiles.get(fileName);
		if (res != null) {
			theListener.onTextLoadSuccess(res);
		} else {
			// check if file exists on disk
			File f = new File(cacheDir.getAbsolutePath() + "/" + fileName);
			// Unlike images, a disk hit is not validated. A file that cannot be read yields an
			// empty string, which is passed to onTextLoadSuccess.
			if (f.exists()) {
				// if it does, try to load it into memory cache
				res = loadTextfileAndCache(f.getAbsolutePath(), fileName);
				theListener.onTextLoadSuccess(res);
			} else {

				// create a download task and start it
				TextfileDownloadTask task = new TextfileDownloadTask();
				task.listener = theListener;
				task.url = theURL;
				task.absolutePath = cacheDir.getAbsolutePath() + "/" + getSafeFilename(theURL);
				runningTasks.add(task);
				task.execute();
			}
		}
	}

	/**
	 * Makes sure the cache directory exists and clears out any expired files.
	 */
	private void checkAdSubdir() {
		createCacheSubdir();
		clearExpiredFiles();
	}

	/**
	 * If the cache directory doesn't exist, create it.
	 */
	private void createCacheSubdir() {
		// Lives under the app's own cache directory, so the system may clear it when storage runs
		// low.
		String cacheSubDir = context.getCacheDir().getAbsolutePath() + "/com.renravel.corelib.bannerads";
		File f = new File(cacheSubDir);
		if (f.exists()) {
			// A plain file occupying this name is replaced with a directory.
			if (!f.isDirectory()) {
				f.delete();
				createCacheSubdirOnDisk(f);
			}
		} else {
			createCacheSubdirOnDisk(f);
		}

		// Assigned even if mkdir failed.
		cacheDir = f;
	}

	/**
	 * Creates the cache directory as a Unix folder.
	 *
	 * @param f
	 *            The file to store the images in.
	 */
	private void createCacheSubdirOnDisk(File f) {
		f.mkdir();

		try {
			// 771 gives owner and group full access and others only traversal, so other users
			// cannot list the directory.
			Runtime.getRuntime().exec("chmod 771 " + f.getAbsolutePath());
		} catch (IOException e) {
			logError(e);
		}

		// An empty .nomedia file tells the Android media scanner not to index the images stored
		// here.
		File noMediaFile = new File(f.getAbsolutePath() + "/.nomedia");
		try {
			noMediaFile.createNewFile();
		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * Removes any files from the disk that have expired.
	 */
	private void clearExpiredFiles() {
		File[] files = cacheDir.listFiles();
		int l = files.length;
		// Age is measured from lastModified, which loadFile sets when it writes the file. A file
		// older than FILE_EXPIRATION, e.g. eight days old, is deleted.
		long now = new Date().getTime();

		for (int i = 0; i < l; i++) {
			File file = files[i];

			// check to see if file is older than the oldest allowable date
			if (now - file.lastModified() > FILE_EXPIRATION) {
				// expire files even if currently in memory cache
				file.delete();
			}
		}
	}

	/**
	 * Loads an image from the file system and puts it into the memory cache.
	 *
	 * @param absolutePath
	 *            The absolute path of the image.
	 * @param key
	 *            The key to store the image file contents in, for storing in the memory cache. We have to do this because 1) we don't want to load the image again from the FS if it's already in memory and 2) there's no way to associate a URL with a file once it's on disk.
	 * @return The decoded image, or null if it could not be decoded.
	 */
	private Bitmap loadImageAndCache(String absolutePath, String key) {
		// BitmapFactory.decodeFile returns null when the file cannot be decoded, and that null is
		// still stored under key.
		Bitmap res = BitmapFactory.decodeFile(absolutePath);
		bitmaps.put(key, res);
		return res;
	}

	private void removeFromCache(String key) {
		bitmaps.remove(key);
	}

	/**
	 * Creates a task for doing the download of a textfile from a URL.
	 */
	private class TextfileDownloadTask extends AsyncTask<Void, Void, Boolean> {
		public String absolutePath;
		public AdTextfileListener listener;
		public URL url;

		@Override
		protected Boolean doInBackground(Void... args) {
			publishProgress();
			boolean result;
			try {
				result = loadFile(url, absolutePath);
			} catch (IOException e) {
				Log.d(TAG, "Failed in TextDownloadTask");
				File f = new File(absolutePath);
				if (f.exists()) {
					f.delete();
				}
				logError(e);
				result = false;
				checkAdSubdir();
			}
			return new Boolean(result);
		}

		@Override
		protected void onPostExecute(Boolean passFail) {
			if (passFail.booleanValue() == true) {
				// load file as string with success, fail otherwise
				String res = AdMediaCache.getInstance().loadTextfileAndCache(absolutePath, getSafeFilename(url));
				listener.onTextLoadSuccess(res);
			} else {
				listener.onTextLoadFail();
			}

			AdMediaCache.getInstance().runningTasks.remove(this);

			// remove cyclical reference
			listener = null;
		}
	}

	private String loadTextfileAndCache(String absolutePath, String key) {
		File file = new File(absolutePath);
		StringBuilder sb = new StringBuilder();
		try {
			FileInputStream is = new FileInputStream(file);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));

			String line = null;
			// readLine strips line terminators and the lines are joined without them, so "a\nb"
			// becomes "ab". Bytes are decoded with the platform default charset.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}

			is.close();
		} catch (Exception e) {
			logError(e);
		}

		String toReturn = sb.toString();
		// Whatever was read before an exception is cached and returned, possibly an empty string.
		textfiles.put(key, toReturn);
		return toReturn;
	}
}
