/*
 * Pushes calls from native code into the page by loading javascript: URLs on a WebView, each one
 * calling a method of the page's Api object. Every script is wrapped in try/catch, so a missing or
 * failing Api call is logged to the browser console instead of aborting the script. Every method
 * does nothing when the view is null. WebClientBridge resets the queue after each bridge call, and
 * WebPlayerWebViewClient sends device info and resets the queue after each page load.
 */
package com.renravel.killerbunny.webplayer;

import android.util.Log;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.Map;

public class ClientToWebRequest
{
	private static final String TAG = "ClientToWebRequest";

	public static void resetWebQueue(WebView view)
	{
		if(view != null)
		{
			String js = "javascript:try{Api.queueReady();}catch(e){ console.log('Error executing resetWebQueue: ' + e);}";
			Log.d(TAG, "resetWebQueue: " + js);

			view.loadUrl(js);
		}
	}

	public static void sendDeviceInfo(WebView view, String deviceInfoJsonScript)
	{
		if(view != null)
		{
			// The caller's script is spliced in verbatim, so it must already be complete
			// JavaScript statements.
			String js = "javascript:try{" + deviceInfoJsonScript + "}catch(e){console.log('Error executing sendDeviceInfo: ' + e);}";
			Log.d(TAG, "sendDeviceInfo: " + js);

			view.loadUrl(js);
		}
	}

	public static void fireNativeButton(WebView view, String buttonName)
	{
		if(view != null)
		{
			String js = "javascript:try{Api.fireNativeButton('" + buttonName + "');}catch(e){console.log('Error executing fireNativeButton: ' + e);}";
			Log.d(TAG, "fireNativeButton: " + js);

			view.loadUrl(js);
		}
	}

	public static void fireForeground(WebView view)
	{
		if(view != null)
		{
			String js = "javascript:try{Api.fireForeground();}catch(e){ console.log('Error executing fireForeground: ' + e);}";
			Log.d(TAG, "fireForeground: " + js);

			view.loadUrl(js);
		}
	}

	public static void fireUpdateView(WebView view, Map<String, Object> input)
	{
		if(view != null)
		{
			// Builds an object literal from the map in its iteration order. Number values go in
			// bare, and anything else goes in as its toString() inside double quotes. For example,
			// {score=5, name=bob} gives {"score":5,"name":"bob"}, and an empty map gives {}.
			String js = "javascript:try{Api.fireUpdateView({";
			boolean first = true;

			for(String key : input.keySet())
			{
				Object value = input.get(key);

				js +=
					(first ? "" : ",") +
						"\"" + key + "\":" +
						(value instanceof Number ?
							"" : "\"") +
						value +
						(value instanceof Number ?
							"" : "\"");

				first = false;
			}
			js += "});}catch(e){ console.log('Error executing fireUpdateView: ' + e);}";

			Log.d(TAG, "fireUpdateView: " + js);

			view.loadUrl(js);
		}
	}

	public static void fireBackground(WebView view)
	{
		if(view != null)
		{
			String js = "javascript:try{Api.fireBackground();}catch(e){ console.log('Error executing fireBackground: ' + e);}";
			Log.d(TAG, "fireBackground: " + js);

			view.loadUrl(js);
		}
	}

	public static void clientErrorCallback(WebView view, String transaction_id, String message, int code)
	{
		if(view != null)
		{
			// JSONObject.quote escapes the message and wraps it in quotes, so message Not found
			// with code 404 becomes {"message":"Not found", "code":404}, while transaction_id is
			// placed inside single quotes.
			String error = String.format("{\"message\":%1$s, \"code\":%2$d}", JSONObject.quote(message), code);
			String js = "javascript:try{Api.clientErrorCallback('" + transaction_id + "', " + error + ");}catch(e){console.log('Error executing clientErrorCallback: ' + e);}";
			Log.d(TAG, "clientErrorCallback: " + js);

			view.loadUrl(js);
		}
	}
}
