/*
 * Acts as a concrete KBWebActivity for the tests, with a fixed asset web root and home page and
 * with no ads or push notifications. Its overridden WebView records each URL before loading it.
 * answerTo scans that record for javascript: callback URLs, and bridge() reaches the JavaScript
 * interface that the base setup registered.
 */
package com.renravel.killerbunny;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.renravel.corelib.R;
import com.renravel.killerbunny.webplayer.WebClientBridge;
import com.urbanairship.push.PushNotificationBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The web player library's caller in the tests: a screen that shows assets/web/index.html. Its
 * WebView keeps every URL it loads, so the tests read the commands' javascript: answers.
 */
public class WebPlayerTestActivity extends KBWebActivity {

    /**
     * Public and never cleared, so it grows for the life of the activity and answerTo scans every
     * entry.
     */
    public final List<String> loadedUrls = new ArrayList<String>();
    private WebView webView;

    @Override
    protected void onSuccessfulCreate(Bundle savedInstanceState) {
        setContentView(R.layout.killer_bunny_web);
        // Created before super.onSuccessfulCreate runs, so getTargetWebView already returns this
        // view and not null during the base setup.
        webView = new WebView(this) {
            @Override
            public void loadUrl(String url) {
                // The URL is recorded before the real load, so it is kept even if loading it
                // fails.
                loadedUrls.add(url);
                super.loadUrl(url);
            }
        };
        super.onSuccessfulCreate(savedInstanceState);
    }

    @Override
    protected WebView getTargetWebView() {
        return webView;
    }

    @Override
    protected String getTargetWebRootLocation() {
        return "file:///android_asset/web/";
    }

    @Override
    protected String getTargetWebHomePage() {
        return "index.html";
    }

    @Override
    protected String getAdSectionName() {
        return "WebPlayer";
    }

    @Override
    protected ViewGroup getAdsViewGroup() {
        // The test screen has no ad container.
        return null;
    }

    @Override
    public boolean isNotificationAware() {
        return false;
    }

    @Override
    public PushNotificationBuilder getNotificationBuilder() {
        return null;
    }

    /** The bridge that the page calls as WebClientBridge. */
    public WebClientBridge bridge() {
        return (WebClientBridge) shadowOf(webView).getJavascriptInterface("WebClientBridge");
    }

    /** The decoded last answer of Api.clientCallback(requestId, ...), or null when none was sent. */
    public String answerTo(String requestId) throws UnsupportedEncodingException {
        String call = "javascript:try{Api.clientCallback('" + requestId + "', '";
        String answer = null;
        for (String url : loadedUrls) {
            if (url.startsWith(call)) {
                // The answer lies between the fixed prefix and the ');}catch' suffix and is
                // URL-encoded, so it is decoded as UTF-8. Later matches overwrite earlier ones, so
                // the last answer wins: for r1, javascript:try{Api.clientCallback('r1',
                // 'red%20wine');}catch... gives red wine.
                answer = URLDecoder.decode(url.substring(call.length(), url.indexOf("');}catch")), "UTF-8");
            }
        }
        return answer;
    }
}
