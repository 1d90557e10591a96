package com.renravel.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.renravel.goodhousekeeping.TestHost;

import contentserver.ContentServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceUtilityTest {

    @Test
    public void savesTheImageDrawnThroughTheCallersLayoutAsAPng() throws Exception {
        TestHost.prepare();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        new ResourceUtility(activity).saveImage(ContentServer.BASE_URL + "/images/decor1.png", "Decor",
                R.layout.decor_capture, R.id.decorImg);

        File[] saved = new File(Environment.getExternalStorageDirectory(), "Decor").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName(), saved[0].getName().matches("Decor_[-0-9a-f]{36}\\.png"));
        Bitmap png = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(64, png.getWidth());
        assertEquals(48, png.getHeight());
        assertEquals("the image's own colour", 0xFFC0504D, png.getPixel(32, 24));
    }
}
