/*
 * Logs every console message from a web player's page at debug level, with its source and line,
 * and reports the message as handled.
 */
package com.renravel.killerbunny.webplayer;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/**
 * Chrome client of the web players: the page's console output goes to the log.
 */
public class WebPlayerChromeClient extends WebChromeClient
{
	private static final String TAG = "WebHelper-WebPlayerChromeClient";

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage)
	{
		Log.d(TAG, consoleMessage.message() + " (" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")");
		// Returning true tells the WebView the message is handled, so it does not log it again on
		// its own.
		return true;
	}
}
