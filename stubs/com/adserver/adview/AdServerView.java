// Stand-in for com.adserver.adview.AdServerView (the MOCEAN / adserver ad SDK, not served by Maven
// Central): the ad WebView that MoceanAdView builds and adds. It serves a plain ad: update() asks
// the stand-in content server (stubs/contentserver, on this machine) for the ad page of its site and
// zone off the main thread, loads it into itself, and tells the OnAdDownload listener begin and end
// and the app's WebChromeClient that the page is done (progress 100), on the main thread, since a
// WebView on this host reports no progress. A zone without an ad (404) or an unreachable server
// gives the error "no ad", so the app's fallback and timeout paths run. A tap on the ad's link
// reaches the OnAdClickListener with the link. As the SDK's view does, it asks for its first ad
// when it is attached to a window.
package com.adserver.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AdServerView extends AdServerViewCore {

    /** Where the stand-in content server answers ad requests. */
    public static final String AD_SERVER_URL = "http://localhost:18765/ad";

    public AdServerView(Context context) {
        super(context);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (onAdClickListener != null) {
                    onAdClickListener.click(AdServerView.this, url);
                }
                return true;
            }
        });
    }

    /**
     * Like the SDK's view, it requests its first ad once it is attached to a window.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        update();
    }

    /**
     * Requests an ad for the current site and zone. The listener set at the time of the call hears
     * begin, then end once the page is loaded, or the error "no ad".
     */
    public void update() {
        final OnAdDownload listener = onAdDownload;
        if (listener == null) {
            return;
        }
        // Only site and zone are sent; the other settings kept in AdServerViewCore never reach the
        // request, unlike the SDK, which sends them as request parameters.
        final String url = AD_SERVER_URL + "?site=" + site + "&zone=" + zone;
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            public void run() {
                listener.begin(AdServerView.this);
            }
        });
        new Thread(new Runnable() {
            public void run() {
                String page = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = connection.getInputStream();
                        page = new String(in.readAllBytes(), "UTF-8");
                        in.close();
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    page = null;
                }
                final String html = page;
                main.post(new Runnable() {
                    public void run() {
                        if (html == null) {
                            listener.error(AdServerView.this, "no ad");
                            return;
                        }
                        loadDataWithBaseURL(url, html, "text/html", "UTF-8", null);
                        listener.end(AdServerView.this);
                        WebChromeClient chrome = getWebChromeClient();
                        if (chrome != null) {
                            chrome.onProgressChanged(AdServerView.this, 100);
                        }
                    }
                });
            }
        }).start();
    }
}
