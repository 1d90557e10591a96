/*
 * Holds the app configuration as a raw HashMap in a lazy singleton that needs setContext called
 * first. The map is set directly, optionally deep-merged with the current one, or loaded from a
 * JSON stream by GetBaseConfigTask. That task reads the stream on a background thread and parses
 * it into config on the main thread. Readers fetch top-level keys through configForKey or
 * hashmapForKey, and getRawPlist serializes the whole map to plist XML.
 */
package com.renravel.corelib;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONException;

import xmlwise.Plist;

/**
 * Singleton
 */
public class ConfigManager {

	// singleton
	private static Context context = null;
	/**
	 * Created only once setContext has stored a non-null Context; until then getInstance throws.
	 */
	private static ConfigManager instance = null;

	public static void setContext(Context myContext) {
		context = myContext;
	}

	// the full configuration
    private HashMap config;

	public static ConfigManager getInstance() {
		if(instance == null) {
			if(context != null) {
				instance = new ConfigManager();
			} else {
				throw new RuntimeException("context not set on com.renravel.corelib.ConfigManager. Use ConfigManager.setContext(Context myContext)");
			}
		}

		return instance;
	}

	private ConfigManager() {

	}

	public String getRawPlist() {
		return Plist.toXml(config);
	}

	////////////////////////////////////////////////////////////////////////
	//	Load config asynchronously
	////////////////////////////////////////////////////////////////////////

	public void configureWithRawJSON(InputStream in) {
		// Returns at once; config is replaced only after the stream is read and parsed, so earlier
		// readers see the previous value.
		new GetBaseConfigTask().execute(in);
	}

	public boolean configureWithHashMap(HashMap configObj) {
		// Replaces rather than merges; a null map leaves config untouched and returns false.
		boolean retval = false;

		if(configObj != null) {
			synchronized(this) {
				this.config = configObj;
			}

			if(configObj != null) {
				retval = true;
			}
		}

		return retval;
	}

	/**
	 * Sets the config, optionally deep-merging the given map into the current config.
	 */
	public boolean configureWithHashMap(HashMap configObj, boolean mergeWithNatives) {
		boolean retval = false;

		if(configObj != null) {
			synchronized(this) {
				if(true == mergeWithNatives) {
					// The merged result becomes config, and the return value reflects whether that
					// result is non-null.
					configObj = CollectionsUtility.deepMergeHashMap(this.config, configObj);
				}

				this.config = configObj;

				if(configObj != null) {
					retval = true;
				}
			}
		}

		return retval;
	}

	/**
	 * Callback when config is loaded.  The raw data is just the json data.
	 * @param raw
	 */
	private void onLoadRawComplete(String raw) {
		try {
			//try to load base config JSON
			config = CollectionsUtility.jsonToHashMap(raw);
		} catch (JSONException e) {
		}
	}

	public Object configForKey(String key) {
		Object requestedConfig;

		if(config == null) {
			// With no config loaded this returns a new Object, not null; with a config, a missing
			// key gives null.
			requestedConfig = new Object();
		} else {
			requestedConfig = config.get(key);
		}

		return requestedConfig;
	}

	public HashMap hashmapForKey(String key) {
		HashMap cfg;

		if(config == null) {
			cfg = null;
		} else {
			Object obj = config.get(key);

			if(obj == null) {
				cfg = null;
			} else if(obj.getClass() != HashMap.class) {
				cfg = null;
			} else {
				cfg = (HashMap) obj;
			}
		}

		return cfg;
	}

	private class GetBaseConfigTask extends AsyncTask<InputStream, Void, String> {
		protected String doInBackground(InputStream... istreams) {
			if(istreams.length < 1) {
				return null;
			}

			InputStream is = istreams[0];
			StringBuilder sb = new StringBuilder();

			try {
				// Lines are joined without separators, which JSON accepts because newlines between
				// tokens are only whitespace.
				BufferedReader reader = new BufferedReader (new InputStreamReader (is, "UTF-8"));

				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}

				is.close();

			} catch (IOException ioe) {
				// A failed read is closed and gives null, which onPostExecute ignores, so no partial
				// text is parsed.
				try {
					is.close();
				} catch (IOException e) {
				}
				return null;
			}

			return sb.toString();
		}

		protected void onPostExecute(final String result) {
			// Null from a failed read and empty input are skipped, so config is left unchanged.
			if(result != null && !result.isEmpty()) {
				onLoadRawComplete(result);
			}
		}
	}
}
