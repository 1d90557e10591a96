/*
 * Checks that the first app start sends exactly one conversion hit, carrying the app code and the
 * device id, and that a second start sends none. It counts only the conversion requests the local
 * content server has logged since the test began.
 */
package com.renravel.adslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renravel.goodhousekeeping.TestHost;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    /**
     * Keeps only conversion POSTs, in the order the server logged them.
     */
    private static List<String> conversions() {
        List<String> hits = new ArrayList<String>();
        for (String request : ContentServer.getRequests()) {
            if (request.startsWith("POST /conversion?")) {
                hits.add(request);
            }
        }
        return hits;
    }

    @Test
    public void firstRunIsReportedToConversionTrackingOnce() throws Exception {
        // Counts hits already logged before this test, so the test also works when earlier tests
        // have posted some.
        final int before = conversions().size();
        TestHost.start();
        TestHost.waitFor("the first run's conversion hit", () -> conversions().size() > before);
        // The first hit after that count belongs to this start.
        String hit = conversions().get(before);
        assertTrue(hit, hit.startsWith("POST /conversion?app_code=com.renravel.goodhousekeeping&deviceid="
                + AdManager.getInstance().getUdid() + "&platform="));

        TestHost.start(); // a later run
        assertTrue(AdManager.getInstance().runningTasks.isEmpty());
        // Exactly one new hit across both starts, and no task is left running.
        assertEquals(before + 1, conversions().size());
    }
}
