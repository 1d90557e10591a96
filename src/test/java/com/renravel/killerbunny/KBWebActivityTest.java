/*
 * Drives WebPlayerTestActivity under Robolectric and inspects the WebView's shadow to see what the
 * web player set up: the HTML it loaded with its base URL, the meta tags carrying the target
 * parameters and screen metrics, the chrome client, the bridge, and how its view client routes
 * URLs. A second test wires a WebPlayer to a fresh WebView and calls the registered bridge
 * directly, checking that each exec reaches the interaction listener. Every test calls
 * TestHost.start() before it builds an activity.
 */
package com.renravel.killerbunny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import com.renravel.goodhousekeeping.TestHost;
import com.renravel.killerbunny.utilities.Generic;
import com.renravel.killerbunny.webplayer.OnPageInteractionListener;
import com.renravel.killerbunny.utilities.WebViewUtil;
import com.renravel.killerbunny.webplayer.WebClientBridge;
import com.renravel.killerbunny.webplayer.WebPlayer;
import com.renravel.killerbunny.webplayer.WebPlayerChromeClient;
import com.renravel.killerbunny.webplayer.WebPlayerWebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KBWebActivityTest {

    @Test
    public void loadsItsPageFromAssetsWithTheTargetAndScreenParametersAsMetaTags() throws Exception {
        TestHost.start();
        // The target parameter is a query string, and each name=value pair in it is expected back
        // as a meta tag in the loaded page.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebPlayerTestActivity.class)
                .putExtra(WebPlayer.EXTRA_TARGET_PAGE_PARAM, "id=101");
        WebPlayerTestActivity activity = Robolectric.buildActivity(WebPlayerTestActivity.class, intent).setup().get();

        WebView view = activity.getTargetWebView();
        // Only the last loadDataWithBaseURL call is read, so the page has to be loaded as data
        // with a base URL for this to hold a value.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(view).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/web/", page.baseUrl);
        // The expected w, h and pd values are read at run time from Generic.getDisplayMetrics, so
        // the assertions hold for whatever screen Robolectric emulates.
        DisplayMetrics dm = Generic.getDisplayMetrics(activity);
        // Each assertion passes the whole page as its message, so a failure shows what was
        // actually loaded.
        assertTrue(page.data, page.data.contains("<title>Web player</title>"));
        assertTrue(page.data, page.data.contains("<meta name=\"id\" content=\"101\"/>"));
        assertTrue(page.data, page.data.contains("<meta name=\"w\" content=\"" + dm.widthPixels + "\"/>"));
        assertTrue(page.data, page.data.contains("<meta name=\"h\" content=\"" + dm.heightPixels + "\"/>"));
        assertTrue(page.data, page.data.contains("<meta name=\"pd\" content=\"" + dm.density + "\"/>"));

        assertTrue(shadowOf(view).getWebChromeClient() instanceof WebPlayerChromeClient);
        assertTrue(activity.bridge() instanceof WebClientBridge);
        WebPlayerWebViewClient client = (WebPlayerWebViewClient) shadowOf(view).getWebViewClient();
        // A true result means the client handled the URL itself; for a URL under the web root it
        // loads the URL in the same view, which getLastLoadedUrl then shows.
        assertTrue(client.shouldOverrideUrlLoading(view, "file:///android_asset/web/index.html?id=102"));
        assertEquals("a page of the web root stays in the player", "file:///android_asset/web/index.html?id=102",
                shadowOf(view).getLastLoadedUrl());
        // A URL outside the web root is also claimed, but it is handed to the system as an
        // ACTION_VIEW intent, which Robolectric records on the application instead of starting.
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:tips@app.example"));
        Intent out = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("other links go to the system's apps", Intent.ACTION_VIEW, out.getAction());
        assertEquals("mailto:tips@app.example", out.getDataString());
    }

    @Test
    public void thePlayersBridgeTellsItsInteractionListenerOfEachCall() throws Exception {
        TestHost.start();
        WebPlayerTestActivity activity = Robolectric.buildActivity(WebPlayerTestActivity.class).setup().get();
        // Final so that the anonymous listener can append to it; it records calls to both exec
        // overloads in the order they arrive.
        final List<String> calls = new ArrayList<String>();
        WebPlayer player = new WebPlayer(activity);
        player.setOnPageInteractionListener(new OnPageInteractionListener() {
            public void onBridgeExec(String commandName, String params) {
                calls.add(commandName + "(" + params + ")");
            }

            public void onBridgeExec(String commandName) {
                calls.add(commandName);
            }
        });
        WebView view = new WebView(activity);
        player.setupWebView(view);

        // The bridge is looked up by the name it was registered under, the same name the page
        // script uses.
        WebClientBridge bridge = (WebClientBridge) shadowOf(view).getJavascriptInterface("WebClientBridge");
        // The two-argument and one-argument exec calls must reach the matching listener overloads,
        // and params is forwarded as is, including the literal text undefined.
        bridge.exec("NativeUICommand.loadCompleted", "undefined");
        bridge.exec("NativeUICommand.loadCompleted");
        assertEquals("[NativeUICommand.loadCompleted(undefined), NativeUICommand.loadCompleted]", calls.toString());
    }

    @Test
    public void aTargetWithAnEmptyValueLoadsItsPage() throws Exception {
        TestHost.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebPlayerTestActivity.class)
                .putExtra(WebPlayer.EXTRA_TARGET_PAGE_PARAM, "q=&id=101");
        WebPlayerTestActivity activity = Robolectric.buildActivity(WebPlayerTestActivity.class, intent).setup().get();

        String page = shadowOf(activity.getTargetWebView()).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<meta name=\"q\" content=\"\"/>"));
        assertTrue(page, page.contains("<meta name=\"id\" content=\"101\"/>"));
        // A URL with nothing after the ? yields no parameters at all.
        assertTrue(WebViewUtil.convertParameters("index.html?").isEmpty());
    }
}
