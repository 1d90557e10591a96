/*
 * Drives the ad browser activity through its main flows. It loads the page after a redirect with
 * query parameters appended, routes back, forward, the z button and close to the matching actions,
 * keeps ordinary links in the WebView and sends video and stream links to VideoActivity. It also
 * checks that the web player's client hands the links it matches to other apps.
 */
package com.renravel.adslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renravel.adslib.webplayer.WebPlayerWebViewClient;
import com.renravel.goodhousekeeping.TestHost;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class BrandBlastWebViewActivityTest {

    /** Opens the ad browser on a click URL, as an ad click does, once its page is loading. */
    public static BrandBlastWebViewActivity open(String clickUrl) throws Exception {
        // Starts the app host first, so the activity has what it needs.
        TestHost.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrandBlastWebViewActivity.class)
                .putExtra(BrandBlastWebViewActivity.URL_KEY, clickUrl)
                .putExtra(BrandBlastWebViewActivity.NAVIGABLE_KEY, true);
        // setup runs the activity through create, start and resume.
        BrandBlastWebViewActivity browser = Robolectric.buildActivity(BrandBlastWebViewActivity.class, intent).setup().get();
        final ShadowWebView web = shadowOf((WebView) browser.findViewById(R.id.brandblastwebview));
        // Loading is asynchronous because the click URL is resolved first, so open returns only
        // after the first load.
        TestHost.waitFor("the ad page to load", () -> web.getLastLoadedUrl() != null);
        return browser;
    }

    @Test
    public void browserLoadsTheResolvedPageAndItsControlsWork() throws Exception {
        String page = ContentServer.BASE_URL + "/landing?x=1";
        // A click URL that redirects to the page, with the page URL encoded into the query.
        BrandBlastWebViewActivity browser = open(ContentServer.BASE_URL + "/redirect?to=" + URLEncoder.encode(page, "UTF-8"));
        WebView view = (WebView) browser.findViewById(R.id.brandblastwebview);
        ShadowWebView web = shadowOf(view);
        // The parameters follow an "&", because the resolved page already has a query.
        assertEquals(page + "&one_touch_social=1.0&photo_upload=1.0&app_blast=1.0&adlib=3.0", web.getLastLoadedUrl());

        // a link the page follows: the browser walks it itself, and hides its loading cover
        web.pushEntryToHistory(web.getLastLoadedUrl());
        web.pushEntryToHistory(ContentServer.BASE_URL + "/next");
        // Finishing a page hides the loading cover and updates the back and forward buttons.
        web.getWebViewClient().onPageFinished(view, ContentServer.BASE_URL + "/next");
        assertEquals(View.INVISIBLE, browser.findViewById(R.id.loading_layout).getVisibility());
        assertTrue(browser.findViewById(R.id.bb_back_button).isEnabled());
        assertFalse(browser.findViewById(R.id.bb_forward_button).isEnabled());

        browser.findViewById(R.id.bb_back_button).performClick();
        // Each button calls the WebView exactly once; forward is clicked even while disabled.
        assertEquals(1, web.getGoBackInvocations());
        browser.findViewById(R.id.bb_forward_button).performClick();
        assertEquals(1, web.getGoForwardInvocations());
        browser.findViewById(R.id.bb_z_button).performClick();
        // The z button loads its fixed URL in the same WebView.
        assertEquals(BrandBlastWebViewActivity.Z_CLICK_URL, web.getLastLoadedUrl());

        browser.findViewById(R.id.bb_close_button).performClick();
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        // The default of true makes this check fail if the extra is missing.
        assertFalse(shadowOf(browser).getResultIntent().getBooleanExtra("wasBackgrounded", true));
    }

    @Test
    public void linksStayInTheBrowserAndVideosGoToThePlayer() throws Exception {
        BrandBlastWebViewActivity browser = open(ContentServer.BASE_URL + "/landing");
        WebView view = (WebView) browser.findViewById(R.id.brandblastwebview);
        WebViewClient client = shadowOf(view).getWebViewClient();

        // false leaves the link to the WebView itself.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://www.example.com/more"));
        // true means the activity handled the video link and started VideoActivity with it.
        assertTrue(client.shouldOverrideUrlLoading(view, ContentServer.BASE_URL + "/clip.mp4"));
        Intent video = shadowOf(browser).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(ContentServer.BASE_URL + "/clip.mp4", video.getStringExtra(VideoActivity.EXTRA_VIDEO_URL));

        // Both stream schemes go to the player, whatever their file name.
        for (String stream : new String[] { "rtsp://localhost/live", "rtmp://localhost/live" }) {
            assertTrue(stream, client.shouldOverrideUrlLoading(view, stream));
            assertEquals(stream, shadowOf(browser).getNextStartedActivity().getStringExtra(VideoActivity.EXTRA_VIDEO_URL));
        }
    }

    @Test
    public void theWebPlayersOwnRouteOpensTheLinkItMatched() throws Exception {
        // A bare Activity is enough, because the web player client only starts intents.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView view = new WebView(activity);
        WebPlayerWebViewClient client = new WebPlayerWebViewClient(view);
        // For each link type, the client returns true and starts an activity whose data is the
        // link.
        for (String link : new String[] { "https://www.youtube.com/watch?v=1", "tel:5551234", "mailto:ads@example.com", "http://www.example.com/" }) {
            assertTrue(link, client.shouldOverrideUrlLoading(view, link));
            assertEquals(link, shadowOf(activity).getNextStartedActivity().getDataString());
        }
    }
}
