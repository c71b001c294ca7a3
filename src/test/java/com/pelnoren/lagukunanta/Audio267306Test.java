/*
 * Robolectric tests that open the "Bells and Radio" screen, whose list is built from resources
 * without a feed. The tests drive playback controls, persisted shuffle and repeat, track info,
 * sharing and system sounds, downloads, rotation, and navigation up and back. No server runs by
 * default, and the one test that needs it fetches a server and stops it in a finally block. The
 * tests follow the order the screen needs: permission and settings prompts come before sounds are
 * awaited, and a dialog is opened before a rotation so its return can be checked.
 */
package com.pelnoren.lagukunanta;

import static com.pelnoren.lagukunanta.AudioService.PlaybackState.Playing;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/** The jobs of the screen Audio267306, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class Audio267306Test {
    /**
     * Replaced by the new activity after reopen or rotate.
     */
    private Activity screen;

    @Before
    public void open() {
        // Nothing to wait for here, since a resource-built list is shown at once.
        screen = Screens.open("Bells and Radio");
    }

    @Test
    public void opensWithItsTracksAndPlaysTheFirst() {
        // a list without a feed is built from the resources at once, with nothing to refresh
        Screens.assertOpensPlayingTheFirst(screen, Arrays.asList("Evening Bell", "Drum (download)", "Kunanta Radio"), "A low bell");
    }

    @Test
    public void playsATappedTrackWithItsControls() {
        // Row 1 is the downloadable track, played here straight from its resource.
        Screens.playRow(screen, 1, "Drum (download)");
        Screens.playTwoSecondsAndSeek(screen);

        Screens.pause(screen);
        View elapsed = screen.findViewById(R.id.time_current);
        // The visibility is captured right after pausing so the check can see it change.
        int shown = elapsed.getVisibility();
        // Half a second on the main looper is enough for the elapsed-time view to switch
        // visibility while paused, which makes it blink.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(shown, elapsed.getVisibility());

        Screens.tap(screen, R.id.play);
        Screens.await(Playing);
        // Resuming swaps the play button back for the pause button.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // From row 1, next reaches the stream in row 2 and previous comes back.
        Screens.skip(screen, R.id.next, "Kunanta Radio");
        Screens.skip(screen, R.id.prev, "Drum (download)");

        Screens.stop(screen);
        Screens.assertNoTrackToGoTo(screen);
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossRestarts() {
        Screens.pickOption(screen, R.id.shuffle_mode_on);
        // Each tap on the repeat indicator steps the mode and shows a message. The first tap
        // selects the current song and the second selects all songs.
        Screens.tapIndicator(screen, R.id.indicator_repeat, "Repeating the current song");
        Screens.tapIndicator(screen, R.id.indicator_repeat, "Repeating all songs");
        screen = Screens.reopen(screen);
        // After the restart both chosen modes are still checked in the options menu and set on the
        // player.
        Screens.assertChecked(screen, R.id.shuffle_mode_on, R.id.repeat_mode_all);
        Screens.assertModes(Playlist.PlaybackMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        // Shuffle is switched off by its indicator and repeat by its menu item, so both ways of
        // changing a mode are used.
        Screens.tapIndicator(screen, R.id.indicator_shuffle, "Shuffle is off");
        Screens.pickOption(screen, R.id.repeat_mode_off);
        Screens.assertChecked(screen, R.id.shuffle_mode_off, R.id.repeat_mode_off);
    }

    @Test
    public void showsTrackInfoOfTheLiveStreamAndOfAnAsset() throws Exception {
        Screens.stationInfo(screen, 2);
        // The expected dialog pairs the list's title and description with the asset's artist,
        // album and year tags.
        Host.assetTags("audio/bell.wav", "Bell", "Sari", "Pagi", "2018");
        assertEquals(Screens.tagsInfo("Bell", "Sari", "Pagi", "2018", "A low bell"), Screens.trackInfo(screen, 0));
    }

    @Test
    public void sharesATrackAndSetsItAsRingtoneNotificationSoundAndAlarm() {
        Screens.pickContext(screen, 1, "Share");
        // The download row shares its file URL along with the title.
        assertEquals("Listening to Drum (download) http://127.0.0.1:8765/files/drum.wav", Screens.shared(screen));

        // the app may not change system settings yet: the screen asks, and sends the user to the settings page
        Screens.setRingtoneAllowingSettings(screen, 0);
        // then for the storage permission
        Screens.grantRequested(screen);
        // Only the ringtone is awaited before the other two sounds are set.
        Screens.awaitSounds(RingtoneManager.TYPE_RINGTONE);
        Screens.setAsNotificationSoundAndAlarm(screen, 0);
        Screens.awaitSounds(RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM);
        // Row 2 is the stream, and the helper checks it cannot become the alarm.
        Screens.assertStreamIsNoAlarm(screen, 2);
    }

    @Test
    public void downloadsATrackDeletesItAndPlaysItFromTheCache() throws Exception {
        String drum = "http://127.0.0.1:8765/files/drum.wav";
        // A downloadable row offers "Download and play" and "Download" in addition to the entries
        // every row has.
        assertEquals(Arrays.asList("Track info", "Play", "Set as ringtone", "Set as notification sound", "Set as alarm", "Share",
                "Download and play", "Download"), Screens.contextEntries(screen, 1));
        // The stream row has no cache entries.
        assertTrue(Screens.cacheEntries(screen, 2).isEmpty());
        // The server is only needed while the track downloads and plays. It is stopped in finally
        // even if the helper fails.
        StandInServer server = Screens.server();
        try {
            Screens.downloadDeleteAndPlay(screen, 1, "Drum (download)");
        } finally {
            server.stop();
        }
        // The cache service maps the track's URL to the file it wrote.
        File copy = new File(Host.service(AudioCacheService.class).getCachePath(drum));
        try (InputStream asset = screen.getAssets().open("audio/drum.wav")) {
            // The downloaded copy must equal the bundled asset byte for byte.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void rowMenusPlayPauseResumeRewindAndStop() {
        Screens.playByRowMenus(screen, 0, 1, "Drum (download)");
    }

    @Test
    public void keepsItsStateWhenTurned() throws Exception {
        Screens.tapRow(screen, 1);
        Screens.await(Playing);
        // A single tap on the repeat indicator selects repeating the current song, which is
        // checked after the turn.
        Screens.tap(screen, R.id.indicator_repeat);
        Host.assetTags("audio/bell.wav", "Bell", "Sari", "Pagi", "2018");
        // The dialog is left open so the rotation can be shown to restore it.
        List<String> info = Screens.trackInfo(screen, 0);
        screen = Host.rotate(screen);
        // Lets the service deliver its pending work to the new activity.
        Host.runServices();
        assertEquals(info, Screens.awaitDialog());
        assertEquals("Drum (download)", Screens.text(screen, R.id.track_title));
        // The service keeps the same track and keeps playing through the turn.
        assertEquals("Drum (download)", Screens.player().getCurrentItem().title);
        assertTrue(Screens.player().isPlaying());
        assertTrue(Screens.options(screen).findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void upReturnsToTheHomeScreen() {
        Screens.upGoesHome(screen);
    }

    @Test
    public void opensAgainFromHomeWithoutRestartingItsTrack() throws Exception {
        Screens.openAgainWhilePlaying(screen, 1);
    }
}
