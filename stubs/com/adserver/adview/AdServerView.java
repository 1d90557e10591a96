// Stand-in for com.adserver.adview.AdServerView (the MOCEAN / adserver ad SDK, not served by Maven
// Central): the ad WebView that MoceanAdView builds and adds. It serves no ads: update() reports
// through the OnAdDownload listener, on the main thread, that the download began and that no ad
// came, so the app's fallback and timeout paths run. As the SDK's view does, it asks for its first ad
// when it is attached to a window.
package com.adserver.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AdServerView extends AdServerViewCore {

    public AdServerView(Context context) {
        super(context);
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
     * Requests an ad. No ad server is reachable here, so the listener set at the time of the call
     * hears begin and then the error "no ad".
     */
    public void update() {
        final OnAdDownload listener = onAdDownload;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.begin(AdServerView.this);
                listener.error(AdServerView.this, "no ad");
            }
        });
    }
}
