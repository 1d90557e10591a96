/*
 * Fetches a URL on a background thread and hands the body, or null, to a named callback through a
 * Command. doInBackground opens an HttpURLConnection, reads a 200 body as UTF-8 and logs candidate
 * charsets. On any other status or on an exception it sends an error to the web side and returns
 * null. onPostExecute, on the main thread, first writes a debug file and then sends the string, or
 * a null primitive, to the same callback alias.
 */
package com.renravel.killerbunny.utilities;

import android.os.AsyncTask;
import android.util.Log;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;
import com.renravel.killerbunny.webplayer.command.Command;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetURLAsyncTask extends AsyncTask<Void, Void, String> {

	private static final String TAG = "GetURLAsyncTask";

	/**
	 * Milliseconds; applied only as the connect timeout.
	 */
	private static final int REQUEST_TIMEOUT = 15000;

	private String url;
	private String callback;
	private boolean cache;
	private Command command;  
	
	/**
	 * Leaves cache false, so this form always disables connection caching.
	 */
	public GetURLAsyncTask(Command command, String callbackAlias,
			String urlToGet) {
		this.command = command;
		callback = callbackAlias;
		url = urlToGet;

	}
	
	public GetURLAsyncTask(Command command,
			   String callbackAlias,
			   String urlToGet, 
			   boolean useCache) {
		this.command = command;
		callback = callbackAlias;
		url = urlToGet;
		cache = useCache; 

	}


	@Override
	protected String doInBackground(Void... arg0) {

		// get string from URL
		String returnValue = "";
		HttpURLConnection sourceConnection = null;
		try {

			URL urlToGet = new URL(url);
			sourceConnection = (HttpURLConnection) urlToGet.openConnection();
			sourceConnection.setConnectTimeout(REQUEST_TIMEOUT);
			sourceConnection.setRequestProperty("Accept-Charset", "UTF-8");

			// changing the cache setting fails once the connection is already
			// established, so it is set before the headers are read
			try {
				if (cache) {
					sourceConnection.setUseCaches(true);
				} else {
					sourceConnection.setUseCaches(false);
				}
			} catch (IllegalStateException ise) {
				Log.w(TAG,
						"Attempted to set caching to: " + String.valueOf(cache),
						ise);
			}

			// Reading headers opens the connection.
			String contentEncoding = sourceConnection.getContentEncoding();
			Log.d(TAG, "Content encoding: " + contentEncoding);

			String contentType = sourceConnection.getContentType();
			Log.d(TAG, "Content type: " + contentType);

			// Only 200 is read; any other status sends error code 3 and returns null, and the
			// finally block still runs.
			if (sourceConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream input = new BufferedInputStream(
						sourceConnection.getInputStream());

				InputStreamReader readUrlContents = null;

				readUrlContents = new InputStreamReader(input, "UTF-8");
				char[] temp = new char[8192];
				int count;

				// The body is read whole as UTF-8, its line terminators kept.
				while ((count = readUrlContents.read(temp)) != -1) {
					// Appends each chunk of up to 8192 chars, taking only count chars because the
					// last read may fill just part of the buffer.
					returnValue += new String(temp, 0, count);
				}
				readUrlContents.close();
			} else {
				returnValue = null;
				command.sendErrorToWeb(TAG + ".getURL", callback, "Url returned non 200 HTTP code", 3);
				sourceConnection.disconnect();
				return returnValue;
			}
		} catch (Exception e) {
			// Bad URLs, connect failures and read errors all end here and are reported as error
			// code 1.
			Log.e(TAG, "Unable to get Url contents", e);
			returnValue = null;
			try {
				command.sendErrorToWeb(TAG + ".getURL", callback, "Unable to get contents from Url", 1);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			return returnValue;
		} finally {
			if (sourceConnection != null) {
				sourceConnection.disconnect();
			}
		}

		// Charset matches are only written to the debug log; the returned string is the UTF-8 text
		// read above.
		CharsetDetector charsetDetector = new CharsetDetector();
		charsetDetector.setText(returnValue.getBytes());

		CharsetMatch[] matches = charsetDetector.detectAll();
		for (int i = 0; i < matches.length; i++) {
			try {
				Log.d(TAG, "Character encoding match " + i + ": "
						+ matches[i].getName());
			} catch (Exception e) {
				Log.d(TAG, "Problem detecting matches");
			}
		}

		Log.d(TAG, "Got URL contents: " + returnValue);

		return returnValue;
	}

	@Override
	protected void onPostExecute(String response) {
		
		try {
			command.writeObjectToFile(TAG + ".getURL", "getURL.string.txt");
		} catch (IOException e1) {
			Log.w(TAG + ".getURL", "Unable to create debug file", e1);
		}

		// On failure the callback gets the error sent from doInBackground and then this null.
		if (response == null) {
			command.sendPrimitiveToWeb(TAG + ".getURL",
										callback,
										null);
		} else {
			try {
				command.sendStringToWeb(TAG + ".getURL", callback, response);
			} catch (UnsupportedEncodingException e) {
				Log.w(TAG + ".getURL",
						"Unable to send result of getURL to web",
						e);
			}
		}
	}

}
