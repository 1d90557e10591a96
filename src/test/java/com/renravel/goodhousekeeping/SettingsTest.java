/*
 * Checks the settings list's rows and GHAboutActivity. The helpers click a row and take the intent
 * it started, build GHAboutActivity for a config key passed as extraConfigKey, and read the last
 * HTML that the about page's WebView loaded with a base URL. The about pages get their content
 * from ConfigManager entries. A test that changes an entry restores it in a finally block, because
 * the ConfigManager instance is reused by later tests in the same JVM.
 */
package com.renravel.goodhousekeeping;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.renravel.corelib.ConfigManager;
import com.renravel.woven.BasicArticleFormatter;

import java.util.Date;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static Intent clickRow(SettingsActivity settings, int position) {
        ListView list = (ListView) settings.findViewById(R.id.settingsList);
        // The row view is built by the adapter with no recycled view, since performItemClick only
        // needs some view to pass to the listener. The started intent is popped, so each click is
        // read exactly once.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        return shadowOf(settings).getNextStartedActivity();
    }

    private static GHAboutActivity about(String configKey) {
        Intent i = new Intent().putExtra("extraConfigKey", configKey);
        return Robolectric.buildActivity(GHAboutActivity.class, i).setup().get();
    }

    private static ShadowWebView.LoadDataWithBaseURL page(GHAboutActivity about) {
        return shadowOf((WebView) about.findViewById(R.id.aboutContentView)).getLastLoadDataWithBaseURL();
    }

    @Test
    public void rowsOpenSubscribeAboutPagesAndFeedbackMail() throws Exception {
        TestHost.start();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = (ListView) settings.findViewById(R.id.settingsList);
        ListAdapter rows = list.getAdapter();
        // There are four rows, in order: subscribe, the two about pages, and feedback mail.
        assertEquals(4, rows.getCount());
        assertEquals("About Renravel", ((TextView) rows.getView(2, null, list)).getText().toString());

        Intent subscribe = clickRow(settings, 0);
        assertEquals(Intent.ACTION_VIEW, subscribe.getAction());
        assertEquals("http://localhost:18765/subscribe.html", subscribe.getDataString());
        final GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
        // The subscribe page view reaches the tracker asynchronously, so it is polled.
        TestHost.waitFor("the subscribe metric",
                () -> tracker.getDispatchedPageViews().contains("/ContentView/Settings/Subscribe"));

        // keys is indexed by row, so keys[0] is never read. Row 1 must pass AboutPartner and row 2
        // AboutRenravel.
        String[] keys = { null, "AboutPartner", "AboutRenravel" };
        for (int row = 1; row <= 2; row++) {
            Intent about = clickRow(settings, row);
            assertEquals(GHAboutActivity.class.getName(), about.getComponent().getClassName());
            assertEquals(keys[row], about.getStringExtra("extraConfigKey"));
        }

        // Feedback goes through a chooser that wraps an ACTION_SEND intent, and the wrapped intent
        // carries the recipient, subject and body.
        Intent chooser = clickRow(settings, 3);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] { "feedback@app.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("App feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Tell us what you think of the app.", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutPageShowsConfigHtmlAndSendsInquiriesByMail() throws Exception {
        TestHost.start();
        GHAboutActivity about = about("AboutRenravel");
        // For this key the metric name ends in the config key itself. Compare AboutPartner below,
        // whose metric name differs from its key.
        assertEquals("/ContentView/Settings/AboutRenravel", about.getMetricName());
        // The page is loaded with the asset folder as its base URL. Its data must equal the config
        // entry's HTML value exactly.
        assertEquals("file:///android_asset/", page(about).baseUrl);
        assertEquals(ConfigManager.getInstance().hashmapForKey("AboutRenravel").get("HTML"), page(about).data);

        WebView view = (WebView) about.findViewById(R.id.aboutContentView);
        // The WebViewClient is called directly. The command URL must start a chooser for a
        // business inquiry mail, while a plain http URL below must start a chooser titled View
        // link that wraps a view intent for that URL.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "RENRAVEL:SendBizDevEmail");
        Intent chooser = shadowOf(about).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] { "bizdev@app.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Inquiry from Home Care", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://localhost:18765/more.html");
        chooser = shadowOf(about).getNextStartedActivity();
        assertEquals("View link", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent link = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://localhost:18765/more.html", link.getDataString());
    }

    @Test
    public void aboutPageFormatsItsContentItemOrSaysItIsMissing() throws Exception {
        TestHost.start();
        GHAboutActivity about = about("AboutPartner");
        assertEquals("/ContentView/Settings/AboutGoodHouseKeeping", about.getMetricName());
        // The expected date goes through BasicArticleFormatter, so it follows the same formatting
        // as the page and not a fixed literal.
        String date = BasicArticleFormatter.getDateString(new Date(1765800000L * 1000));
        assertEquals("<html><body><p>Updated " + date + "</p><h2>The Research Institute</h2>"
                + "<p>Our engineers and chemists test the products we recommend.</p></body></html>", page(about).data);

        @SuppressWarnings("unchecked")
        HashMap<String, Object> partner = ConfigManager.getInstance().hashmapForKey("AboutPartner");
        // put returns the previous ContentItemKey, which is kept and put back in finally. With an
        // unknown item, a fresh about page loads an error message through loadData instead of
        // loadDataWithBaseURL.
        Object key = partner.put("ContentItemKey", "NoSuchItem");
        try {
            WebView view = (WebView) about("AboutPartner").findViewById(R.id.aboutContentView);
            assertTrue(shadowOf(view).getLastLoadData().data.contains("Error finding content item NoSuchItem"));
        } finally {
            partner.put("ContentItemKey", key);
        }
    }
}
