/*
 * Runs each command class end to end. Every test builds a WebPlayerTestActivity, sends a
 * Class.method name with JSON arguments through the registered WebClientBridge, and reads the
 * result back from the javascript: callback URLs the player loads, matched by requestId through
 * answerTo. Asynchronous commands are driven by idling the main Looper or by polling with
 * TestHost.waitFor. Location tests preload last-known fixes on the shadow LocationManager. Some
 * also swap in a shadow that accepts GpsStatus listeners, so the command waits for later fixes.
 */
package com.renravel.killerbunny.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.renravel.adslib.BrandBlastWebViewActivity;
import com.renravel.corelib.ConfigManager;
import com.renravel.corelib.R;
import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.goodhousekeeping.TestHost;
import com.renravel.killerbunny.WebPlayerTestActivity;
import com.renravel.killerbunny.data.SavedItemDAO;
import com.renravel.killerbunny.webplayer.WebClientBridge;
import com.renravel.killerbunny.webplayer.WebPlayer;
import com.renravel.killerbunny.webplayer.command.Command;

import contentserver.ContentServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/** Each command class as the page runs it: through WebClientBridge.exec, answered by javascript: URLs. */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {

    private Application app;
    private WebPlayerTestActivity activity;
    private WebClientBridge bridge;

    /**
     * Runs before every test, so each test gets a fresh activity and bridge.
     */
    @Before
    public void startPlayer() throws Exception {
        TestHost.start();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(WebPlayerTestActivity.class).setup().get();
        bridge = activity.bridge();
    }

    /**
     * Parses a JSON array answer and keeps each element's title in order, so order checks compare
     * plain lists; an element without a title makes getString throw.
     */
    private static List<String> titles(String items) throws Exception {
        JSONArray array = new JSONArray(items);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            titles.add(array.getJSONObject(i).getString("title"));
        }
        return titles;
    }

    @Test
    public void dataCommandAnswersItemsOfTheContentDatabase() throws Exception {
        // The second argument is the command's JSON arguments; requestId keys the answer that
        // answerTo looks up later.
        bridge.exec("DataCommand.getItem", "{\"requestId\":\"r1\",\"id\":2,\"limit\":2,\"verbose\":false}");
        bridge.exec("DataCommand.getItemsByTag", "{\"requestId\":\"r2\",\"tag\":\"%|TopTen|%\"}");

        JSONObject item = new JSONObject(activity.answerTo("r1"));
        assertEquals("Stain Busters", item.getString("title"));
        // limit 2 caps the children returned, and the expected list shows them newest first.
        assertEquals("the newest two children", "[Tomato Sauce, Rust]", titles(item.getJSONArray("children").toString()).toString());
        JSONObject child = item.getJSONArray("children").getJSONObject(1);
        assertEquals("Apply lemon juice and lay the fabric in the sun.", child.getString("excerpt"));
        // With verbose set to false, html_fragment is left out of each child.
        assertFalse("terse", child.has("html_fragment"));
        assertEquals("[Oven, Microwave, Red Wine, Grass, Coffee]", titles(activity.answerTo("r2")).toString());

        // sort_field and sort_order override the default order; titles in descending order put Red
        // Wine first.
        bridge.exec("DataCommand.getItemsByTag", "{\"requestId\":\"r3\",\"tag\":\"%|TopTen|%\",\"sort_field\":\"title\",\"sort_order\":\"desc\"}");
        assertEquals("[Red Wine, Oven, Microwave, Grass, Coffee]", titles(activity.answerTo("r3")).toString());
    }

    @Test
    public void cacheCommandSavesLoadsAndRemovesValues() throws Exception {
        bridge.exec("CacheCommand.save", "{\"key\":\"lastSearch\",\"value\":\"red wine\"}");
        bridge.exec("CacheCommand.hasKey", "{\"requestId\":\"r1\",\"key\":\"lastSearch\"}");
        bridge.exec("CacheCommand.load", "{\"requestId\":\"r2\",\"key\":\"lastSearch\"}");
        bridge.exec("CacheCommand.remove", "{\"key\":\"lastSearch\"}");
        bridge.exec("CacheCommand.hasKey", "{\"requestId\":\"r3\",\"key\":\"lastSearch\"}");

        assertEquals("true", activity.answerTo("r1"));
        assertEquals("red wine", activity.answerTo("r2"));
        assertEquals("false", activity.answerTo("r3"));

        // A JSON null value still creates the key, so hasKey answers true.
        bridge.exec("CacheCommand.save", "{\"key\":\"lastSearch\",\"value\":null}");
        bridge.exec("CacheCommand.hasKey", "{\"requestId\":\"r4\",\"key\":\"lastSearch\"}");
        assertEquals("a null value is kept too", "true", activity.answerTo("r4"));
    }

    @Test
    public void savedItemCommandSavesNewestFirstAndRemoves() throws Exception {
        bridge.exec("SavedItemCommand.saveItem", "{\"requestId\":\"r1\",\"id\":101}");
        bridge.exec("SavedItemCommand.saveItem", "{\"requestId\":\"r2\",\"id\":102}");
        bridge.exec("SavedItemCommand.getSavedItems", "{\"requestId\":\"r3\"}");
        // Saving 101 a second time adds no entry: r5 still lists two items, with 101 moved to the
        // front.
        bridge.exec("SavedItemCommand.saveItem", "{\"requestId\":\"r4\",\"id\":101}");
        bridge.exec("SavedItemCommand.getSavedItems", "{\"requestId\":\"r5\"}");
        assertEquals("[Chocolate, Blood]", titles(activity.answerTo("r3")).toString());
        assertEquals("saving again moves it to the top", "[Blood, Chocolate]", titles(activity.answerTo("r5")).toString());

        // Saved items are addressed by digest; index 1 of r5 is Chocolate, and its digest drives
        // the get and the remove below.
        String digest = new JSONArray(activity.answerTo("r5")).getJSONObject(1).getString("digest");
        bridge.exec("SavedItemCommand.getSavedItem", "{\"requestId\":\"r6\",\"digest\":\"" + digest + "\"}");
        JSONObject saved = new JSONObject(activity.answerTo("r6"));
        assertTrue(saved.getBoolean("saved_item"));
        assertEquals("Scrape off the excess and sponge with warm soapy water.", saved.getString("excerpt"));

        bridge.exec("SavedItemCommand.removeSavedItem", "{\"digest\":\"" + digest + "\"}");
        bridge.exec("SavedItemCommand.getSavedItems", "{\"requestId\":\"r7\"}");
        assertEquals("[Blood]", titles(activity.answerTo("r7")).toString());
    }

    @Test
    public void aDigestThatIsNotSavedIsAnsweredWithAnEmptyItemAndNotShared() throws Exception {
        // Both lookup commands answer an unknown digest with an empty JSON object, and share must
        // handle it without logging an exception.
        bridge.exec("SavedItemCommand.getSavedItem", "{\"requestId\":\"r1\",\"digest\":\"unknown\"}");
        bridge.exec("DataCommand.getItemByDigest", "{\"requestId\":\"r2\",\"digest\":\"unknown\"}");
        bridge.exec("NativeUICommand.share", "{\"digest\":\"unknown\"}");

        assertEquals("{}", activity.answerTo("r1"));
        assertEquals("{}", activity.answerTo("r2"));
        // Entries under the bridge's tag may exist, but none may carry a throwable.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WebHelper-WebClientBridge")) {
            assertNull(item.msg, item.throwable);
        }
    }

    /** A command that fails each time it runs. */
    public static class FailingCommand extends Command {
        /**
         * Static, so the count does not depend on how the bridge creates the command instance; the
         * test that reads it resets it first.
         */
        static int runs;

        public void fail(HashMap<String, Object> args) {
            runs++;
            throw new IllegalStateException("failed");
        }
    }

    @Test
    public void aCommandThatFailsIsRunOnce() throws Exception {
        FailingCommand.runs = 0;
        // The nested class is named by its binary name, CommandsTest$FailingCommand, which the
        // bridge resolves as the command class.
        bridge.exec("CommandsTest$FailingCommand.fail", "{}");
        bridge.exec("CommandsTest$FailingCommand.fail", "{}");

        // Two execs give exactly two runs: a command that throws is not retried, and it does not
        // block the next call.
        assertEquals(2, FailingCommand.runs);
    }

    @Test
    public void savedItemsKeepTheNewestFifteen() throws Exception {
        // Sixteen distinct ids go in against a limit of fifteen, so the first saved, 101 (Blood),
        // is dropped and the last, 206 (Microwave), heads the list.
        int[] ids = { 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 201, 202, 203, 204, 205, 206 };
        for (int id : ids) {
            bridge.exec("SavedItemCommand.saveItem", "{\"requestId\":\"s" + id + "\",\"id\":" + id + "}");
        }
        bridge.exec("SavedItemCommand.getSavedItems", "{\"requestId\":\"r1\"}");

        List<String> titles = titles(activity.answerTo("r1"));
        assertEquals(15, titles.size());
        assertEquals("Microwave", titles.get(0));
        assertFalse("the oldest went", titles.contains("Blood"));
    }

    @Test
    public void aCommandMissingAnArgumentIsNotRun() throws Exception {
        // Without requestId the command is rejected before it runs, so nothing is saved and no
        // callback is sent.
        bridge.exec("SavedItemCommand.saveItem", "{\"id\":101}");

        assertTrue(SavedItemDAO.loadAllSavedDetailItems((RenravelApplicationBase) app).isEmpty());
        for (String url : activity.loadedUrls) {
            assertFalse(url, url.contains("Api.clientCallback"));
        }
    }

    @Test
    public void nativeUICommandAnswersTheDialogAndNavigates() throws Exception {
        bridge.exec("NativeUICommand.showDialog",
                "{\"requestId\":\"r1\",\"title\":\"Saved\",\"body\":\"Keep this tip?\",\"buttons\":[\"Keep\",\"Discard\"]}");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Saved", shadowOf(dialog).getTitle());
        // The second entry in buttons maps to the negative button; the answer arrives only after
        // the main Looper is idled.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Discard", activity.answerTo("r1"));

        // loadCompleted hides the loading view in the activity's layout.
        bridge.exec("NativeUICommand.loadCompleted", "undefined");
        assertEquals(View.GONE, activity.findViewById(R.id.mainKBWebViewLoading).getVisibility());

        // navigateTo starts another player activity whose target parameter is the id plus
        // nativeView=webView.
        bridge.exec("NativeUICommand.navigateTo", "{\"id\":101}");
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(WebPlayerTestActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("id=101&nativeView=webView", next.getStringExtra(WebPlayer.EXTRA_TARGET_PAGE_PARAM));
    }

    @Test
    public void nativeUICommandGetsTheTextAtAUrl() throws Exception {
        // getURL finishes asynchronously, so the test polls loadedUrls for the callback instead of
        // asserting at once.
        bridge.exec("NativeUICommand.getURL", "{\"requestId\":\"r1\",\"url\":\"" + ContentServer.BASE_URL + "/zgallery.html\"}");
        TestHost.waitFor("the answer", () -> activity.loadedUrls.toString().contains("clientCallback('r1'"));

        // The answer must equal the full text of the served file, read as UTF-8.
        String page = new String(Files.readAllBytes(ContentServer.getFile("/zgallery.html").toPath()), "UTF-8");
        assertEquals(page, activity.answerTo("r1"));

        // The non-ASCII character checks that the text survives URL encoding on the way out and
        // decoding in answerTo.
        String longUrl = "http://localhost:18765/articles/caf\u00e9.html";
        bridge.exec("NativeUICommand.getURL", "{\"requestId\":\"r2\",\"url\":\"" + ContentServer.BASE_URL
                + "/shorten?longUrl=" + URLEncoder.encode(longUrl, "UTF-8") + "\"}");
        TestHost.waitFor("the answer", () -> activity.loadedUrls.toString().contains("clientCallback('r2'"));
        assertTrue(activity.answerTo("r2"), activity.answerTo("r2").contains("caf\u00e9.html"));
    }

    @Test
    public void nativeUICommandSharesThePagesSharingParams() throws Exception {
        bridge.exec("NativeUICommand.share",
                "{\"params\":{\"email_subject\":\"Coffee\",\"url\":\"http://localhost:18765/articles/coffee.html\"}}");

        // Sharing with params opens a dialog instead of starting an activity; only the dialog's
        // title is checked.
        assertEquals("Share this!", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
    }

    @Test
    public void formatCommandFormatsSecondsInTheSharedDateFormat() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The date format depends on the default time zone, so GMT is set only for the exec and
        // restored in finally; the answer is already loaded when it is read afterwards.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        try {
            bridge.exec("FormatCommand.formatDate", "{\"requestId\":\"r1\",\"time\":1765806060}");
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals("Monday, Dec 15, 2025 - 1:41pm", activity.answerTo("r1"));
    }

    @Test
    public void locationCommandAnswersTheHostsLocation() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With last-known fixes from both providers, the command answers at once with their
        // coordinates.
        fixFrom(lm, LocationManager.GPS_PROVIDER);
        fixFrom(lm, LocationManager.NETWORK_PROVIDER);
        bridge.exec("LocationCommand.getLocation", "{\"requestId\":\"r1\"}");

        JSONObject answer = new JSONObject(activity.answerTo("r1"));
        assertEquals(40.75, answer.getDouble("lat"), 1e-9);
        assertEquals(-73.99, answer.getDouble("long"), 1e-9);
    }

    /** GpsStatus calls answered as a device answers an app that targets SDK 16; this host refuses them. */
    @Implements(LocationManager.class)
    public static class TargetSdk16LocationManager extends ShadowLocationManager {
        @Implementation
        @Override
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            // Returning true lets the command register for GPS status instead of being refused at
            // this call.
            return true;
        }

        @Implementation
        @Override
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        }
    }

    @Test
    @Config(shadows = TargetSdk16LocationManager.class)
    public void locationCommandAnswersOnceWithTheLocationItAcquires() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Network is enabled, GPS is disabled and there is no fix yet, so the command has to wait
        // for an update.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        bridge.exec("LocationCommand.getLocation", "{\"requestId\":\"r1\"}");
        // no location when asked: the command acquires the one that comes after
        fixFrom(lm, LocationManager.NETWORK_PROVIDER);
        // One second of idle time delivers the network fix; the count then checks that r1 gets
        // exactly one callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(1, activity.loadedUrls.stream().filter(url -> url.contains("clientCallback('r1'")).count());
        assertEquals(40.75, new JSONObject(activity.answerTo("r1")).getDouble("lat"), 1e-9);
    }

    @Test
    public void adCommandOpensAnAdLinkThatEndsAtASecureAddress() throws Exception {
        AdCommand command = new AdCommand();
        // The command is built directly rather than through the bridge, so its activity is set by
        // hand, and the final address is passed straight to onAdRedirectResolved.
        command.setActivity(activity);
        // where the ad link's redirects end; this host's resolver can't reach a secure address
        command.onAdRedirectResolved(Uri.parse("https://ads.example/landing"));

        // An https end address opens the in-app ad browser, with the address in Click_Url.
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(BrandBlastWebViewActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://ads.example/landing", browser.getStringExtra("Click_Url"));
    }

    /**
     * Enables GPS with no fix and sends the request, leaving the command waiting; both timeout
     * tests start from this state.
     */
    private LocationManager noFixYet() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        bridge.exec("LocationCommand.getLocation", "{\"requestId\":\"r1\"}");
        return lm;
    }

    /**
     * Every fix has the same coordinates and the current time, so tests expect lat 40.75 and long
     * -73.99 whichever provider supplies it.
     */
    private static void fixFrom(LocationManager lm, String provider) {
        Location here = new Location(provider);
        here.setLatitude(40.75);
        here.setLongitude(-73.99);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(provider, here);
    }

    @Test
    @Config(shadows = TargetSdk16LocationManager.class)
    public void locationCommandTakesTheNetworkFixWhenGpsSeesTooFewSatellites() throws Exception {
        LocationManager lm = noFixYet();
        fixFrom(lm, LocationManager.NETWORK_PROVIDER);
        fixFrom(lm, LocationManager.GPS_PROVIDER);
        // Both fixes share coordinates, so this checks only that an answer carrying them arrives
        // within 21 seconds of idle time, not which provider supplied it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));

        // The whole list is decoded at once so the raw JSON can be searched as plain text.
        String answers = URLDecoder.decode(activity.loadedUrls.toString(), "UTF-8");
        assertTrue(answers, answers.contains("clientCallback('r1', '{\"lat\":40.75"));
    }

    @Test
    @Config(shadows = TargetSdk16LocationManager.class)
    public void locationCommandAnswersATimeoutOnce() throws Exception {
        LocationManager lm = noFixYet();
        // With no fix, 26 seconds of idle time reach the command's timeout, which answers the
        // string null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26));
        assertEquals("null", activity.answerTo("r1"));

        fixFrom(lm, LocationManager.NETWORK_PROVIDER);
        fixFrom(lm, LocationManager.GPS_PROVIDER);
        // answerTo returns the last match, so any fix answered after the timeout would replace
        // null here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("no late fix after the timeout", "null", activity.answerTo("r1"));
    }

    @Test
    public void adCommandAnswersTheAdTypesConfigAndLeavesTheSharedOneAlone() throws Exception {
        // The ad type and area pick the config; the answer overrides the ZoneId from Defaults and
        // adds appname.
        bridge.exec("AdCommand.getAdConfig", "{\"requestId\":\"r1\",\"adType\":\"BannerAd\",\"adArea\":\"StainBusters\"}");

        JSONObject config = new JSONObject(activity.answerTo("r1"));
        assertEquals("1000", config.getString("SiteId"));
        assertEquals("2003", config.getString("ZoneId"));
        assertEquals(app.getPackageName(), config.getString("appname"));
        // Reads the shared Defaults back to show the answer was built on a copy: ZoneId is still
        // 2000 and no appname was written in.
        HashMap<?, ?> defaults = (HashMap<?, ?>) ConfigManager.getInstance().hashmapForKey("AndroidAdvertising").get("Defaults");
        assertEquals("2000", defaults.get("ZoneId"));
        assertFalse(defaults.containsKey("appname"));
    }

    @Test
    public void debugConsoleCommandWritesThePagesErrorsToTheLog() throws Exception {
        bridge.exec("DebugConsoleCommand.error", "{\"args\":[\"Api is not ready\"]}");

        // Only the last entry under the tag is checked, because other entries may come before it.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("DebugConsoleCommand");
        ShadowLog.LogItem last = logs.get(logs.size() - 1);
        assertEquals(Log.ERROR, last.type);
        assertTrue(last.msg, last.msg.contains("Api is not ready"));
    }
}
