/*
 * Drives the app's ad placements under Robolectric against a local content server: the launch ad
 * on the loading screen, the list screen's interstitial or banner, and the home ad's
 * click-through. Each test prepares or starts the host through TestHost, builds an activity, then
 * polls with TestHost.waitFor, because ads arrive asynchronously. The helpers assume every ad view
 * is a ViewGroup whose first child is the SDK's WebView. waitForAd returns the page HTML that the
 * ad was loaded with, and the tests inspect it for text or links.
 */
package com.renravel.goodhousekeeping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.renravel.adslib.AdManager;
import com.renravel.adslib.BrandBlastWebViewActivity;
import com.renravel.adslib.mocean.BannerAdView;
import com.renravel.adslib.mocean.ExpandableAdView;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The app's ads, served by the stand-in ad SDK from the stand-in content server. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /** The ad SDK's view inside one of the app's ad views. */
    private static WebView sdkView(View adView) {
        // The cast is unchecked, so a layout whose first child is not a WebView fails here with a
        // ClassCastException rather than a clear assertion.
        return (WebView) ((ViewGroup) adView).getChildAt(0);
    }

    /** The ad page that the ad view shows, once it has one. */
    private static String waitForAd(View adView) throws InterruptedException {
        // Both conditions are needed: loaded data alone does not show that the view was laid out,
        // and a nonzero height shows the ad takes up space on screen.
        TestHost.waitFor("an ad", () -> shadowOf(sdkView(adView)).getLastLoadDataWithBaseURL() != null
                && adView.getHeight() > 0);
        // Only the HTML of the last load is returned; that load's base URL is ignored.
        return shadowOf(sdkView(adView)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void launchAdShowsAndHomeOpensAfterItsDisplayTime() throws Exception {
        Application app = TestHost.prepare();
        // A window-focus gain is sent after setup, so the loading screen runs as a focused window.
        LoadingScreenActivity loading = Robolectric.buildActivity(LoadingScreenActivity.class).setup()
                .windowFocusChanged(true).get();
        View launchAd = loading.findViewById(R.id.launchAd);
        String page = waitForAd(launchAd);
        // The clock starts only once the ad is seen, so the check below measures from display
        // rather than launch. The 3900 ms bound leaves 100 ms of slack against the ad's 4 s.
        long shown = System.currentTimeMillis();
        assertTrue(page, page.contains("Fresh ideas for a clean home"));

        // peek rather than get leaves the intent queued for the class-name check below.
        TestHost.waitFor("the home screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue("home opens after the ad's 4 s", System.currentTimeMillis() - shown >= 3900);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstVisitToAListShowsTheInterstitialAndALaterOneTheBanner() throws Exception {
        TestHost.start();
        // The same stain-list intent is used for both launches, so the second launch is a later
        // visit to the same list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlphaListActivity.class)
                .putExtra(AlphaListActivity.EXTRA_PARENT_KEY, AlphaListActivity.ADAPTER_TYPE_STAIN);
        ActivityController<AlphaListActivity> first = Robolectric.buildActivity(AlphaListActivity.class, intent).setup();
        View interstitial = first.get().findViewById(R.id.alphaBanner);
        // The first visit must put an ExpandableAdView in the alphaBanner slot; the later visit
        // must put a BannerAdView in that same slot.
        assertTrue(interstitial instanceof ExpandableAdView);
        waitForAd(interstitial);
        // The slot must not be replaced once the ad loads, and the list must still have height
        // beside it.
        assertSame("it stays", interstitial, first.get().findViewById(R.id.alphaBanner));
        assertTrue(first.get().getList().getHeight() > 0);
        // The first activity is fully torn down before the second is built, so the two visits
        // share only app-level state.
        first.pause().stop().destroy();

        AlphaListActivity later = Robolectric.buildActivity(AlphaListActivity.class, intent).setup().get();
        View banner = later.findViewById(R.id.alphaBanner);
        assertTrue(banner instanceof BannerAdView);
        waitForAd(banner);
        // Two levels above the list is the content container, whose RelativeLayout bottom margin
        // must grow once the banner shows. The cast fails if that container's parent is not a
        // RelativeLayout.
        View content = (View) later.getList().getParent().getParent();
        TestHost.waitFor("the list to make room for the banner",
                () -> ((RelativeLayout.LayoutParams) content.getLayoutParams()).bottomMargin > 0);
        assertTrue(later.getList().getHeight() > 0);
    }

    @Test
    public void tapOnAServedAdOpensTheAdBrowserOnItsLandingPage() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class, TestHost.start()).setup().get();
        View homeAd = home.findViewById(R.id.homescreenAd);
        // Takes the first href in the served ad page; find() must succeed or the test stops here.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(waitForAd(homeAd));
        assertTrue(link.find());

        WebView sdk = sdkView(homeAd);
        // Hands the link to the SDK's WebViewClient as a tap would. A true result means the client
        // handled the URL instead of letting the WebView navigate.
        assertTrue(shadowOf(sdk).getWebViewClient().shouldOverrideUrlLoading(sdk, link.group(1)));
        TestHost.waitFor("the ad browser", () -> shadowOf(home).peekNextStartedActivity() != null);
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(BrandBlastWebViewActivity.class.getName(), browser.getComponent().getClassName());
        // The expected landing URL adds the app's package and the SDK's device id to the server's
        // landing page. For example, a udid of abc gives
        // BASE_URL/landing.html?app=com.renravel.goodhousekeeping&device=abc.
        String landing = ContentServer.BASE_URL + "/landing.html?app=com.renravel.goodhousekeeping&device="
                + AdManager.getInstance().getUdid();
        assertEquals(landing, browser.getStringExtra(BrandBlastWebViewActivity.URL_KEY));

        BrandBlastWebViewActivity opened = Robolectric.buildActivity(BrandBlastWebViewActivity.class, browser).setup().get();
        ShadowWebView page = shadowOf((WebView) opened.findViewById(com.renravel.adslib.R.id.brandblastwebview));
        TestHost.waitFor("the landing page", () -> page.getLastLoadedUrl() != null);
        // The browser must load the landing URL with at least one more parameter appended, hence
        // the trailing ampersand in the expected prefix.
        assertTrue(page.getLastLoadedUrl(), page.getLastLoadedUrl().startsWith(landing + "&"));
    }
}
