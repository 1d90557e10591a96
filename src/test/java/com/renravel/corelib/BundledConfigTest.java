/*
 * Checks that the application under test is GHApplication and that the config it loads holds the
 * bundled database settings and gives AdManager the AndroidAdvertising map itself. It then merges
 * a settings plist through configureWithHashMap with true and checks that the existing sections
 * are updated, not replaced.
 */
package com.renravel.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.renravel.adslib.AdManager;
import com.renravel.goodhousekeeping.GHApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import xmlwise.Plist;

@RunWith(RobolectricTestRunner.class)
public class BundledConfigTest {

    /** GHApplication loads res/raw/parsedconfig, and a later settings plist merges into it. */
    @Test
    public void bundledConfigLoadsAndMergesSettings() throws Exception {
        assertEquals(GHApplication.class, RuntimeEnvironment.getApplication().getClass());
        ConfigManager config = ConfigManager.getInstance();
        assertEquals(3600, config.hashmapForKey("ConfigDatabase").get("SyncPeriod"));
        // assertSame shows that AdManager holds the very map from ConfigManager, so changes to one
        // are seen by the other.
        assertSame(config.hashmapForKey("AndroidAdvertising"), AdManager.getConfig());

        @SuppressWarnings("unchecked")
        HashMap<String, Object> settings = (HashMap<String, Object>) Plist.fromXml(
                "<plist><dict><key>ConfigDatabase</key><dict><key>SyncPeriod</key><integer>60</integer></dict>"
                + "<key>Subscribe</key><dict><key>Url</key><string>http://localhost/s</string></dict></dict></plist>");
        // true merges the plist: the SyncPeriod in ConfigDatabase is overwritten, its other keys
        // stay, and the new Subscribe section is added.
        config.configureWithHashMap(settings, true);

        HashMap<?, ?> db = config.hashmapForKey("ConfigDatabase");
        assertEquals(60, db.get("SyncPeriod"));
        assertNotNull("the merge keeps the bundled keys beside the new ones", db.get("DatabaseURL"));
        assertEquals("http://localhost/s", config.hashmapForKey("Subscribe").get("Url"));
    }
}
