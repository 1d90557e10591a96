// Stand-in for com.adserver.adview.AdServerViewCore (the MOCEAN / adserver ad SDK, not served by
// Maven Central). An ad service is not rebuilt here: this WebView keeps the request settings the
// app gives it; AdServerView.update() fetches a plain ad from the stand-in content server.
package com.adserver.adview;

import android.content.Context;
import android.webkit.WebView;

import java.util.Hashtable;

public abstract class AdServerViewCore extends WebView {

    public interface OnAdDownload {
        void begin(AdServerView sender);

        void end(AdServerView sender);

        void error(AdServerView sender, String error);
    }

    public interface OnAdClickListener {
        void click(AdServerView sender, String url);
    }

    protected int site;
    protected int zone;
    protected boolean locationDetection;
    protected Hashtable<String, String> customParameters;
    protected int defaultImage;
    protected String carrier;
    protected String keywords;
    protected int updateTime;
    protected int logLevel;
    protected int minSizeX;
    protected int minSizeY;
    protected int maxSizeX;
    protected int maxSizeY;
    protected OnAdDownload onAdDownload;
    protected OnAdClickListener onAdClickListener;

    public AdServerViewCore(Context context) {
        super(context);
    }

    public void setSite(int site) {
        this.site = site;
    }

    public void setZone(int zone) {
        this.zone = zone;
    }

    public void setLocationDetection(boolean locationDetection) {
        this.locationDetection = locationDetection;
    }

    public void setCustomParameters(Hashtable<String, String> customParameters) {
        this.customParameters = customParameters;
    }

    public void setDefaultImage(int defaultImage) {
        this.defaultImage = defaultImage;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    /**
     * The value is only stored, and no timer is started, so the view keeps one ad until update()
     * runs again; the SDK's view reloads its ad on this period.
     */
    public void setUpdateTime(int updateTime) {
        this.updateTime = updateTime;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public void setMinSizeX(int minSizeX) {
        this.minSizeX = minSizeX;
    }

    public void setMinSizeY(int minSizeY) {
        this.minSizeY = minSizeY;
    }

    public void setMaxSizeX(int maxSizeX) {
        this.maxSizeX = maxSizeX;
    }

    public void setMaxSizeY(int maxSizeY) {
        this.maxSizeY = maxSizeY;
    }

    public void setOnAdDownload(OnAdDownload onAdDownload) {
        this.onAdDownload = onAdDownload;
    }

    public void setOnAdClickListener(OnAdClickListener onAdClickListener) {
        this.onAdClickListener = onAdClickListener;
    }
}
