/*
 * Exercises the loading screen on first and later runs: installing the downloaded content
 * database, starting offline from the bundled config, a scheme-less database URL, a missing sync
 * period, and a download that isn't a valid database. Most tests first run TestHost.start so that
 * content and config exist. They then change one ConfigManager entry or the connectivity shadow,
 * run LoadingScreenActivity again, and wait for the next intent on the application's shadow.
 * Config changes are undone in finally blocks because the ConfigManager instance is reused by
 * later tests in this JVM.
 */
package com.renravel.goodhousekeeping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.util.HashMap;

import com.renravel.corelib.ConfigManager;
import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.database.ContentDatabaseManager;
import com.renravel.database.ContentItemDAO;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void loadingScreenInstallsTheContentAndOpensHome() throws Exception {
        Intent next = TestHost.start();

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        RenravelApplicationBase app = (RenravelApplicationBase) RuntimeEnvironment.getApplication();
        ContentDatabaseManager db = (ContentDatabaseManager) app.getDatabaseManager();
        // After the first run, the database exists and primary key 2 belongs to StainBusters. A
        // file named after the package name plus config.plist is saved in the files dir. The
        // server's request log must include the gzip database fetch.
        assertTrue(db.dbExists());
        assertEquals("StainBusters", ContentItemDAO.getInstance().findByPk(2, db).getAppUniqueKey());
        assertTrue("the settings blob is merged and kept",
                new File(app.getFilesDir(), app.getPackageName() + "config.plist").exists());
        assertTrue(ContentServer.getRequests().toString(), ContentServer.getRequests().contains("GET /content.db.gz"));
    }

    /** A new process starts from the bundled config: offline, every screen still has its settings. */
    @Test
    public void secondStartOfflineOpensHomeAndSettings() throws Exception {
        TestHost.start();
        // The private static instance is cleared and onCreate runs again, so the config is rebuilt
        // the way a new process builds it. skipLaunchAd runs after onCreate so that its change
        // lands on the ad config loaded there.
        Field instance = ConfigManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        app.onCreate();
        TestHost.skipLaunchAd();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection at all, unlike the disconnected info used in
        // MainActivityTest.
        shadowOf(cm).setActiveNetworkInfo(null);

        // As in TestHost.start, the loading screen is given window focus after setup. peek leaves
        // the intent queued so that getNextStartedActivity can pop it.
        Robolectric.buildActivity(LoadingScreenActivity.class).setup().windowFocusChanged(true);
        TestHost.waitFor("the home screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals("Updated data unavailable. Some content may be out of date or unavailable.",
                ShadowToast.getTextOfLatestToast());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        // A positive bar height shows that the gallery still got its settings while offline.
        assertTrue(main.findViewById(R.id.zgallery).getHeight() > 0);

        main.findViewById(R.id.infoMain).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = (ListView) settings.findViewById(R.id.settingsList);
        // Position 0 is the subscribe row, and its URL must still come from the rebuilt config. A
        // null view is enough for the click.
        list.performItemClick(null, 0, 0);
        assertEquals("http://localhost:18765/subscribe.html", shadowOf(settings).getNextStartedActivity().getDataString());
    }

    @Test
    public void aMalformedDatabaseUrlAndNoSyncPeriodLeaveTheNextUpdateWorking() throws Exception {
        TestHost.start();
        Application app = RuntimeEnvironment.getApplication();
        ContentDatabaseManager db = (ContentDatabaseManager) ((RenravelApplicationBase) app).getDatabaseManager();
        try {
            // A name with no scheme must throw MalformedURLException. The loading run after it
            // shows that the manager still works.
            db.updateWithURL("content.db.gz", false, null);
            fail("a URL without its scheme is malformed");
        } catch (MalformedURLException expected) {
        }
        @SuppressWarnings("unchecked")
        HashMap<String, Object> cfg = ConfigManager.getInstance().hashmapForKey("ConfigDatabase");
        // remove returns the old SyncPeriod so it can be put back. With no period, the loading
        // screen must still reach home. The null latest toast shows that no data-unavailable
        // warning was raised.
        Object syncPeriod = cfg.remove("SyncPeriod");
        try {
            Robolectric.buildActivity(LoadingScreenActivity.class).setup().windowFocusChanged(true);
            TestHost.waitFor("the home screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        } finally {
            cfg.put("SyncPeriod", syncPeriod);
        }
        assertNull("the update is told as done", ShadowToast.getLatestToast());
    }

    @Test
    public void settingsKeyOfTheManifestNamesTheSettingsRow() throws Exception {
        // prepare alone, without a launcher run, is enough to read the manifest meta-data.
        // Replacing the package's metaData bundle afterwards shows that getSettingsKey reads
        // settings_key again on each call.
        RenravelApplicationBase app = (RenravelApplicationBase) TestHost.prepare();
        assertEquals("settings_android", app.getSettingsKey());
        Bundle meta = new Bundle();
        meta.putString("settings_key", "settings_tablet");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        assertEquals("settings_tablet", app.getSettingsKey());
    }

    @Test
    public void offlineFirstRunShowsDataUnavailableAndOkCloses() throws Exception {
        // Only prepare runs here, so no content exists yet. An offline first run must show the
        // Data Unavailable dialog during setup, and its positive button finishes the loading
        // screen without starting any other screen.
        Application app = TestHost.prepare();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        LoadingScreenActivity loading = Robolectric.buildActivity(LoadingScreenActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Data Unavailable", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(loading.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void invalidDownloadKeepsTheLastGoodDatabaseAndGoesHomeOnce() throws Exception {
        TestHost.start();
        Application app = RuntimeEnvironment.getApplication();
        @SuppressWarnings("unchecked")
        HashMap<String, Object> db = ConfigManager.getInstance().hashmapForKey("ConfigDatabase");
        Object url = db.get("DatabaseURL");
        // The database URL points at a gzip file that isn't a database. The old value is restored
        // in finally.
        db.put("DatabaseURL", ContentServer.BASE_URL + "/zgallery.html.gz");
        try {
            Robolectric.buildActivity(LoadingScreenActivity.class).setup().windowFocusChanged(true);
            TestHost.waitFor("the home screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        } finally {
            db.put("DatabaseURL", url);
        }
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Updated data unavailable. Some content may be out of date or unavailable.",
                ShadowToast.getTextOfLatestToast());
        // Primary key 2 keeps the title from the database that start installed, so the bad
        // download did not replace it.
        assertEquals("Stain Busters", ContentItemDAO.getInstance().findByPk(2,
                ((RenravelApplicationBase) app).getDatabaseManager()).getTitle());
        // The first intent was already popped, so waiting and idling again lets a late second
        // result start another screen. A non-null intent here means home opened twice.
        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull("one result is counted once", shadowOf(app).getNextStartedActivity());
    }
}
