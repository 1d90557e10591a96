/*
 * Tests how WebAssetManager downloads and installs the web asset archive served by ContentServer.
 * Launching a WebPlayerTestActivity starts the check, which unpacks into web_assets/web under the
 * cache directory and uses web_assets/temp while it works; WebPlayer.getWebRootLocation then
 * points at the installed copy. Progress is seen only through files on disk, shared preferences
 * and log messages, polled with TestHost.waitFor. Setting KEY_LAST_DOWNLOAD_CHECK to 0 makes the
 * next activity check again, and changing the asset URL in the config map selects a different
 * archive.
 */
package com.renravel.killerbunny.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.renravel.corelib.ConfigManager;
import com.renravel.goodhousekeeping.TestHost;
import com.renravel.killerbunny.WebPlayerTestActivity;
import com.renravel.killerbunny.webplayer.WebPlayer;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class WebAssetManagerTest {

    /**
     * True when any entry under the tag starts with the message, so text after the message is
     * ignored.
     */
    private static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void installsTheUpdateKeepsItOnNotModifiedAndReplacesItWithAChangedRelease() throws Exception {
        TestHost.start();
        final Application app = RuntimeEnvironment.getApplication();
        final File installed = new File(app.getCacheDir(), "web_assets/web");

        Robolectric.buildActivity(WebPlayerTestActivity.class).setup();
        // The wait also requires temp to be gone, so the install has finished before the files are
        // checked.
        TestHost.waitFor("the web assets to be installed", () -> new File(installed, "index.html").isFile()
                && !new File(app.getCacheDir(), "web_assets/temp").exists());
        assertTrue(new File(installed, "manifest.json").isFile());
        // Once installed, the web root is the cache copy as a file URL with a trailing slash.
        assertEquals("file://" + installed.getAbsolutePath() + "/", WebPlayer.getWebRootLocation(app));

        // UpdateInterval has passed: the next player asks again, with the validators of the first answer
        app.getSharedPreferences("WebAssetManager", Context.MODE_PRIVATE).edit()
                .putLong(WebAssetManager.KEY_LAST_DOWNLOAD_CHECK, 0L).commit();
        Robolectric.buildActivity(WebPlayerTestActivity.class).setup();
        // Not stale means the server answered the conditional request with 304; the task then logs
        // the problem message, which marks its end.
        TestHost.waitFor("the server's 304", () -> logged("AssetHeaderVerification", "Url is not stale"));
        TestHost.waitFor("the task's end", () -> logged("WebAssetDownloadTask", "Problem downloading"));

        assertTrue(new File(installed, "index.html").isFile());
        assertEquals("file://" + installed.getAbsolutePath() + "/", WebPlayer.getWebRootLocation(app));
        // A single Download start across both runs shows that the 304 skipped the second download.
        assertEquals("downloaded once", 1, ShadowLog.getLogsForTag("WebAssetDownloadTask").stream()
                .filter(item -> item.msg.startsWith("Download start")).count());

        // a changed release, with its own manifest, replaces the installed one
        @SuppressWarnings("unchecked")
        HashMap<String, Object> assets = ConfigManager.getInstance().hashmapForKey(WebAssetManager.CONFIG_FILE_KEY);
        // A different archive URL counts as a new release, even though an install is already
        // present.
        assets.put(WebAssetManager.KEY_ASSET_FILE_URL, ContentServer.BASE_URL + "/webassets/next/v1/web.zip");
        app.getSharedPreferences("WebAssetManager", Context.MODE_PRIVATE).edit()
                .putLong(WebAssetManager.KEY_LAST_DOWNLOAD_CHECK, 0L).commit();
        Robolectric.buildActivity(WebPlayerTestActivity.class).setup();
        // Two Successfully messages mean the first install and this one.
        TestHost.waitFor("the release's install", () -> ShadowLog.getLogsForTag("WebAssetDownloadTask").stream()
                .filter(item -> item.msg.startsWith("Successfully")).count() == 2);
        String page = new String(Files.readAllBytes(new File(installed, "index.html").toPath()), "UTF-8");
        assertTrue(page.contains("<title>Web player, next release</title>"));
    }

    @Test
    public void anUpdateForANewerWebClientApiIsNotFetched() throws Exception {
        TestHost.start();
        Application app = RuntimeEnvironment.getApplication();
        @SuppressWarnings("unchecked")
        HashMap<String, Object> assets = ConfigManager.getInstance().hashmapForKey(WebAssetManager.CONFIG_FILE_KEY);
        Object url = assets.get(WebAssetManager.KEY_ASSET_FILE_URL);
        // This archive is for a newer web client API than the app supports, so it must not be
        // fetched.
        assets.put(WebAssetManager.KEY_ASSET_FILE_URL, ContentServer.BASE_URL + "/webassets/v2/web.zip");
        try {
            Robolectric.buildActivity(WebPlayerTestActivity.class).setup();
        } finally {
            assets.put(WebAssetManager.KEY_ASSET_FILE_URL, url);
        }
        // The sleep gives any background check time to post back before the Looper is idled; the
        // check time stays unsaved and the archive is never requested.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0L, app.getSharedPreferences("WebAssetManager", Context.MODE_PRIVATE)
                .getLong(WebAssetManager.KEY_LAST_DOWNLOAD_CHECK, 0L));
        assertFalse(ContentServer.getRequests().contains("GET /webassets/v2/web.zip"));
    }

    @Test
    public void installsAnArchiveThatListsItsDirectoriesFirst() throws Exception {
        TestHost.start();
        Application app = RuntimeEnvironment.getApplication();
        @SuppressWarnings("unchecked")
        HashMap<String, Object> assets = ConfigManager.getInstance().hashmapForKey(WebAssetManager.CONFIG_FILE_KEY);
        Object url = assets.get(WebAssetManager.KEY_ASSET_FILE_URL);
        // An archive that lists its directory entries before its files must still unpack.
        assets.put(WebAssetManager.KEY_ASSET_FILE_URL, ContentServer.BASE_URL + "/webassets/dirs/v1/web.zip");
        try {
            Robolectric.buildActivity(WebPlayerTestActivity.class).setup();
            // The wait ends on either message, so a failed install moves on to the file assertion
            // instead of waiting forever.
            TestHost.waitFor("the task's end", () -> logged("WebAssetDownloadTask", "Successfully")
                    || logged("WebAssetDownloadTask", "Problem downloading"));
        } finally {
            assets.put(WebAssetManager.KEY_ASSET_FILE_URL, url);
        }
        assertTrue(new File(app.getCacheDir(), "web_assets/web/index.html").isFile());
    }
}
