/*
 * Checks AdMediaCache end to end against the local content server. It fetches an image once and
 * serves it from memory afterwards, fetches a text file and stores it on disk, and reports a
 * missing file as a failure. The listeners write into one shared slot, which await polls and then
 * clears.
 */
package com.renravel.adslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.renravel.goodhousekeeping.TestHost;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AdMediaCacheTest {

    /**
     * One shared slot for both listeners: a Bitmap, the text, or "failed", and null while waiting.
     */
    private final Object[] result = new Object[1];

    private final AdImageListener images = new AdImageListener() {
        public void onImageLoadSuccess(Bitmap image) {
            result[0] = image;
        }

        public void onImageLoadFail() {
            result[0] = "failed";
        }
    };

    private final AdTextfileListener texts = new AdTextfileListener() {
        public void onTextLoadSuccess(String text) {
            result[0] = text;
        }

        public void onTextLoadFail() {
            result[0] = "failed";
        }
    };

    /**
     * Clears the slot after reading it, so the next wait cannot see a stale result.
     */
    private Object await() throws Exception {
        TestHost.waitFor("the ad media", () -> result[0] != null);
        Object got = result[0];
        result[0] = null;
        return got;
    }

    @Test
    public void fetchesAndCachesAdImagesAndTextFiles() throws Exception {
        TestHost.prepare();
        AdMediaCache cache = AdMediaCache.getInstance();

        URL image = new URL(ContentServer.BASE_URL + "/images/news2.png");
        // Counts earlier fetches of the image, so the check below covers only this test's request.
        int fetched = Collections.frequency(ContentServer.getRequests(), "GET /images/news2.png");
        cache.asyncImageForURL(image, images);
        Bitmap bitmap = (Bitmap) await();
        assertEquals(64, bitmap.getWidth());
        cache.asyncImageForURL(image, images);
        // The cache calls back synchronously with the same Bitmap, so no wait is needed.
        assertEquals("a second call answers from the cache at once", bitmap, result[0]);
        result[0] = null;
        // Two requests led to only one server fetch.
        assertEquals(fetched + 1, Collections.frequency(ContentServer.getRequests(), "GET /images/news2.png"));

        URL page = new URL(ContentServer.BASE_URL + "/zgallery.html");
        cache.asyncTextfileForURL(page, texts);
        String html = new String(Files.readAllBytes(new File(ContentServer.HOME, "files/zgallery.html").toPath()),
                StandardCharsets.UTF_8);
        // The text arrives with its newlines removed, so the expected file content is stripped the
        // same way.
        assertEquals(html.replace("\n", ""), await());
        // The cached copy is named after the URL's hashCode, in a folder under the app's cache
        // dir.
        assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(),
                "com.renravel.corelib.bannerads/" + page.hashCode()).isFile());

        cache.asyncTextfileForURL(new URL(ContentServer.BASE_URL + "/no-such-ad.txt"), texts);
        // A missing file comes back through onTextLoadFail.
        assertEquals("failed", await());
    }
}
