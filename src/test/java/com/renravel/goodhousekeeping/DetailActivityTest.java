/*
 * Covers the article detail screens reached from the lists: page content, paging by buttons,
 * swipes and the menu, the font-size bridge from page JavaScript, link handling, and sharing
 * through a chooser. openFirstItem goes through AlphaListActivityTest.open and a real item tap, so
 * the detail gets the extras the list sets. Before the tap, installSharingApps registers packages
 * whose activities accept ACTION_SEND of text/plain. shareTo presses the share button, and choose
 * picks a package from the latest AlertDialog. nextStarted then polls for the started intent,
 * because it may not be started at once. Page changes go through a ViewFlipper, so finishFlip
 * advances the main looper before the new title is read.
 */
package com.renravel.goodhousekeeping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.renravel.adslib.VideoActivity;
import com.renravel.corelib.SharingUtil;
import com.renravel.woven.ContentItemDetailActivity;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    /**
     * Package names that installSharingApps registers as share targets and that choose matches in
     * the chooser.
     */
    private static final String MAIL = "com.android.email";
    private static final String TWITTER = "com.twitter.android";
    private static final String FACEBOOK = "com.facebook.katana";
    private static final String NOTES = "org.example.notes";

    /** Opens the first item of a list section by a tap, with apps installed that take shared text. */
    private static ContextualDetailActivity openFirstItem(int parentKey) throws Exception {
        AlphaListActivity list = AlphaListActivityTest.open(parentKey);
        installSharingApps(MAIL, TWITTER, FACEBOOK, NOTES);
        // Position 2 is the first item row, after the search and filter rows.
        list.getList().performItemClick(null, 2, 0);
        Intent tap = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(ContextualDetailActivity.class, tap).setup().get();
    }

    /** Installs apps of the packages that take shared text. */
    static void installSharingApps(String... packages) throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        for (String pkg : packages) {
            // Each package gets one activity named pkg + ".Share" with an ACTION_SEND filter in
            // the default category for text/plain, which is what a query for shared text resolves.
            ComponentName share = new ComponentName(pkg, pkg + ".Share");
            pm.addActivityIfNotPresent(share);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("text/plain");
            pm.addIntentFilterForActivity(share, filter);
        }
    }

    /** Shares the shown item to the app of the package, through the share button's chooser. */
    static void shareTo(ContentItemDetailActivity detail, String pkg) {
        detail.findViewById(R.id.detailShare).performClick();
        choose(pkg);
    }

    /** Picks the app of the package in the share chooser shown last. */
    private static void choose(String pkg) {
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter apps = chooser.getListView().getAdapter();
        for (int i = 0; i < apps.getCount(); i++) {
            // The chooser's adapter items are ResolveInfo entries matched by package. A package
            // not offered fails the test, with its name in the message.
            if (((ResolveInfo) apps.getItem(i)).activityInfo.packageName.equals(pkg)) {
                shadowOf(chooser).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError(pkg + " is not in the chooser");
    }

    private static Intent nextStarted(ContentItemDetailActivity detail) throws InterruptedException {
        TestHost.waitFor("an activity to start", () -> shadowOf(detail).peekNextStartedActivity() != null);
        return shadowOf(detail).getNextStartedActivity();
    }

    private static String title(ContentItemDetailActivity detail) {
        return ((TextView) detail.findViewById(R.id.detailTitle)).getText().toString();
    }

    private static WebView page(ContentItemDetailActivity detail) {
        // The flipper's current child is the visible page. After a flip it is a different WebView,
        // so callers read it again.
        return (WebView) ((ViewFlipper) detail.findViewById(R.id.detailFlipper)).getCurrentView();
    }

    /** Swipes a finger across the page from x0 to x1, as the page's touch listener sees it. */
    private static void swipe(WebView page, float x0, float x1) {
        // Sends four events 10 ms apart at a fixed y of 200: down, two moves at one third and two
        // thirds of the way, then up. For 300 to 20, the x values are 300, 206.67, 113.33 and 20.
        long t = 1000;
        float[] xs = { x0, x0 + (x1 - x0) / 3, x0 + 2 * (x1 - x0) / 3, x1 };
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
        for (int i = 0; i < xs.length; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + i * 10, actions[i], xs[i], 200, 0);
            page.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    private static void finishFlip() {
        // Moving the main looper one second forward runs the pending flip work, so the title and
        // the current view are updated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void detailPagesFontSharesAndFollowsLinks() throws Exception {
        ContextualDetailActivity detail = openFirstItem(0);
        assertEquals("Blood", title(detail));
        WebView page = page(detail);
        assertEquals("file:///android_asset/", shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Rinse with cold water"));
        // The left button is hidden on the first item, and the right one on the last (Coffee, the
        // third of three).
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.leftSwipeButton).getVisibility());

        detail.findViewById(R.id.rightSwipeButton).performClick();
        finishFlip();
        assertEquals("Chocolate", title(detail));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.leftSwipeButton).getVisibility());
        page = page(detail);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Scrape off the excess"));

        swipe(page, 300, 20);
        finishFlip();
        assertEquals("a swipe to the left shows the next item", "Coffee", title(detail));
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.rightSwipeButton).getVisibility());
        swipe(page(detail), 20, 300);
        finishFlip();
        assertEquals("Chocolate", title(detail));
        // Menu item 0 goes back one article, as the right swipe did.
        shadowOf(detail).clickMenuItem(0); // "Prev Article"
        finishFlip();
        assertEquals("Blood", title(detail));

        page = page(detail);
        // The JsResult's handler does nothing. The alert text "font:26" is read as a font size and
        // stored in the default preferences under PREFS_FONT_SIZE.
        JsResult answered = new JsResult(result -> { });
        shadowOf(page).getWebChromeClient().onJsAlert(page, null, "font:26", answered);
        assertEquals(26, PreferenceManager.getDefaultSharedPreferences(detail).getInt(
                ContentItemDetailActivity.PREFS_FONT_SIZE, -1));

        // These properties send the app's HTTP requests through localhost:18765, the host and port
        // that the article links use. They are cleared in finally so that later tests connect
        // directly.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "18765");
        try {
            shareTo(detail, TWITTER);
            Intent tweet = nextStarted(detail);
            assertEquals(TWITTER, tweet.getComponent().getPackageName());
            // The tweet is the section's template filled with section and item names, then the
            // short link: the redirect URL wrapping the percent-encoded article link.
            assertEquals("the section's template with the short link",
                    "Stain tip: Stain Busters: Blood http://localhost:18765/redirect?to="
                            + "http%3A%2F%2Flocalhost%3A18765%2Farticles%2Fblood.html",
                    tweet.getStringExtra(Intent.EXTRA_TEXT));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }

        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://localhost:18765/videos/stain.mp4");
        Intent video = nextStarted(detail);
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        // A video link opens VideoActivity with "?fd=http" appended to its URL.
        assertEquals("http://localhost:18765/videos/stain.mp4?fd=http", video.getStringExtra("extraVideoUrl"));

        // The increase_font command is not navigated to; the client instead loads JavaScript that
        // alerts "isMax:" plus the page's isMax() result.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/?zzext=increase_font");
        assertEquals("javascript:alert(\"isMax:\"+isMax());", shadowOf(page).getLastLoadedUrl());

        // Any other http link goes to outside apps through an ACTION_CHOOSER titled "View link",
        // wrapping an intent that carries the link as its data.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://localhost:18765/articles/ink.html");
        Intent chooser = nextStarted(detail);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("View link", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("http://localhost:18765/articles/ink.html",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }

    @Test
    public void aDetailOpenedBySectionKeyAfterAnotherClosedShowsItsOwnSection() throws Exception {
        AlphaListActivity list = AlphaListActivityTest.open(0);
        list.getList().performItemClick(null, 2, 0);
        ActivityController<ContextualDetailActivity> stain = Robolectric.buildActivity(
                ContextualDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        assertEquals("Blood", title(stain.get()));
        // The stain detail is closed through its back button and destroyed before the cleaning
        // detail opens. The cleaning detail must then show its own section, not the one shown
        // last.
        stain.get().findViewById(R.id.backBtnDetail).performClick();
        stain.pause().stop().destroy();

        Intent cleaning = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra(ContentItemDetailActivity.EXTRA_SECTION_KEY, "DoItAllCleaning");
        // Opened with only EXTRA_SECTION_KEY and no articlePosition, it starts at the first
        // cleaning item, so one left swipe reaches the second.
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, cleaning).setup().get();
        detail.onSwipeLeft();
        finishFlip();
        assertEquals("the second cleaning item", "Carpet", title(detail));
    }

    @Test
    public void contextualShareNamesTheSection() throws Exception {
        ContextualDetailActivity detail = openFirstItem(1);

        // Mail gets "section title: item name" as its subject and a body with the article text.
        shareTo(detail, MAIL);
        Intent mail = nextStarted(detail);
        assertEquals(MAIL, mail.getComponent().getPackageName());
        assertEquals("Do-It-All Cleaning: Bathtub", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Scrub with baking soda"));

        shareTo(detail, NOTES);
        Intent note = nextStarted(detail);
        assertEquals(NOTES, note.getComponent().getPackageName());
        assertEquals("Do-It-All Cleaning: Bathtub", note.getStringExtra(Intent.EXTRA_SUBJECT));
        // Other text apps get the same subject but only the article link as text.
        assertEquals("http://localhost:18765/articles/bathtub.html", note.getStringExtra(Intent.EXTRA_TEXT));

        shareTo(detail, FACEBOOK);
        // Choosing FACEBOOK shows a toast and starts nothing.
        assertTrue("the sign-in failure is told", ShadowToast.getTextOfLatestToast().contains("sign-in is not available"));
        assertNull("nothing is posted", shadowOf(detail).peekNextStartedActivity());
    }

    @Test
    public void aLinkWithItsOwnQueryIsShortenedWholeForMailAndTweet() throws Exception {
        ContextualDetailActivity detail = openFirstItem(1);
        String url = "http://localhost:18765/articles/bathtub.html?from=app&page=2#tips";
        // The whole URL, query and fragment included, is encoded as one value, so its & and # stay
        // inside longUrl instead of splitting the request.
        String encoded = URLEncoder.encode(url, "UTF-8");
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "18765");
        try {
            new SharingUtil(detail, null).onShare("Bathtub", url);
            choose(MAIL);
            assertEquals(MAIL, nextStarted(detail).getComponent().getPackageName());
            // The request log must hold a shorten call whose longUrl is the whole encoded URL; on
            // failure, the message prints the log.
            assertTrue(ContentServer.getRequests().toString(),
                    ContentServer.getRequests().contains("GET /shorten?version=2.0.1&login=YOUR_BITLY_LOGIN"
                            + "&apiKey=YOUR_BITLY_API_KEY&longUrl=" + encoded));

            new SharingUtil(detail, null).onShare("Bathtub", url);
            choose(TWITTER);
            assertEquals("Bathtub http://localhost:18765/redirect?to=" + encoded,
                    nextStarted(detail).getStringExtra(Intent.EXTRA_TEXT));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
