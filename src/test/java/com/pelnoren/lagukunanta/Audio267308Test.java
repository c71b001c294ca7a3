/*
 * Robolectric tests that open the "Bell Tower" screen, whose four rows come from resources. One
 * row is a track that can be downloaded and the last row is the live stream. The tests drive
 * playback controls, persisted shuffle and repeat, track info with and without the server, each
 * system sound, download, delete and play, and rotation while paused. Tests that need the server
 * fetch it and stop it in finally. Later steps depend on that stop, for example the stream lookup
 * that fails once the server is gone.
 */
package com.pelnoren.lagukunanta;

import static com.pelnoren.lagukunanta.AudioService.PlaybackState.Paused;
import static com.pelnoren.lagukunanta.AudioService.PlaybackState.Playing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.RingtoneManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import standin.StandInServer;

/** The jobs of the screen Audio267308, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class Audio267308Test {
    /**
     * The file URL of row 2, used by both the share check and the cache check.
     */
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
        Screens.playRow(screen, 1, "Evening Bell");
        Screens.playTwoSecondsAndSeek(screen);

        Screens.pause(screen);
        Screens.tap(screen, R.id.play);
        Screens.await(Playing);
        // From row 1, previous reaches row 0 and next returns to row 1.
        Screens.skip(screen, R.id.prev, "Morning Chime");
        Screens.skip(screen, R.id.next, "Evening Bell");

        Screens.stop(screen);
        // Stopping resets the elapsed time to zero.
        assertEquals("0:00", Screens.text(screen, R.id.time_current));
        Screens.assertNoTrackToGoTo(screen);
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossRestarts() {
        Screens.shuffleAndRepeatOneByIndicators(screen);
        screen = Screens.reopen(screen);
        Screens.assertChecked(screen, R.id.shuffle_mode_on, R.id.repeat_mode_single);
        // The service restores its playlist after reopening, so the test waits for playback before
        // reading the modes.
        Screens.await(Playing);
        Screens.assertModes(Playlist.PlaybackMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK);
    }

    @Test
    public void showsTrackInfoOfTheStreamAndOfAnAsset() throws Exception {
        StandInServer server = Screens.server();
        try {
            // Joining the entries lets one string check cover the stream title, its status and its
            // bit rate.
            String shown = String.join("\n", Screens.trackInfo(screen, 3));
            assertTrue(shown, shown.startsWith("Kunanta Radio\n\nbell.wav") && shown.contains("Station online\n")
                    && shown.contains("Bit rate: 128 kbit/s"));
        } finally {
            server.stop();
        }
        // The first dialog is closed so the next lookup's dialog can be told apart from it.
        ShadowDialog.getLatestDialog().dismiss();
        // with the server gone the lookup fails and shows nothing; asked again, the title alone
        Screens.pickContext(screen, 3, "Track info");
        // With the server stopped, the stream lookup fails and its dialog goes away without
        // showing anything.
        Host.until(() -> !ShadowDialog.getLatestDialog().isShowing());
        // A second request shows STREAM_TITLE_ONLY.
        assertEquals(Screens.STREAM_TITLE_ONLY, Screens.trackInfo(screen, 3));
        ShadowDialog.getLatestDialog().dismiss();

        Host.assetTags("audio/chime.wav", "Chime", "Tower Bells", "Village Sounds", "2018");
        assertEquals(Screens.tagsInfo("Morning Chime", "Tower Bells", "Village Sounds", "2018", "A bright two-tone chime"),
                Screens.trackInfo(screen, 0));
    }

    @Test
    public void sharesATrackAndSetsItAsEachSound() {
        Screens.pickContext(screen, 2, "Share");
        // The download row shares its URL after the title.
        assertEquals("Listening to Chime (download) " + DOWNLOAD, Screens.shared(screen));

        String[] entries = {"Set as ringtone", "Set as notification sound", "Set as alarm"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // The two arrays pair each menu entry with the ringtone type it sets, by index.
        for (int i = 0; i < types.length; i++) {
            Screens.pickContext(screen, 1, entries[i]);
            // The permission is asked for only on the first attempt. Once granted, the later
            // entries set their sound straight away.
            if (i == 0) {
                // the screen asks for the storage permission first, and the user grants it
                Screens.grantRequested(screen);
            }
            Screens.awaitSounds(types[i]);
        }
        // Row 3 is the stream, and the helper checks it is not taken as an alarm.
        Screens.assertStreamIsNoAlarm(screen, 3);
    }

    @Test
    public void downloadsATrackDeletesItAndPlaysTheCopy() throws Exception {
        // Row 0 is an asset and has no cache entries before the download.
        assertTrue(Screens.cacheEntries(screen, 0).isEmpty());
        StandInServer server = Screens.server();
        try {
            Screens.downloadDeleteAndPlay(screen, 2, "Chime (download)");
        } finally {
            server.stop();
        }
        // After the helper, row 2 shows the description the server gave and the state "Playing".
        assertEquals(Arrays.asList("Chime (download)", "The chime, from the server", "Playing"), Screens.row(screen, 2));
        // The cache service still holds a file for the URL once the helper has finished.
        assertTrue(new File(Host.service(AudioCacheService.class).getCachePath(DOWNLOAD)).exists());
    }

    @Test
    public void rowMenusPlayPauseResumeRewindAndStop() {
        Screens.playByRowMenus(screen, 0, 1, "Evening Bell");
    }

    @Test
    public void rotatingKeepsTheStateAndUpReturnsHome() throws Exception {
        Screens.tapRow(screen, 1);
        Screens.await(Playing);
        Screens.tap(screen, R.id.pause);
        // The row must be paused before the turn so the state shown afterwards can be checked.
        Screens.await(Paused);
        // Only the artist tag is set and the rest are null, so the dialog is expected to contain
        // that one value.
        Host.assetTags("audio/bell.wav", null, "Tower Bells", null, null);
        // The dialog is left open across the rotation, and its list is read again through
        // awaitDialog.
        Screens.trackInfo(screen, 1);
        screen = Host.rotate(screen);
        // The row keeps its "Paused" state through the turn.
        assertEquals(Arrays.asList("Evening Bell", "A low bell", "Paused"), Screens.row(screen, 1));
        assertEquals("Evening Bell", Screens.text(screen, R.id.track_title));
        assertTrue(Screens.awaitDialog().contains("Tower Bells"));
        ShadowDialog.getLatestDialog().dismiss();
        Screens.upGoesHome(screen);
    }

    @Test
    public void opensAgainFromHomeWithoutRestartingItsTrack() throws Exception {
        Screens.openAgainWhilePlaying(screen, 1);
    }
}
