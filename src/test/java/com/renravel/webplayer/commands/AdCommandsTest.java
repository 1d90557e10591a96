/*
 * Drives the ad browser's JavaScript commands, one-touch social sharing and photo upload, by
 * calling the WebClientBridge that BrandBlastWebViewActivity exposes on its WebView, as page
 * script would. Each test opens the browser on the local content server's landing page and calls
 * exec with a command name and its JSON arguments. It then checks what the command did: the
 * intents it started, the dialog it showed, what it posted to the server's /upload, and the answer
 * it sent back to the page. Answers are read from the javascript: URLs the command loads, which
 * the RecordingWebView shadow captures for every WebView in these tests.
 */
package com.renravel.webplayer.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import com.renravel.adslib.BrandBlastWebViewActivity;
import com.renravel.adslib.BrandBlastWebViewActivityTest;
import com.renravel.adslib.R;
import com.renravel.adslib.webplayer.WebClientBridge;
import com.renravel.goodhousekeeping.TestHost;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The ad page's JS commands, run through the ad browser's bridge as the page calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdCommandsTest.RecordingWebView.class)
public class AdCommandsTest {

    /** Keeps every URL a WebView loads, so a page's answers can be read in order. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * The list is static and never cleared, so it keeps URLs from earlier tests as well. Every
         * test therefore uses its own request ids (follows1, photo1, photo2, pick0, pick1) so that
         * answer() finds the right one.
         */
        static final List<String> loaded = new ArrayList<String>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loaded.add(url);
            super.loadUrl(url);
        }
    }

    private static WebClientBridge bridge(BrandBlastWebViewActivity browser) {
        // The bridge is fetched by the name it was registered under on the WebView with id
        // brandblastwebview.
        return (WebClientBridge) shadowOf((WebView) browser.findViewById(R.id.brandblastwebview))
                .getJavascriptInterface("WebClientBridge");
    }

    /** The JSON the page's Api.clientCallback got for a request, or null. */
    private static String answer(String requestId) {
        // An answer looks like javascript:try{Api.clientCallback('<id>', '<encoded JSON>'); so
        // this prefix pins the request id, and the JSON runs up to the next "');".
        String call = "javascript:try{Api.clientCallback('" + requestId + "', '";
        // The loop iterates over a copy so that a URL recorded during the scan does not disturb
        // it.
        for (String url : new ArrayList<String>(RecordingWebView.loaded)) {
            if (url.startsWith(call)) {
                // For example, %7B%22isFollowing%22%3A%22false%22%7D decodes to
                // {"isFollowing":"false"}.
                return URLDecoder.decode(url.substring(call.length(), url.indexOf("');", call.length())), StandardCharsets.UTF_8);
            }
        }
        // The result is null while the command has not answered yet, and TestHost.waitFor polls on
        // that.
        return null;
    }

    @Test
    public void oneTouchSocialSharesFollowsAndAnswers() throws Exception {
        BrandBlastWebViewActivity browser = BrandBlastWebViewActivityTest.open(ContentServer.BASE_URL + "/landing");
        ShadowActivity activity = shadowOf(browser);
        WebClientBridge bridge = bridge(browser);

        // The photo URL becomes the share text unchanged, and the subject is built as "<photoName>
        // from <group>", which here gives "Kitchen from Decor".
        bridge.exec("OneTouchSocialCommand.sharePhoto",
                "{\"url\":\"http://localhost:18765/images/decor1.png\",\"photoName\":\"Kitchen\",\"group\":\"Decor\"}");
        Intent share = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share goes straight to one app package rather than through a chooser.
        assertEquals("com.facebook.katana", share.getPackage());
        assertEquals("Kitchen from Decor", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://localhost:18765/images/decor1.png", share.getStringExtra(Intent.EXTRA_TEXT));

        // follow wraps a view of the screen name's mobile profile URL in a chooser, so the URL is
        // read from the chooser's EXTRA_INTENT.
        bridge.exec("OneTouchSocialCommand.follow", "{\"screenName\":\"homecare\"}");
        Intent follow = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, follow.getAction());
        assertEquals("https://mobile.twitter.com/homecare",
                ((Intent) follow.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

        // doesUserFollow starts no activity; it answers only through the page callback, and its
        // value is the string "false", not a JSON boolean.
        bridge.exec("OneTouchSocialCommand.doesUserFollow", "{\"requestId\":\"follows1\"}");
        assertEquals("{\"isFollowing\":\"false\"}", answer("follows1"));
    }

    @Test
    public void photoUploadPicksResizesUploadsAndAnswersWithTheImage() throws Exception {
        BrandBlastWebViewActivity browser = BrandBlastWebViewActivityTest.open(ContentServer.BASE_URL + "/landing");
        // A camera is declared, so the command offers both sources. Without one, as in the
        // provider test below, it goes straight to the picker.
        shadowOf(browser.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // The count is taken first because the server's upload list is shared by every test in the
        // run.
        int uploads = ContentServer.getUploads().size();

        bridge(browser).exec("PhotoUploadCommand.uploadPhoto", "{\"group\":\"kitchens\",\"requestId\":\"photo1\"}");
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[Take a photo, Choose an existing photo]", Arrays.toString(shadowOf(choices).getItems()));
        // Item 1 is "Choose an existing photo".
        shadowOf(choices).clickOnItem(1);

        ShadowActivity.IntentForResult pick = shadowOf(browser).getNextStartedActivityForResult();
        // The picker is wrapped in a chooser, so the GET_CONTENT intent is the chooser's
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // a picture from an online album, which the command downloads first
        Intent picked = new Intent().setData(Uri.parse(ContentServer.BASE_URL + "/images/decor1.png"));
        // receiveResult hands the result to the activity as if the picker had returned an http URL
        // on the local server.
        shadowOf(browser).receiveResult(pick.intent, Activity.RESULT_OK, picked);

        // The download, resize and upload finish asynchronously, so the test polls for the answer
        // instead of reading it straight away.
        TestHost.waitFor("the page to get the photo", () -> answer("photo1") != null);
        String json = answer("photo1");
        // The answer has the form {"imageData":"<base64>"}, so cutting the prefix and the last 2
        // characters (the quote and the closing brace) leaves only the base64.
        byte[] image = Base64.decode(json.substring("{\"imageData\":\"".length(), json.length() - 2), Base64.DEFAULT);
        BitmapFactory.Options size = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only the dimensions are read and no pixels are decoded.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(image, 0, image.length, size);
        // The longer side must be exactly 800 after resizing, whichever way the picture is
        // oriented.
        assertEquals("resized to the longer side's limit", 800, Math.max(size.outWidth, size.outHeight));

        assertEquals(uploads + 1, ContentServer.getUploads().size());
        // ISO-8859-1 maps every byte to one char, so the binary image can be searched for as a
        // substring of the multipart body.
        String body = new String(ContentServer.getUploads().get(uploads), StandardCharsets.ISO_8859_1);
        assertTrue(body.contains("name=\"group\"") && body.contains("kitchens"));
        assertTrue("the page gets the image that was uploaded",
                body.contains(new String(image, StandardCharsets.ISO_8859_1)));
    }

    @Test
    public void photoUploadAnswersWhenTheSourceChooserIsClosedWithBack() throws Exception {
        BrandBlastWebViewActivity browser = BrandBlastWebViewActivityTest.open(ContentServer.BASE_URL + "/landing");
        shadowOf(browser.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);

        // There is no picker result in this test; the chooser is dismissed first.
        bridge(browser).exec("PhotoUploadCommand.uploadPhoto", "{\"group\":\"kitchens\",\"requestId\":\"photo2\"}");
        // Even when the chooser is closed with back, the page must get an answer and the command's
        // static instance must be cleared.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        // Idling the main looper lets the dialog's cancel handling run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // The answer is the literal JSON null.
        assertEquals("null", answer("photo2"));
        assertNull(PhotoUploadCommand.sCurrentInstance);
    }

    /** A provider's cursor with these columns and no row. */
    private static BaseCursor noRows(String... columns) {
        // The MatrixCursor has no rows, so moveToFirst gives false. Only column lookups,
        // moveToFirst and getString are forwarded to it; the rest stays as BaseCursor has it.
        final MatrixCursor rows = new MatrixCursor(columns);
        return new BaseCursor() {
            @Override
            public int getColumnIndex(String column) {
                return rows.getColumnIndex(column);
            }

            @Override
            public int getColumnIndexOrThrow(String column) {
                return rows.getColumnIndexOrThrow(column);
            }

            @Override
            public boolean moveToFirst() {
                return rows.moveToFirst();
            }

            @Override
            public String getString(int column) {
                return rows.getString(column);
            }
        };
    }

    @Test
    public void photoUploadReadsAPickedPhotoWithNoFileThroughItsProvider() throws Exception {
        BrandBlastWebViewActivity browser = BrandBlastWebViewActivityTest.open(ContentServer.BASE_URL + "/landing");
        // In round 0 the provider has only _id, and in round 1 it also has the DATA column but no
        // row. In both rounds the photo has no file path, so its bytes can come only from the
        // registered stream.
        String[][] columns = { { "_id" }, { "_id", MediaStore.Images.Media.DATA } };
        for (int i = 0; i < columns.length; i++) {
            // Each round gets its own URI and request id, so round 1 cannot read round 0's answer.
            Uri photo = Uri.parse("content://photos.example/" + i);
            final String requestId = "pick" + i;
            shadowOf(browser.getContentResolver()).setCursor(photo, noRows(columns[i]));
            // After this, openInputStream on the URI reads the local image file.
            shadowOf(browser.getContentResolver()).registerInputStream(photo,
                    new FileInputStream(ContentServer.getFile("/images/decor1.png")));

            // No camera feature is set, so no source chooser appears and the picker is started at
            // once.
            bridge(browser).exec("PhotoUploadCommand.uploadPhoto", "{\"group\":\"kitchens\",\"requestId\":\"" + requestId + "\"}");
            ShadowActivity.IntentForResult pick = shadowOf(browser).getNextStartedActivityForResult();
            shadowOf(browser).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
            TestHost.waitFor("the page to get the photo", () -> answer(requestId) != null);
            // The answer itself is the failure message, so a wrong reply is shown in full.
            assertTrue(answer(requestId), answer(requestId).startsWith("{\"imageData\":\""));
        }
    }
}
