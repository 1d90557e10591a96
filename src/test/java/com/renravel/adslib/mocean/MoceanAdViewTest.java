/*
 * Exercises the Mocean ad views against the bundled advertising config and the local content
 * server. Each test builds a bare RelativeLayout screen, adds ad views created with an app:section
 * attribute, and starts them through AdManager.initAds or the view's own init. Assertions read
 * what reached the ad SDK by reflecting on the private fields of AdServerViewCore. The tests cover
 * section overrides and the AdsEnabled switch, the phone and tablet fallbacks in AdDisplayLogic
 * from interstitial to banner, single failure reporting, sizing per view type, and how clicked ad
 * URLs become started activities.
 */
package com.renravel.adslib.mocean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.adserver.adview.AdServerView;
import com.adserver.adview.AdServerViewCore;
import com.renravel.adslib.AdManager;
import com.renravel.adslib.BrandBlastWebViewActivity;
import com.renravel.adslib.R;
import com.renravel.adslib.VideoActivity;
import com.renravel.corelib.AdDisplayLogic;
import com.renravel.goodhousekeeping.TestHost;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class MoceanAdViewTest {

    /** A started app and a screen whose root layout hosts the ads, as the app's screens do. */
    private RelativeLayout screen() throws Exception {
        TestHost.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout root = new RelativeLayout(activity);
        // Making root the content view gives every ad view an Activity as its context, which
        // click() later casts to.
        activity.setContentView(root);
        return root;
    }

    /** The layout attributes of an ad view with app:section set. */
    private static AttributeSet section(String name) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.section, name).build();
    }

    /** What the app handed to the ad SDK's view, read from its own fields. */
    private static Object sdk(AdServerView ad, String field) throws Exception {
        // The field is looked up on AdServerViewCore, not on the runtime class of ad, because
        // getDeclaredField does not search superclasses; setAccessible lets the test read it
        // whatever its access.
        Field f = AdServerViewCore.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(ad);
    }

    @Test
    public void adsTakeTheirSectionConfigUnlessAdsAreDisabled() throws Exception {
        RelativeLayout root = screen();
        BannerAdView banner = new BannerAdView(root.getContext(), section("NewsAndTips"));
        root.addView(banner);
        // The banner is built and attached before initAds, so it is among the section's views that
        // this call starts.
        AdManager.getInstance().initAds("NewsAndTips");

        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("the section's own value wins", 1001, sdk(banner.ad, "site"));
        assertEquals(2123, sdk(banner.ad, "zone"));
        // The shared banner config keeps ZoneId "2003" as a string while the view got 2123, so the
        // section override applies per view and leaves the shared map unchanged.
        assertEquals("2003", AdManager.getInstance().configForSection(AdManager.MoceanAdType.BannerAdType).get("ZoneId"));

        HashMap<?, ?> config = AdManager.getConfig();
        // A copy is edited and swapped in, never the shared map itself; the finally block restores
        // the original so that later tests run with ads on.
        HashMap<Object, Object> disabled = new HashMap<Object, Object>(config);
        disabled.put("AdsEnabled", "NO");
        AdManager.setConfig(disabled);
        try {
            BannerAdView off = new BannerAdView(root.getContext(), section("AdsOffTest"));
            root.addView(off);
            AdManager.getInstance().initAds("AdsOffTest");
            // With ads off the view creates no SDK view and hides itself.
            assertNull(off.ad);
            assertEquals(View.GONE, off.getVisibility());

            disabled.put("AdsEnabled", "YES"); // the value areAdsEnabled reads as on
            // Changing disabled after setConfig is enough for areAdsEnabled to report true, which
            // shows the flag is read from the map at call time.
            assertTrue(AdManager.getInstance().areAdsEnabled());
            assertEquals("2003", AdManager.getInstance().configForSection(AdManager.MoceanAdType.BannerAdType).get("ZoneId"));
        } finally {
            AdManager.setConfig(config);
        }
    }

    @Test
    public void firstVisitSwapsTheBannerForAnInterstitialThatFallsBackToABanner() throws Exception {
        RelativeLayout root = screen();
        BannerAdView banner = new BannerAdView(root.getContext(), section("SwapTest"));
        // The id is set so the test can check that both replacements take it over.
        banner.setId(R.id.newsBanner);
        root.addView(banner);

        // The first visit replaces the banner at the same child index with an ExpandableAdView.
        AdDisplayLogic.getInstance().swapInterstitialForSectionWithFallback(root, banner, "SwapTest");
        ExpandableAdView interstitial = (ExpandableAdView) root.getChildAt(0);
        assertEquals(R.id.newsBanner, interstitial.getId());
        AdManager.getInstance().initAds("SwapTest"); // its interstitial zone has no ad
        // The fallback arrives after the interstitial's load fails asynchronously, so index 0 is
        // polled.
        TestHost.waitFor("the fallback banner", () -> root.getChildAt(0) instanceof BannerAdView);

        BannerAdView fallback = (BannerAdView) root.getChildAt(0);
        assertEquals(1, root.getChildCount());
        assertNotSame(banner, fallback);
        assertSame("the interstitial's SDK view moves to the new banner", interstitial.ad, fallback.ad);
        assertEquals(R.id.newsBanner, fallback.getId());
        assertEquals(View.VISIBLE, fallback.getVisibility());
        assertEquals("the replaced ads are unregistered", 1, AdManager.getInstance().getCount("SwapTest"));

        // A second swap for the same section counts as a later visit, so no interstitial is tried.
        AdDisplayLogic.getInstance().swapInterstitialForSectionWithFallback(root, fallback, "SwapTest");
        assertSame("a later visit keeps the banner", fallback, root.getChildAt(0));

        AdManager.getInstance().removeAds("SwapTest"); // the screen is destroyed
        // removeAds leaves the section count at zero, so screens that are destroyed and rebuilt do
        // not pile up registrations.
        assertEquals(0, AdManager.getInstance().getCount("SwapTest"));
    }

    @Test
    public void aDownloadErrorIsReportedOnceNotAgainAtTheTimeout() throws Exception {
        RelativeLayout root = screen();
        ExpandableAdView ad = new ExpandableAdView(root.getContext(), section("TimeoutTest")); // its zone has no ad
        final List<TimerTask> timeouts = new ArrayList<TimerTask>();
        // A Timer that only records its tasks stops the timeout from firing on its own, so the
        // test can run it after the error has already been reported.
        ad.timeoutTimer = new Timer() {
            @Override
            public void schedule(TimerTask task, long delay) {
                timeouts.add(task);
            }
        };
        final List<String> failures = new ArrayList<String>();
        ad.setOnAdLoadResultListener(new MoceanAdView.OnAdLoadResultListener() {
            public void onSuccess() {}
            public void onFailure(String message) {
                failures.add(message);
            }
        });
        root.addView(ad);
        ad.init();
        // The download error comes back asynchronously from the content server.
        TestHost.waitFor("the download error", () -> !failures.isEmpty());
        timeouts.get(0).run(); // the check 10 s on
        // Exactly one failure with the download error's text: running the timeout afterwards adds
        // no second report.
        assertEquals("[Unable to fetch ad: no ad]", failures.toString());
    }

    @Test
    public void tabletChainFallsFromInterstitialToSidecarToLeader() throws Exception {
        RelativeLayout root = screen();
        View anchor = new View(root.getContext());
        // The anchor's params carry a rule, so the later identity check shows that the leader
        // reuses this exact object.
        RelativeLayout.LayoutParams anchorParams = new RelativeLayout.LayoutParams(300, 90);
        anchorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        root.addView(anchor, anchorParams);
        com.renravel.adslib.mocean.tablet.SidecarAdView sidecar = new com.renravel.adslib.mocean.tablet.SidecarAdView(root.getContext());
        sidecar.setId(R.id.bannerAd);
        root.addView(sidecar);

        // The interstitial takes child index 1, the sidecar's place after the anchor at 0.
        AdDisplayLogic.getInstance().swapInterstitialForBannerFallbackToLeader(root, sidecar, anchor, "TabletTest");
        com.renravel.adslib.mocean.tablet.ExpandableAdView interstitial = (com.renravel.adslib.mocean.tablet.ExpandableAdView) root.getChildAt(1);
        assertTrue("its toolbar is inflated", interstitial.findViewById(R.id.interstitialCloseBtn) != null);
        AdManager.getInstance().initAds("TabletTest");
        // Index 1 is polled until the leader replaces the interstitial after its load fails.
        TestHost.waitFor("the leader", () -> root.getChildAt(1) instanceof com.renravel.adslib.mocean.tablet.BannerAdView);

        com.renravel.adslib.mocean.tablet.BannerAdView leader = (com.renravel.adslib.mocean.tablet.BannerAdView) root.getChildAt(1);
        // Only the anchor and the leader remain, so neither the sidecar nor the interstitial is
        // left behind.
        assertEquals(2, root.getChildCount());
        assertSame("the leader sits where the anchor does", anchorParams, leader.getLayoutParams());
        assertSame(interstitial.ad, leader.ad);
        // The leader takes its section name from the swap call, because the sidecar it replaced
        // was built without attributes.
        assertEquals("TabletTest", leader.getSectionName());

        // A later visit keeps the sidecar and adds the leader only when the sidecar fails.
        com.renravel.adslib.mocean.tablet.SidecarAdView again = new com.renravel.adslib.mocean.tablet.SidecarAdView(root.getContext(), section("TabletTest"));
        root.addView(again);
        AdDisplayLogic.getInstance().swapInterstitialForBannerFallbackToLeader(root, again, anchor, "TabletTest");
        // again was added at index 2 and is still there, so no interstitial replaced it.
        assertSame(again, root.getChildAt(2));
        again.init();
        TestHost.waitFor("the leader", () -> root.getChildAt(3) instanceof com.renravel.adslib.mocean.tablet.BannerAdView);
    }

    @Test
    public void viewsMadeByLayoutsSizeThemselvesForTheirType() throws Exception {
        RelativeLayout root = screen();
        MoceanAdView[] ads = {
            new InlineAdView(root.getContext(), section("LayoutTest")),
            new HomescreenAdView(root.getContext(), section("Home")),
            new com.renravel.adslib.mocean.tablet.InlineAdView(root.getContext(), section("LayoutTest")),
            new com.renravel.adslib.mocean.tablet.HomescreenAdView(root.getContext(), section("Home")),
            new com.renravel.adslib.mocean.tablet.LoadingAdView(root.getContext(), section("Loading")),
        };
        // The arrays line up with ads by index: the zone handed to the SDK, the measured view size
        // in the root, and the maximum ad size given to the SDK.
        int[] zones = { 2005, 2104, 2005, 2104, 2001 };
        // The loading view measures 0 tall although its ad may be 300 tall, and the inline views
        // fill the full 480 width while their ads stay 300 by 50.
        int[][] viewSizes = { { 480, 70 }, { 80, 70 }, { 480, 70 }, { 80, 70 }, { 640, 0 } };
        int[][] adSizes = { { 300, 50 }, { 80, 70 }, { 300, 50 }, { 80, 70 }, { 640, 300 } };
        for (MoceanAdView ad : ads) {
            root.addView(ad);
            ad.init();
        }
        // The root is measured at exactly 480 by 800, the space that the expected view sizes
        // assume.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));

        for (int i = 0; i < ads.length; i++) {
            assertEquals(View.VISIBLE, ads[i].getVisibility());
            assertEquals(zones[i], sdk(ads[i].ad, "zone"));
            assertEquals(viewSizes[i][0], ads[i].getMeasuredWidth());
            assertEquals(viewSizes[i][1], ads[i].getMeasuredHeight());
            assertEquals(adSizes[i][0], sdk(ads[i].ad, "maxSizeX"));
            assertEquals(adSizes[i][1], sdk(ads[i].ad, "maxSizeY"));
        }
        assertEquals("plain ads show the offline image", R.drawable.offline_ad_placeholder, sdk(ads[0].ad, "defaultImage"));
        // Resource id 0 is never a valid resource, so 0 means no offline image was set.
        assertEquals("rich media ads don't", 0, sdk(ads[4].ad, "defaultImage"));
    }

    /**
     * Wraps a target in the content server's redirect, URL-encoded, so that clicks are checked
     * after the app follows a redirect.
     */
    private static String redirect(String to) throws Exception {
        return ContentServer.BASE_URL + "/redirect?to=" + URLEncoder.encode(to, "UTF-8");
    }

    /** Clicks a served ad, as the SDK reports it, and returns what the click opened. */
    private static Intent click(BannerAdView banner, String url) throws Exception {
        // The banner's context is the screen activity, whose shadow records the activities it
        // starts.
        final ShadowActivity activity = shadowOf((Activity) banner.getContext());
        ((AdServerViewCore.OnAdClickListener) sdk(banner.ad, "onAdClickListener")).click(banner.ad, url);
        // Following the redirect is asynchronous, so the test waits until something has been
        // started.
        TestHost.waitFor("the click to open something", () -> activity.peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent, so each later click's poll sees only its
        // own.
        return activity.getNextStartedActivity();
    }

    @Test
    public void adClicksOpenTheirTargets() throws Exception {
        RelativeLayout root = screen();
        BannerAdView banner = new BannerAdView(root.getContext(), section("ClickTest"));
        root.addView(banner);
        banner.init();
        String udid = AdManager.getInstance().getUdid();

        // The __UDID__ and __FROMAPP__ markers are replaced with the device id and the package
        // name before the page opens, and the page is marked navigable.
        Intent web = click(banner, redirect(ContentServer.BASE_URL + "/landing?id=__UDID__&app=__FROMAPP__"));
        assertEquals(BrandBlastWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(ContentServer.BASE_URL + "/landing?id=" + udid + "&app=com.renravel.goodhousekeeping", web.getStringExtra("Click_Url"));
        assertTrue(web.getBooleanExtra("Is_Navigable", false));

        // A zzbrandblast target also opens the in-app web view, with its scheme turned to http.
        Intent blast = click(banner, redirect("zzbrandblast://localhost:18765/blast"));
        assertEquals(BrandBlastWebViewActivity.class.getName(), blast.getComponent().getClassName());
        assertEquals("http://localhost:18765/blast", blast.getStringExtra("Click_Url"));

        // A zzvideo target opens VideoActivity instead, again with its scheme turned to http.
        Intent video = click(banner, redirect("zzvideo://localhost:18765/clip.mp4"));
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("http://localhost:18765/clip.mp4", video.getStringExtra(VideoActivity.EXTRA_VIDEO_URL));

        // Not redirected: the browser scheme opens a chooser that wraps an http VIEW intent.
        Intent browser = click(banner, "zzbrowser://localhost:18765/page");
        assertEquals(Intent.ACTION_CHOOSER, browser.getAction());
        assertEquals("http://localhost:18765/page", ((Intent) browser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

        // A mailto target is passed through unchanged and read back from EXTRA_INTENT, as in the
        // browser case.
        Intent mail = click(banner, redirect("mailto:ads@example.com"));
        assertEquals("mailto:ads@example.com", ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

        // A tel target opens the dialer directly, with no chooser around it.
        Intent tel = click(banner, "tel:5551234");
        assertEquals(Intent.ACTION_DIAL, tel.getAction());
        assertEquals("tel:5551234", tel.getDataString());
    }
}
