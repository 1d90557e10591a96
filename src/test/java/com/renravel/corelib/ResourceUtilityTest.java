/*
 * Tests ResourceUtility.saveImage, which downloads an image from the content server into a named
 * folder on external storage. Given a layout and a view id it saves the image as drawn through
 * that layout, as a PNG. Two quick saves each keep their own media scanner connection, and a page
 * that is no image throws IOException and leaves no folder.
 */
package com.renravel.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Looper;

import com.android.internal.os.BackgroundThread;

import com.renravel.goodhousekeeping.TestHost;

import contentserver.ContentServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class ResourceUtilityTest {

    @Test
    public void savesTheImageDrawnThroughTheCallersLayoutAsAPng() throws Exception {
        TestHost.prepare();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // decor_capture and decorImg name the layout and the view that the image is drawn through
        // before it is saved.
        new ResourceUtility(activity).saveImage(ContentServer.BASE_URL + "/images/decor1.png", "Decor",
                R.layout.decor_capture, R.id.decorImg);

        File[] saved = new File(Environment.getExternalStorageDirectory(), "Decor").listFiles();
        assertEquals(1, saved.length);
        // The file name is the folder name, an underscore and a 36-character UUID, then .png.
        assertTrue(saved[0].getName(), saved[0].getName().matches("Decor_[-0-9a-f]{36}\\.png"));
        Bitmap png = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(64, png.getWidth());
        assertEquals(48, png.getHeight());
        assertEquals("the image's own colour", 0xFFC0504D, png.getPixel(32, 24));
    }

    @Test
    public void aSecondSaveBeforeTheFirstScanEndsLeavesBothScansTheirOwnConnection() throws Exception {
        TestHost.prepare();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ResourceUtility saver = new ResourceUtility(activity);
        // The field is read by reflection after each save to catch the connection that save
        // created.
        Field connection = ResourceUtility.class.getDeclaredField("mediaScannerConnection");
        connection.setAccessible(true);
        // Scanner work runs on the BackgroundThread looper; pausing it keeps the first scan
        // unfinished while the second save starts.
        Looper scans = BackgroundThread.get().getLooper();
        shadowOf(scans).pause();
        saver.saveImage(ContentServer.BASE_URL + "/images/decor1.png", "Decor", null, null);
        final MediaScannerConnection first = (MediaScannerConnection) connection.get(saver);
        saver.saveImage(ContentServer.BASE_URL + "/images/decor2.png", "Decor", null, null);
        final MediaScannerConnection second = (MediaScannerConnection) connection.get(saver);
        shadowOf(scans).unPause();
        // Both connections disconnect, so the second save did not strand the first one's scan.
        TestHost.waitFor("both scans to disconnect", () -> !first.isConnected() && !second.isConnected());
    }

    @Test
    public void aPageThatIsNoImageFailsTheSaveAndLeavesNoFile() throws Exception {
        TestHost.prepare();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowBitmapFactory.setAllowInvalidImageData(false); // a device decodes no picture from it
        try {
            new ResourceUtility(activity).saveImage(ContentServer.BASE_URL + "/zgallery.html", "Pages", null, null);
            fail("a page is no image");
        } catch (IOException expected) {
        }
        // The folder itself is never created when the download is not an image.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Pages").exists());
    }
}
