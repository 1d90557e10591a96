/*
 * Loading screen that clears ad display state, shows the loader layout with its progress bar, and
 * starts loading from the bundled raw config for this package. Progress callbacks move the bar.
 * Before the base moves on to the main activity, it logs the free space around the open-space view
 * in density-independent pixels. Push notifications are off and no ad container is given.
 */
package com.renravel.goodhousekeeping;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.urbanairship.push.PushNotificationBuilder;
import com.renravel.adslib.AdManager;
import com.renravel.adslib.ILaunchAd;
import com.renravel.adslib.mocean.LoadingAdView;
import com.renravel.corelib.AdDisplayLogic;
import com.renravel.corelib.LoadingScreenActivityBase;

public class LoadingScreenActivity extends LoadingScreenActivityBase {

    private static final String TAG = "LoadingScreenActivity";
    
    @Override
    public void onSuccessfulCreate(Bundle savedInstanceState) {
        super.onSuccessfulCreate(savedInstanceState);
        // Ad display state is reset before anything else runs, so later ad logic starts fresh on
        // each launch.
        AdDisplayLogic.getInstance().reset();
        setContentView(R.layout.loader);
        findViewById(R.id.zgallstub).setVisibility(View.VISIBLE);
        // The first run's conversion hit sends the user agent, so the layout's web view gives it first.
        AdManager.getInstance().setUserAgent(getUserAgentWebView());
        // Runs only after the layout and user agent are in place, with the raw config resource and
        // this package's name.
        init(R.raw.parsedconfig, getPackageName());
    }
    
    // Debug method to see if there is room for the ad
    private void reportOpenSpace() {
        // Margins are converted from pixels to dp by dividing by display density; a top of 300 px
        // at density 2.0 logs 150, and the bottom margin is the parent's height less this view's
        // bottom.
        View view = findViewById(R.id.open_space);
        View parent = (View)view.getParent();
        int y1 = view.getTop();
        int y2 = view.getBottom();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int topMargin = (int)(y1/metrics.density);
        int bottomMargin = (int)((parent.getHeight() - y2)/metrics.density);
        Log.d(TAG, "top margin = " + topMargin + ", bottom margin = " + bottomMargin);
    }
    
    @Override
    protected void startMainActivity() {
        // The margins are logged before super so this layout's measurements are read before the
        // hand-off.
        reportOpenSpace();
        super.startMainActivity();
    }

    // Update loading progress percentage
    @Override
    protected void onDatabaseUpdateProgress() {
        // The progress value is scaled by 100 and truncated to an int for the bar; 0.375 becomes
        // 37.
        Log.d(TAG, "onDatabaseUpdateProgress called, progress:" + String.valueOf(databaseUpdateProgress));
        ((ProgressBar)findViewById(R.id.loadingProgress)).setProgress((int)(databaseUpdateProgress*100.0F));
    }

    @Override
    public PushNotificationBuilder getNotificationBuilder() {
        return null;
    }
    
    @Override
    public boolean isNotificationAware() {
        return false;
    }
    
    @Override
    protected Class<?> getMainActivityClass() {
        return MainActivity.class;
    }
    
    @Override
    protected WebView getUserAgentWebView() {
        return (WebView) findViewById(R.id.userAgentWebView);
    }
    
    @Override
    protected ILaunchAd getLaunchAdView() {
        return (LoadingAdView)findViewById(R.id.launchAd);
    }
    
    @Override
    protected String getAdSectionName() {
        return "Loading";
    }
    
    @Override
    protected ViewGroup getAdsViewGroup() {
        return null;
    }
}
