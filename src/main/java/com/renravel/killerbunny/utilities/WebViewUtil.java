package com.renravel.killerbunny.utilities;

import android.app.Activity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Static HTML loaders for {@code WebView}
 */
public class WebViewUtil {

    /**
     * These are the meta names for display width, height and pixel density.
     */
    private static final String WIDTH = "w";
    private static final String HEIGHT = "h";
    private static final String PIXEL_DENSITY = "pd";
    
    /**
     * Loads an HTML file from assets into a {@code WebView}. Additionally sets {@code meta} 
     * values representing the width, height and pixel density of the device display.
     * 
     * @param activity the activity
     * @param webView the {@code WebView}
     * @param baseUrl the URL context
     * @param htmlName the file name
     * @param queryParams a URL with query parameters in the format ?param1=value&param2=value
     */
    public static void loadHTML(Activity activity, WebView webView, String baseUrl, String htmlName, String queryParams) {
        HashMap<String,Object> params = convertParameters(queryParams);
        loadHTML(activity, webView, baseUrl, htmlName, params);
    }
    
    /**
     * Loads an HTML file from assets into a {@code WebView}. Additionally sets {@code meta} 
     * values representing the width, height and pixel density of the device display.
     * 
     * @param activity the activity
     * @param webView the {@code WebView}
     * @param baseUrl the URL context
     * @param htmlName the file name
     * @param params query parameters in the format {param1:value, param2:value}
     */
    public static void loadHTML(Activity activity, WebView webView, String baseUrl, String htmlName, Map<String,Object> params) {
        
        BufferedReader reader = null;
        StringBuffer html = new StringBuffer();
        String line;
        
        /*
         * loading HTML from assets means we have to use the full path to the html
        */
        try {
            htmlName = baseUrl.replace("file:///android_asset/", "") + htmlName;
            reader = new BufferedReader(new InputStreamReader(activity.getAssets().open(htmlName)));
            
            while ((line = reader.readLine()) != null) {
                html.append(line + "\n");
            }
        }
        catch (IOException e) {
            // On a read error, whatever was read so far (possibly nothing) is still loaded below.
            Log.e(WebViewUtil.class.getName(), "Error loading HTML: " + e);
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (IOException e) {
                    reader = null;
                }
            }
        }
        
        /*
         * Get the screen and display metrics
         */
        
        Map<String, Object> map = new HashMap<String, Object>();
        DisplayMetrics metrics = Generic.getDisplayMetrics(activity);
        int width = metrics.widthPixels; 
        int height = metrics.heightPixels;
        
        /* add meta tags from phone if they weren't specified in the queryParams */
        
        if (params == null || !params.containsKey(PIXEL_DENSITY)) {
            // Density is passed as a decimal string, for example "2.0".
            String dp = "" + metrics.density;
            map.put(PIXEL_DENSITY, dp);
            Log.d(WebViewUtil.class.getName(), "PD=" + dp);
        }
        
        if (params == null || !params.containsKey(WIDTH)) {
            map.put(WIDTH, "" + width);
            Log.d(WebViewUtil.class.getName(), WIDTH + "=" + width); 
        }
        
        if (params == null || !params.containsKey(HEIGHT)) {
            map.put(HEIGHT, "" + height);
            Log.d(WebViewUtil.class.getName(), HEIGHT + "=" + height);
        }
        
        if (params != null) {
            map.putAll(params);
        }

        String taggedHtml = addMetaTags(html.toString(), map);
        // The base URL lets relative links in the page resolve against the asset directory.
        webView.loadDataWithBaseURL(baseUrl, taggedHtml, "text/html", "utf-8", null);
        
    }
    
    /**
     * Removes parameters from a URL
     * 
     * @param url
     * @return URL with parameters removed (if they existed)
     */
    public static String removeParameters(String url) {
        
        // Example: "page.html?a=1" becomes "page.html"; a URL with no "?" is returned whole.
        int index = url.indexOf('?');
        if (index == -1) {
            index = url.length();
        }
        
        return url.substring(0, index);
        
    }
    
    /**
     * Converts URL parameters in string format into a map
     * 
     * @param url
     * @return a map of parameters, or an empty map
     */
    public static HashMap<String, Object> convertParameters(String url) {
        
        HashMap<String, Object> map = new HashMap<String, Object>();
        int index = url.indexOf('?');
        if (index != -1) {
            String paramList = url.substring(index + 1, url.length());
            // Example: "?a=1&b=2" gives {a=1, b=2}. A later duplicate key replaces an earlier one.
            String[] kvps = paramList.split("\\&");
            for (int idx = 0; idx < kvps.length; idx++) {
                String s = kvps[idx];
                // An empty pair, as after a bare "?", adds nothing.
                if (s.length() == 0) {
                    continue;
                }
                // A key with an empty value, or no "=", maps to "". Text after a second "=" in a
                // value is dropped.
                String[] kvp = s.split("=");
                String k = URLDecoder.decode(kvp[0]);
                String v = (kvp.length > 1) ? URLDecoder.decode(kvp[1]) : "";
                map.put(k, v);
            }
        }
        
        return map;
        
    }
    
    /*
     * Adds meta tags to the header of an HTML document
     */
    private static String addMetaTags(String html, Map<String, Object> meta) {
        
        String metaString = "";
        Iterator<String> i = meta.keySet().iterator();
        
        while (i.hasNext()) {
            String key = i.next();
            Object value = meta.get(key);
            // Keys and values are HTML-encoded so that quotes cannot end the attribute early.
            metaString += "<meta name=\"" + TextUtils.htmlEncode(String.valueOf(key))
                    + "\" content=\"" + TextUtils.htmlEncode(String.valueOf(value)) + "\"/>";
        }
        
        // Tags go after the first </title> only; a page without one is returned unchanged.
        // quoteReplacement keeps "$" and "\" in values literal.
        return html.replaceFirst("</title>", Matcher.quoteReplacement("</title>" + metaString));
        
    }
    
}
