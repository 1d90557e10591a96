/*
 * Decides whether a remote URL has changed since it was last checked. It sends a conditional HTTP
 * request built from the ETag and Last-Modified values saved from the previous response. The
 * constructor loads those values from private SharedPreferences, and isUrlStale() sends them as
 * If-None-Match and If-Modified-Since. Any response other than 304 replaces both values, in memory
 * and in storage. The listener overload runs the same check on an AsyncTask and reports on the
 * main thread, and the getters return the values held after the latest check.
 */
package com.renravel.killerbunny.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An interface to the Last Modified and eTag headers from the server response
 * 
 * A url is stale unless the server reports, based on its eTag and Last
 * Modified date, that it has not been modified
 * 
 */

public class AssetHeaderVerification {

	private static final String TAG = AssetHeaderVerification.class
			.getSimpleName();

	private URL mUrl;
	private String mETag;
	private String mLastModified;

	private Context mContext;

	public static final String KEY_LAST_MODIFIED_TIME = "LastModifiedTime";
	public static final String KEY_LAST_ETAG_MD5_DIGEST = "LastEtagMd5Digest";

	/**
	 * Stored values are read once here; on first use both are null, so the first check sends no
	 * conditional headers and counts as stale unless the server answers 304 anyway.
	 */
	AssetHeaderVerification(Context context, URL url) {
		mContext = context;
		mUrl = url;
		mETag = loadETag();
		mLastModified = loadLastModified();
	}

	public void isUrlStale(AssetHeaderVerificationListener listener) {
		new AssetHeaderVerificationTask(listener).execute();
	}

	// check to see if url is stale
	public boolean isUrlStale() {
		// Starts false, so a failed connection on the IOException path reports not stale rather
		// than stale.
		boolean urlIsStale = false;
		HttpURLConnection sourceConnection = null;

		try {
			sourceConnection = (HttpURLConnection) mUrl
					.openConnection();

			// accept compressed encodings
			sourceConnection.setRequestProperty("Accept-Encoding",
					"gzip, deflate, zip");

			// add the etag and last modified if we got them on the last
			// connection
			if (mETag != null)
				sourceConnection.addRequestProperty("If-None-Match", mETag);

			if (mLastModified != null)
				sourceConnection.addRequestProperty("If-Modified-Since",
						mLastModified);

			sourceConnection.connect();

			String contentEncoding = sourceConnection.getContentEncoding();

			Log.d(TAG, "Content encoding: " + contentEncoding);

			String contentType = sourceConnection.getContentType();

			Log.d(TAG, "Content type: " + contentType);

			// Only 304 counts as fresh; a 200, 404 or 500 all fall into the stale branch and
			// overwrite the saved values with whatever headers that response carried, null when
			// absent.
			if (sourceConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
				sourceConnection.disconnect();
				Log.d(TAG, "Url is not stale");
			} else {

				mLastModified = sourceConnection
						.getHeaderField("Last-Modified");
				mETag = sourceConnection.getHeaderField("ETag");

				// Saved before returning so that a later instance, whose constructor reloads them,
				// sends these values.
				storeLastModified(mLastModified);
				storeETag(mETag);

				sourceConnection.disconnect();
				urlIsStale = true;
				Log.d(TAG, "Url is stale");
			}

		} catch (IOException e) {
			Log.v(TAG, "Unable to check eTag and LastModified", e);
			if (sourceConnection != null)
				sourceConnection.disconnect();
		}

		return urlIsStale;
	}

	private String loadETag() {
		SharedPreferences sp = mContext.getSharedPreferences(TAG,
				Context.MODE_PRIVATE);
		return sp.getString(KEY_LAST_ETAG_MD5_DIGEST, null);
	}

	private String loadLastModified() {
		SharedPreferences sp = mContext.getSharedPreferences(TAG,
				Context.MODE_PRIVATE);
		return sp.getString(KEY_LAST_MODIFIED_TIME, null);
	}

	private void storeLastModified(String lastModified) {
		SharedPreferences sp = mContext.getSharedPreferences(TAG,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(KEY_LAST_MODIFIED_TIME, lastModified);
		editor.commit();
	}

	private void storeETag(String eTag) {
		SharedPreferences sp = mContext.getSharedPreferences(TAG,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(KEY_LAST_ETAG_MD5_DIGEST, eTag);
		editor.commit();

	}

	public String getLastModified() {
		return mLastModified;
	}

	public String getETag() {
		return mETag;
	}

	private class AssetHeaderVerificationTask extends
			AsyncTask<Void, Void, Boolean> {
		private AssetHeaderVerificationListener mListener;

		AssetHeaderVerificationTask(AssetHeaderVerificationListener listener) {
			mListener = listener;
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			// Runs on the background thread and writes mETag and mLastModified there; read the
			// getters only after the listener fires.
			return isUrlStale();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// onPostExecute runs on the main thread; with a null listener the result is dropped.
			if (mListener != null)
				mListener.onAssetHeaderResult(result);
		}

	}

	public interface AssetHeaderVerificationListener {

		void onAssetHeaderResult(boolean urlIsStale);
	}
}
