package com.pelnoren.lagukunanta;

import static com.pelnoren.lagukunanta.AudioService.PlaybackState.Paused;
import static com.pelnoren.lagukunanta.AudioService.PlaybackState.Playing;
import static com.pelnoren.lagukunanta.AudioService.PlaybackState.Stopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import standin.StandInServer;

/** The jobs of the screen Audio267308, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class Audio267308Test {
    private static final String DOWNLOAD = "http://127.0.0.1:8765/files/chime.wav";
    private Activity screen;

    @Before
    public void open() {
        screen = Screens.open("Bell Tower");
    }

    @Test
    public void opensWithItsTracksAndPlaysTheFirst() {
        assertEquals(Arrays.asList("Morning Chime", "Evening Bell", "Chime (download)", "Kunanta Radio"), Screens.titles(screen));
        // a list without a feed is built from the resources at once, with nothing to refresh
        assertNull(Screens.options(screen).findItem(R.id.refresh));
        Screens.await(Playing);
        assertEquals(Arrays.asList("Morning Chime", "A bright two-tone chime", "Playing"), Screens.row(screen, 0));
    }

    @Test
    public void playsATappedTrackWithItsControls() {
        Screens.tapRow(screen, 1);
        Screens.await(Playing);
        assertEquals("Evening Bell", Screens.text(screen, R.id.track_title));
        assertEquals("1:00", Screens.text(screen, R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("0:02", Screens.text(screen, R.id.time_current));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        Host.idle();
        assertEquals("0:30", Screens.text(screen, R.id.time_current));

        Screens.tap(screen, R.id.pause);
        Screens.await(Paused);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        Screens.tap(screen, R.id.play);
        Screens.await(Playing);
        Screens.tap(screen, R.id.prev);
        Host.until(() -> "Morning Chime".equals(Screens.text(screen, R.id.track_title)));
        Screens.tap(screen, R.id.next);
        Host.until(() -> "Evening Bell".equals(Screens.text(screen, R.id.track_title)));

        Screens.pickOption(screen, R.id.stop);
        Screens.await(Stopped);
        assertEquals("0:00", Screens.text(screen, R.id.time_current));
        Screens.pickOption(screen, R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossRestarts() {
        Screens.tap(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        Screens.tap(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        screen = Screens.reopen(screen);
        Menu options = Screens.options(screen);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
        Screens.await(Playing);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Screens.player().getRepeatMode());
        assertEquals(Playlist.PlaybackMode.SHUFFLE, Screens.player().getPlaybackMode());
    }

    @Test
    public void showsTrackInfoOfTheStreamAndOfAnAsset() throws Exception {
        StandInServer server = Screens.server();
        try {
            Screens.pickContext(screen, 3, "Track info");
            String shown = String.join("\n", Screens.awaitDialog());
            assertTrue(shown, shown.startsWith("Kunanta Radio\n\nbell.wav") && shown.contains("Station online\n")
                    && shown.contains("Bit rate: 128 kbit/s"));
        } finally {
            server.stop();
        }
        ShadowDialog.getLatestDialog().dismiss();
        // with the server gone the lookup fails and shows nothing; asked again, the title alone
        Screens.pickContext(screen, 3, "Track info");
        Host.until(() -> !ShadowDialog.getLatestDialog().isShowing());
        Screens.pickContext(screen, 3, "Track info");
        assertEquals(Arrays.asList("Kunanta Radio", "Description", "The stand-in live stream", "OK"), Screens.awaitDialog());
        ShadowDialog.getLatestDialog().dismiss();

        Host.assetTags("audio/chime.wav", "Chime", "Tower Bells", "Village Sounds", "2018");
        Screens.pickContext(screen, 0, "Track info");
        assertEquals(Arrays.asList("Morning Chime", "Artist", "Tower Bells", "Album", "Village Sounds", "Year", "2018",
                "Description", "A bright two-tone chime", "OK"), Screens.awaitDialog());
    }

    @Test
    public void sharesATrackAndSetsItAsEachSound() {
        Screens.pickContext(screen, 2, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Chime (download) " + DOWNLOAD, share.getStringExtra(Intent.EXTRA_TEXT));

        String[] entries = {"Set as ringtone", "Set as notification sound", "Set as alarm"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            int type = types[i];
            Screens.pickContext(screen, 1, entries[i]);
            if (i == 0) {
                // the screen asks for the storage permission first, and the user grants it
                Screens.grantRequested(screen);
            }
            Host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, type) != null);
        }
        Screens.pickContext(screen, 3, "Set as alarm");
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsATrackPlaysTheCopyAndDeletesIt() throws Exception {
        assertFalse(Screens.contextEntries(screen, 0).contains("Download"));
        StandInServer server = Screens.server();
        try {
            Screens.pickContext(screen, 2, "Download and play");
            Host.until(() -> Screens.player().isPlaying() && "Chime (download)".equals(Screens.player().getCurrentItem().title));
        } finally {
            server.stop();
        }
        assertFalse(Screens.player().isStreaming());
        assertEquals(Arrays.asList("Chime (download)", "The chime, from the server", "Playing"), Screens.row(screen, 2));
        File copy = new File(Host.service(AudioCacheService.class).getCachePath(DOWNLOAD));
        assertTrue(copy.exists());
        Screens.pickOption(screen, R.id.stop);
        Screens.pickContext(screen, 2, "Delete download");
        Host.until(() -> !copy.exists());
    }

    @Test
    public void rotatingKeepsTheStateAndUpReturnsHome() throws Exception {
        Screens.tapRow(screen, 1);
        Screens.await(Playing);
        Screens.tap(screen, R.id.pause);
        Screens.await(Paused);
        Host.assetTags("audio/bell.wav", null, "Tower Bells", null, null);
        Screens.pickContext(screen, 1, "Track info");
        Screens.awaitDialog();
        screen = Host.rotate(screen);
        assertEquals(Arrays.asList("Evening Bell", "A low bell", "Paused"), Screens.row(screen, 1));
        assertEquals("Evening Bell", Screens.text(screen, R.id.track_title));
        assertTrue(Screens.awaitDialog().contains("Tower Bells"));
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(Screens.up(screen) instanceof HomeActivity);
        assertTrue(screen.isFinishing());
    }
}
