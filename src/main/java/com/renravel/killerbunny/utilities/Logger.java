/*
 * Appends timing lines for page starts, view updates, and event starts and ends to the app-private
 * file timestamp_log.txt, each ending in CRLF. For example, logEventStart(ctx, "play", "body",
 * 1000) appends play, a tab, body, a tab, start_time 1000 and CRLF.
 */
package com.renravel.killerbunny.utilities;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class Logger {
	
	private static final String TAG = Logger.class.getName();
	private static final String PAGE_START = "\r\n\r\n:Start:%1$s\ttime %2$d\r\n";
	private static final String VIEW_UPDATED = ":ViewUpdated:%1$s\ttime %2$d\r\n\r\n";
	private static final String EVENT_START = "%1$s\t%2$s\tstart_time %3$d\r\n";
	private static final String EVENT_END = "%1$s\t%2$s\tend_time %3$d\r\n";
		
	public static void logPageStart(Context context, String pageName, long timestamp) {
		log(context, String.format(PAGE_START, pageName, timestamp));
	}
	
	public static void logViewUpdated(Context context, String pageName, long timestamp) {
		log(context, String.format(VIEW_UPDATED, pageName, timestamp));
	}
	
	public static void logEventStart(Context context, String command, String body, long timestamp) {
		log(context, String.format(EVENT_START, command, body, timestamp));
	}
	
	public static void logEventEnd(Context context, String command, String body, long timestamp) {
		log(context, String.format(EVENT_END, command, body, timestamp));
	}
	
	private static void log(Context context, String message) {
		try {
			// MODE_APPEND keeps earlier entries and creates the file if absent; write errors are
			// logged and dropped.
			FileOutputStream fOut = context.openFileOutput("timestamp_log.txt", Context.MODE_APPEND);
			OutputStreamWriter osw = new OutputStreamWriter(fOut);
			osw.write(message);
			osw.flush();
			osw.close();			
		} catch (IOException e) {
			Log.e(TAG, "Unable to log", e);
		}
	}

}
