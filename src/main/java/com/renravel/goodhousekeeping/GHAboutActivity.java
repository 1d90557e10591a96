/*
 * Shows the about page in a transparent web view with a back button, and sets its metric name from
 * the "extraConfigKey" extra. It returns no ad section, no ad container and no notification
 * builder.
 */
package com.renravel.goodhousekeeping;

import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.urbanairship.push.PushNotificationBuilder;
import com.renravel.settings.AboutActivityBase;

public class GHAboutActivity extends AboutActivityBase {
    
    @Override
    protected void onSuccessfulCreate(Bundle savedInstanceState) {
    	this.setContentView(R.layout.about);
    	WebView webView = (WebView)findViewById(R.id.aboutContentView);
    	// A transparent background lets the layout background show through the page.
    	webView.setBackgroundColor(Color.TRANSPARENT);
    	setWebContentView(webView);
        BackButtonBehavior.setup(this, R.id.backBtnAbout);
	    
        // "AboutRenravel" picks the Renravel page name. Any other key, including a missing one,
        // falls to the GoodHouseKeeping name, since equals is called on the literal.
        String configKey = getIntent().getStringExtra("extraConfigKey");
        if ("AboutRenravel".equals(configKey)) {
            sectionName = "/ContentView/Settings/AboutRenravel";
        } else {
            sectionName = "/ContentView/Settings/AboutGoodHouseKeeping";
        }
        setMetricName(sectionName);
    }

    @Override
    protected WebView getTargetWebView() {
    	return (WebView) findViewById(R.id.aboutContentView);
    }
    
    @Override
    protected String getAdSectionName() {
        return null;
    }
    
    @Override
    protected ViewGroup getAdsViewGroup() {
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
    
}
