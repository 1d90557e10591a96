/*
 * Drives VideoActivity under Robolectric against the content server that TestHost starts. The
 * activity is launched with a redirecting URL in its extra, and the test waits until the shadowed
 * VideoView has a URI. It then fires the activity's prepared and completion listeners by hand. The
 * first test follows the whole path: the redirect is resolved, playback starts with the spinner
 * shown, prepare hides the spinner, and completion finishes the activity with RESULT_OK and
 * wasBackgrounded false. The second test checks that a relative redirect target is joined to the
 * address that sent it.
 */
package com.renravel.adslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.VideoView;

import com.renravel.goodhousekeeping.TestHost;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    @Test
    public void playsTheResolvedVideoAndReturnsWhenItEnds() throws Exception {
        // The redirect is served from BASE_URL, so the host and its content server are started
        // before the activity is built.
        TestHost.start();
        String clip = ContentServer.BASE_URL + "/clip.mp4";
        // The clip address is URL-encoded into the to parameter so that its colon and slashes stay
        // inside one query value.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra(VideoActivity.EXTRA_VIDEO_URL, ContentServer.BASE_URL + "/redirect?to=" + URLEncoder.encode(clip, "UTF-8"));
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        final ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.videoPlayer));

        // The URI is set only after the redirect has been followed, so the test polls for it
        // instead of reading it right after setup.
        TestHost.waitFor("the video URL to resolve", () -> video.getVideoURIString() != null);
        assertEquals(clip, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(View.VISIBLE, player.findViewById(R.id.videoSpinnerLayout).getVisibility());

        // The shadow never prepares media itself, so the listener that the activity registered is
        // called directly with a null player.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, player.findViewById(R.id.videoSpinnerLayout).getVisibility());

        video.getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        // A default of true makes this fail if the extra is missing, not only if it is set to
        // true.
        assertFalse(shadowOf(player).getResultIntent().getBooleanExtra("wasBackgrounded", true));
    }

    @Test
    public void aRelativeRedirectResolvesAgainstTheAddressThatGaveIt() throws Exception {
        TestHost.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra(VideoActivity.EXTRA_VIDEO_URL, ContentServer.BASE_URL + "/redirect?to=%2Fclip.mp4");
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        final ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.videoPlayer));

        TestHost.waitFor("the video URL to resolve", () -> video.getVideoURIString() != null);
        assertEquals(ContentServer.BASE_URL + "/clip.mp4", video.getVideoURIString());
    }
}
