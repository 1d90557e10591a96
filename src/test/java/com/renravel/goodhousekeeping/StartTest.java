package com.renravel.goodhousekeeping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.renravel.corelib.ConfigManager;
import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.database.ContentDatabaseManager;
import com.renravel.database.ContentItemDAO;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void loadingScreenInstallsTheContentAndOpensHome() throws Exception {
        Intent next = TestHost.start();

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        RenravelApplicationBase app = (RenravelApplicationBase) RuntimeEnvironment.getApplication();
        ContentDatabaseManager db = (ContentDatabaseManager) app.getDatabaseManager();
        assertTrue(db.dbExists());
        assertEquals("StainBusters", ContentItemDAO.getInstance().findByPk(2, db).getAppUniqueKey());
        assertEquals("the settings blob is merged into the bundled config", "about_partner_item",
                ConfigManager.getInstance().hashmapForKey("AboutPartner").get("Layout"));
        assertTrue(ContentServer.getRequests().toString(), ContentServer.getRequests().contains("GET /content.db.gz"));
    }
}
