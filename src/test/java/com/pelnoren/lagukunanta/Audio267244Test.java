/*
 * End-to-end checks of the "Drums and Bells" screen, whose rows are Slow Drum, Bell (download),
 * Morning Chime and Kunanta Radio (a live stream). It follows the same pattern as the other screen
 * tests, opening anew in open() and relying on Screens helpers. It also looks directly at the
 * player's position and playlist, the content resolver's inserts, and the cache after a delete.
 * The server started by Screens.server is always stopped in finally, and tests that restart it
 * reassign the local so that finally stops the current instance.
 */
package com.pelnoren.lagukunanta;

import static com.pelnoren.lagukunanta.AudioService.PlaybackState.Paused;
import static com.pelnoren.lagukunanta.AudioService.PlaybackState.Playing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/** The jobs of the screen Audio267244, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class Audio267244Test {
    /**
     * Replaced by the new activity after reopen and rotation.
     */
    private Activity screen;

    @Before
    public void open() {
        screen = Screens.open("Drums and Bells");
    }

    @Test
    public void opensWithItsTracksAndPlaysTheFirst() {
        // a list without a feed is built from the resources at once, with nothing to refresh
        Screens.assertOpensPlayingTheFirst(screen, Arrays.asList("Slow Drum", "Bell (download)", "Morning Chime", "Kunanta Radio"),
                "A soft drum beat");
    }

    @Test
    public void playsATappedTrackWithItsControls() {
        Screens.playRow(screen, 2, "Morning Chime");
        Screens.playTwoSecondsAndSeek(screen);

        Screens.pause(screen);
        assertEquals(Arrays.asList("Morning Chime", "A bright two-tone chime", "Paused"), Screens.row(screen, 2));
        Screens.tap(screen, R.id.play);
        Screens.await(Playing);
        // Resuming does not return to the start: the position is still at least 30000 ms.
        assertTrue(Screens.player().getPosition() >= 30000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        Screens.skip(screen, R.id.next, "Kunanta Radio");
        Screens.skip(screen, R.id.prev, "Morning Chime");

        Screens.stop(screen);
        // Stopping resets the clock to 0:00.
        assertEquals("0:00", Screens.text(screen, R.id.time_current));
        Screens.assertNoTrackToGoTo(screen);
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossRestarts() {
        // After shuffle and single repeat are set by the indicators, repeat is switched to all
        // from the menu before the restart.
        Screens.shuffleAndRepeatOneByIndicators(screen);
        Screens.pickOption(screen, R.id.repeat_mode_all);
        screen = Screens.reopen(screen);
        Screens.assertChecked(screen, R.id.shuffle_mode_on, R.id.repeat_mode_all);
        Screens.assertModes(Playlist.PlaybackMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        // Both indicators are tapped again: shuffle goes off, and repeat moves from all to off.
        Screens.tapIndicator(screen, R.id.indicator_shuffle, "Shuffle is off");
        Screens.tapIndicator(screen, R.id.indicator_repeat, "Repeat is off");
        Screens.assertModes(Playlist.PlaybackMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
    }

    @Test
    public void showsTheLiveStreamsStatusAndAnAssetsTags() throws Exception {
        StandInServer server = Screens.server();
        // Stays null unless the down station is started, so finally only stops it when it exists.
        HttpServer down = null;
        try {
            List<String> info = Screens.trackInfo(screen, 3);
            assertEquals("Kunanta Radio\n\nbell.wav", info.get(0));
            // The actual text is passed as the message so that a failure shows it.
            assertTrue(info.get(2), info.get(2).startsWith("Station online\nListeners: 0 (unique: 0)\n"));
            Screens.answer(DialogInterface.BUTTON_POSITIVE);
            // with the station down the info has no station part, and the station is not asked again
            server.stop();
            down = Screens.stationDown();
            // With the station failing, the dialog shows only the stream's own fields.
            assertEquals(Screens.STREAM_TITLE_ONLY, Screens.trackInfo(screen, 3));
            Screens.answer(DialogInterface.BUTTON_POSITIVE);
            down.stop(0);
            server = Screens.server();
            // Even with the server back, the station is not asked for again, so its part stays
            // missing.
            assertEquals(Screens.STREAM_TITLE_ONLY, Screens.trackInfo(screen, 3));
            Screens.answer(DialogInterface.BUTTON_POSITIVE);
        } finally {
            // server may be the instance restarted inside the try, and that instance is the one
            // stopped here.
            server.stop();
            if (down != null) {
                down.stop(0);
            }
        }
        Host.assetTags("audio/chime.wav", "Chime", "Sari", "Pagi", "2018");
        // The row keeps its own title, Morning Chime, over the tag's Chime, while the other tags
        // are shown.
        assertEquals(Screens.tagsInfo("Morning Chime", "Sari", "Pagi", "2018", "A bright two-tone chime"), Screens.trackInfo(screen, 2));
    }

    @Test
    public void sharesAndSetsTracksAsRingtoneNotificationSoundAndAlarm() {
        // The first track must be playing before the menu's share refers to Slow Drum.
        Screens.await(Playing);
        Screens.pickOption(screen, R.id.share);
        assertEquals("Listening to Slow Drum", Screens.shared(screen));
        Screens.pickContext(screen, 1, "Share");
        assertEquals("Listening to Bell (download) http://127.0.0.1:8765/files/bell.wav", Screens.shared(screen));

        // the app may not change system settings yet: the screen asks, and sends the user to the settings page
        Screens.setRingtoneAllowingSettings(screen, 0);
        // then for storage, the first time only
        Screens.grantRequested(screen);
        // After storage is granted, the notification sound and alarm follow without any further
        // prompt.
        Screens.pickContext(screen, 2, "Set as notification sound");
        Screens.pickContext(screen, 0, "Set as alarm");
        Screens.assertStreamIsNoAlarm(screen, 3);
        // The alarm is set last and asynchronously, so the test waits for it before reading the
        // inserts.
        Host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
        List<String> titles = new ArrayList<String>();
        // Each sound that is set inserts one row titled after its track. This gives ringtone Slow
        // Drum, notification Morning Chime and alarm Slow Drum, in that order.
        for (ShadowContentResolver.InsertStatement insert : shadowOf(screen.getContentResolver()).getInsertStatements()) {
            titles.add(insert.getContentValues().getAsString(MediaStore.MediaColumns.TITLE));
        }
        assertEquals(Arrays.asList("Slow Drum", "Morning Chime", "Slow Drum"), titles);
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION}) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
        }
    }

    @Test
    public void rowMenusPlayPauseResumeRewindAndStop() {
        // Row 0 and row 2 are used, and row 2's title is expected.
        Screens.playByRowMenus(screen, 0, 2, "Morning Chime");
    }

    @Test
    public void downloadsATrackDeletesItAndPlaysItFromTheCache() throws Exception {
        StandInServer server = Screens.server();
        try {
            Screens.downloadDeleteAndPlay(screen, 1, "Bell (download)");
            AudioCacheService cache = Host.service(AudioCacheService.class);
            String uri = "http://127.0.0.1:8765/files/bell.wav";
            // The copy's file path comes from the cache service, keyed by the track's URL.
            File copy = new File(cache.getCachePath(uri));
            assertTrue(copy.exists());

            // without its copy the track is streamed
            Screens.pickContext(screen, 1, "Delete download");
            // Both the file and the cache's record must be gone before the row is played again.
            Host.until(() -> !copy.exists() && !cache.isCached(uri));
            Screens.tapRow(screen, 1);
            Host.until(() -> Screens.player().isPlaying());
            // With no copy left, the player streams the track from its URL.
            assertTrue(Screens.player().isStreaming());
        } finally {
            server.stop();
        }
    }

    @Test
    public void rotatingKeepsTheTrackAndItsInfoAndUpReturnsHome() throws Exception {
        Screens.tapRow(screen, 2);
        Screens.await(Playing);
        // The looper is advanced three seconds so the position checked after rotation is at least
        // 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Host.assetTags("audio/chime.wav", "Chime", "Sari", "Pagi", "2018");
        List<String> info = Screens.trackInfo(screen, 2);
        screen = Host.rotate(screen);
        Host.runServices();
        // The info dialog open before rotation is shown again with the same entries.
        assertEquals(info, Screens.awaitDialog());
        assertEquals("Morning Chime", Screens.text(screen, R.id.track_title));
        assertEquals(Arrays.asList("Morning Chime", "A bright two-tone chime", "Playing"), Screens.row(screen, 2));
        // the screen made anew does not start the list over
        assertEquals(2, Screens.player().getPlaylist().getCurrentIndex());
        assertTrue(Screens.player().getPosition() >= 3000);

        Screens.upGoesHome(screen);
    }

    @Test
    public void opensAgainFromHomeWithoutRestartingItsTrack() throws Exception {
        Screens.openAgainWhilePlaying(screen, 2);
    }
}
