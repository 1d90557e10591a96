/*
 * Exercises the AudioManager singleton under ShadowMediaPlayer. toggleStart shows a loading dialog
 * and starts playback asynchronously, then pauses and resumes on the same URI. stop and release
 * end the player, and a URL with no media info ends in a toast. A create listener captures each
 * player's shadow so that volume and state can be checked, and the notification listener records
 * start and stop events in order.
 */
package com.renravel.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.renravel.goodhousekeeping.TestHost;

import contentserver.ContentServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioManagerTest {

    @Test
    public void playsPausesAndStopsAUrlsAudioAndToastsWhatItCannotPlay() throws Exception {
        TestHost.prepare();
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The stored volume of 1 is read on a scale of 10, as the 0.1 assertion below shows.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("prefsAudioVolume", 1).commit();
        Uri tip = Uri.parse(ContentServer.BASE_URL + "/audio/tip.mp3");
        // Only tip is given media info, 60 s long with no preparation delay; missing.mp3 has none,
        // so preparing it fails.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, tip), new ShadowMediaPlayer.MediaInfo(60000, 0));
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a device's player
            players.add(shadow);
        });
        final List<String> events = new ArrayList<String>();
        AudioManager audio = AudioManager.getInstance();
        audio.setOnNotificationEventListener(new AudioManager.OnNotificationEvent() {
            public void onPlayStart() {
                events.add("start");
            }

            public void onPlayStop() {
                events.add("stop");
            }
        });

        audio.toggleStart(activity, tip);
        // The loading dialog is up at once, before preparation finishes.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        TestHost.waitFor("the audio to start", () -> !events.isEmpty());
        assertTrue(audio.isCurrentlyPlaying(tip));
        assertFalse(loading.isShowing());
        assertEquals("a stored 1 of 10", 0.1f, players.get(0).getLeftVolume(), 0f);

        // A second toggle on the playing URI pauses it, and a third resumes it.
        audio.toggleStart(activity, tip);
        assertFalse(audio.isPlaying());
        audio.toggleStart(activity, tip);
        assertTrue(audio.isCurrentlyPlaying(tip));
        audio.stop(activity);
        // The calls after release go to a player in EMULATE mode, where an invalid call would be
        // reported, so the test shows the manager leaves the released player alone.
        audio.release(activity);
        audio.stop(activity);
        audio.updateVolumeFromPrefs(activity);
        // Pause and resume report stop and start too; the second stop, after release, adds
        // nothing.
        assertEquals("[start, stop, start, stop]", events.toString());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        audio.start(activity, Uri.parse(ContentServer.BASE_URL + "/audio/missing.mp3"));
        TestHost.waitFor("the failure toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.couldntPlayAudio), ShadowToast.getTextOfLatestToast());
        // The loading dialog is dismissed on failure as well.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(audio.isPlaying());
    }
}
