/*
 * Holds the string keys used in requests exchanged with web pages, plus date formats for reading
 * and showing timestamps. The input format reads timestamps as UTC; the output format writes them
 * in the device zone with lowercase am/pm. getDateFormatOutput returns whatever
 * setDateFormatOutput stored, or else a fresh generic formatter.
 */
package com.renravel.killerbunny;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public final class KillerBunny {
	private static final String TAG = "KillerBunny";

	/** GENERAL CONSTANTS */
	// PAGE KILLER BUNNY PROPERTY PARAMETER CONSTANTS
	public static final String API_PARAM_PARAMS = "params";
	public static final String API_PARAM_REQUESTID = "requestId";

	public static final String API_PARAM_URL = "url";
	public static final String API_PARAM_HISTORY = "history";
	public static final String API_PARAM_CACHE = "cache";
	
	/**
	 * The video and slideshow finish methods append this with the value true to the query they
	 * send back.
	 */
	public static final String API_PARAM_DOPOSTVIEW = "doPostView"; 

	/**
	 * The video and slideshow finish methods drop this parameter when rebuilding the query.
	 */
	public static final String API_PARAM_NATIVEVIEW = "nativeView"; 
	
	// EMAIL INTERACTION PARAMETER CONSTANTS
	public static final String API_PARAMS_TO = "to";
	public static final String API_PARAMS_SUBJECT = "subject";
	public static final String API_PARAMS_BODY = "body";

	public static final String API_PARAMS_TITLE = "title";
	public static final String API_PARAMS_BUTTONS = "buttons";

	public static final String API_PARAM_KEY = "key";
	public static final String API_PARAM_INTERRUPT = "interrupt";
	
	public static final String API_PARAMS_SUBMITTED = "submitted";

	public static final String API_PARAMS_TIME = "time";

	public static final String API_PARAMS_VALUE = "value";

	public static final String API_PARAMS_ADTYPE = "adType";
	public static final String API_PARAMS_ADAREA = "adArea";

	public static final String API_PARAM_SAVEDITEM = "saved_item"; 
	public static final String API_PARAM_METRIC = "metric";
	public static final String API_PARAM_VERBOSE = "verbose";
	public static final String API_PARAM_SORT_ORDER = "sort_order";
	public static final String API_PARAM_SORT_FIELD = "sort_field";
	public static final String API_PARAM_LIMIT = "limit";
	public static final String API_PARAM_DATE = "date";
	public static final String API_PARAM_TAG = "tag";
	public static final String API_PARAM_ID = "id";
	public static final String API_PARAM_DIGEST = "digest";
	public static final String API_PARAM_VIEW = "view";

	/**
	 * Boolean intent extra that those finish methods check before sending the postview query back.
	 */
	public static final String EXTRA_PROCESS_POSTVIEW = "EXTRA_PROCESS_POSTVIEW";

	public static final String API_PARAM_ARGS = "args";

	private static SimpleDateFormat dateFormatOutput;

	public static SimpleDateFormat getGenericDateFormatInput() {
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss'Z'");
		// 'Z' is a quoted literal, not a zone field, so this GMT setting is what makes parsed
		// times count as UTC.
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		return formatter;
	}

	public static SimpleDateFormat getGenericDateFormatOutput() {
		SimpleDateFormat formatterOut = new SimpleDateFormat(
				"EEEE, MMM d, yyyy - h:mma");
		formatterOut.setTimeZone(TimeZone.getDefault());
		DateFormatSymbols dfs = formatterOut.getDateFormatSymbols();
		String[] amPmArray = { "am", "pm" };
		// Replaces the locale's AM/PM markers, so output always uses "am" and "pm".
		dfs.setAmPmStrings(amPmArray);
		formatterOut.setDateFormatSymbols(dfs);
		return formatterOut;
	}

	public static void setDateFormatOutput(SimpleDateFormat dateFormat) {
		KillerBunny.dateFormatOutput = dateFormat;
	}

	public static SimpleDateFormat getDateFormatOutput() {
		// Until a format is set, each call builds a new formatter, so changes a caller makes to it
		// do not carry over; setting null restores this.
		if (dateFormatOutput == null) {
			return getGenericDateFormatOutput();
		}
		return dateFormatOutput;
	}
}
