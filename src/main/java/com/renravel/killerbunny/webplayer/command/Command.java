package com.renravel.killerbunny.webplayer.command;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Base class for command backing classes; provides helpers for sending
 * results and errors back to the web view.
 */

public abstract class Command {

    protected static final String TAG = Command.class.getSimpleName();

    /**
     * Charset used by sendStringToWeb; the other send methods pass the literal "UTF-8", so
     * changing this affects only that method.
     */
    protected static final String URL_ENCODE_STR = "UTF-8";

    // Used as the script template to call a client side callback
    protected static final String CLIENT_CALLBACK =
        "javascript:try{Api.clientCallback('%1$s', '%2$s');}catch(e){console.log('%3$s: ' + e);}";

    // Used as the script to call a client side callback for error
    // cases.
    protected static final String CLIENT_ERROR_CALLBACK =
        "javascript:try{Api.clientErrorCallback('%1$s', '%2$s');}catch(e){console.log('%3$s: ' + e);}";

    protected static final boolean DEBUG = false;

    protected Activity mActivity = null;
    protected WebView mWebView = null;
    /** The same activity as mActivity, under the name the ad commands use. */
    protected Activity activity = null;

    public WebView getWebView() {
        return this.mWebView;
    }

    public void setWebView(WebView webView) {
        this.mWebView = webView;
    }

    public Activity getActivity() {
        return this.mActivity;
    }

    public void setActivity(Activity activity) {
        this.mActivity = activity;
        this.activity = activity;
    }

    public static Gson getGsonParser()
    {
    	return GSON_PARSER;
    }

    /**
     * Sends an object to the web callback as a URL-encoded JSON string.
     */
    public void sendObjectToWeb(String methodName, String jsFunctionName, Object result) throws UnsupportedEncodingException {

        // Attempt to parse the return object to a JSON string
    	result = (result == null) ? new HashMap<String, Object>() : result;
        String resultStr = getGsonParser().toJson(result);
        // URL-encoding keeps the payload from closing the single-quoted argument in
        // CLIENT_CALLBACK. For example {"a":"b c"} becomes %7B%22a%22%3A%22b+c%22%7D, and then the
        // '+' is replaced below.
        resultStr = URLEncoder.encode(resultStr, "UTF-8");

        // URLEncoder replaces spaces with '+' - must convert to %20 for webkit
        resultStr = resultStr.replace("+", "%20");

        // When calling the callback method, the quote character MUST be custom encoded.
        resultStr = resultStr.replace("'", "%27");

        String msg = "Error executing " + TAG + "." + methodName;
        // %1$s is the JS callback name and %2$s the encoded payload. %3$s prefixes the console
        // message if the call throws. jsFunctionName is inserted unencoded, so it must not contain
        // a single quote.
        String updateTextCmd = String.format(CLIENT_CALLBACK, new Object[] { jsFunctionName, resultStr, msg });

        Log.d(TAG, methodName + ": " + updateTextCmd);

        // setWebView must have been called first. The javascript: URL runs the script in the page
        // that is currently loaded.
        getWebView().loadUrl(updateTextCmd);
    }

    public void sendStringToWeb(String methodName, String jsFunctionName, String result) throws UnsupportedEncodingException {

        String msg = "Error executing " + TAG + "." + methodName;

        if (result != null) {
            result = URLEncoder.encode(result, URL_ENCODE_STR);
            result = result.replace("+", "%20");
            result = result.replace("'", "%27");
        }
        else {
            // A null result becomes the text "null", so the client gets the string 'null' rather
            // than a JS null.
            result = String.valueOf(result);
        }

        String updateTextCmd = String.format(CLIENT_CALLBACK, new Object[] { jsFunctionName, result, msg });

        Log.d(TAG, methodName + ": " + updateTextCmd);

        getWebView().loadUrl(updateTextCmd);
    }

    /**
     * Sends a JSON string, or null, to the client callback of the given request and logs the
     * message.
     */
    public void sendClientCallback(String requestId, String json, String logMessage) {
        Log.d(TAG, logMessage);
        try {
            sendStringToWeb("sendClientCallback", requestId, json);
        } catch (UnsupportedEncodingException e) {
            Log.w(TAG, "Could not send client callback " + requestId, e);
        }
    }

     /**
     * Sends a simple value such as a boolean or int to the web callback.
     */
    public void sendPrimitiveToWeb(String methodName, String jsFunctionName, Object result){

        String msg = "Error executing " + TAG + "." + methodName;
        // No encoding is applied here. Only use values whose text has no quote or percent sign,
        // such as true or 42.
        String updateTextCmd = String.format(CLIENT_CALLBACK, new Object[] { jsFunctionName, String.valueOf(result), msg });

        Log.d(TAG, methodName + ": " + updateTextCmd);

        getWebView().loadUrl(updateTextCmd);
    }

    /**
     * Sends an error back to the web by passing a URL-encoded JSON string
     * containing the error message and code to the client error callback.
     * @param methodName
     * @param jsFunctionName
     * @param error
     * @param code
     * @throws UnsupportedEncodingException
     */
    public void sendErrorToWeb(String methodName, String jsFunctionName, String error, int code)
        throws UnsupportedEncodingException {

        // The payload sent is {"message":...,"code":...}. Because GSON_PARSER serializes nulls, a
        // null error still produces "message":null.
        HashMap<String, Object> errorObj = new HashMap<String, Object>();
        errorObj.put("message", error);
        errorObj.put("code", code);

        // Attempt to parse the return object to a JSON string
        String resultStr = getGsonParser().toJson(errorObj);
        resultStr = URLEncoder.encode(resultStr, "UTF-8");

        // URLEncoder replaces spaces with '+' - must convert to %20 for webkit
        resultStr = resultStr.replace("+", "%20");

        // When calling the callback method, the quote character MUST be custom encoded.
        resultStr = resultStr.replace("'", "%27");

        String msg = "Error executing " + TAG + "." + methodName + " (Error callback)";
        String updateTextCmd = String.format(CLIENT_ERROR_CALLBACK, new Object[] { jsFunctionName, resultStr, msg });

        Log.d(TAG, methodName + " (sendErrorToWeb): " + updateTextCmd);

        getWebView().loadUrl(updateTextCmd);
    }

    /**
     * Does nothing in this base class.
     *
     * @param object
     * @param filename
     * @throws IOException
     */
    public final void writeObjectToFile(Object object, String filename) throws IOException {
    }

    /**
     * disableHtmlEscaping leaves characters such as < > & = unescaped in the JSON; the
     * URL-encoding step covers them. serializeNulls keeps null fields in the output.
     */
    protected static final Gson GSON_PARSER = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
}
