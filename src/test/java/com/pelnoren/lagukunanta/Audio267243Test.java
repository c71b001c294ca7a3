/*
 * End-to-end checks of the "Chimes and Radio" screen, whose rows are Morning Chime, Evening Bell,
 * Kunanta Radio (a live stream) and Drum (download). Each test opens the screen anew from the
 * app's start in open(). Most steps go through the shared Screens helpers, and this class supplies
 * the row numbers and texts expected here. The tests cover the playback controls, the shuffle and
 * repeat modes kept across restarts, track info dialogs (including a station that hangs up),
 * sharing and setting sounds, downloads from the cache, rotation and reopening. screen is
 * reassigned whenever a helper returns a new activity, so later steps act on the current one.
 */
package com.pelnoren.lagukunanta;

import static com.pelnoren.lagukunanta.AudioService.PlaybackState.Paused;
import static com.pelnoren.lagukunanta.AudioService.PlaybackState.Playing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInServer;

/** The jobs of the screen Audio267243, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class Audio267243Test {
    /**
     * The download row's source. It appears in the shared text and is also the key under which the
     * cache stores its copy.
     */
    private static final String DRUM = "http://127.0.0.1:8765/files/drum.wav";
    private Activity screen;

    @Before
    public void open() {
        screen = Screens.open("Chimes and Radio");
    }

    @Test
    public void opensWithItsTracksAndPlaysTheFirst() {
        // a list without a feed is built from the resources at once, with nothing to refresh
        Screens.assertOpensPlayingTheFirst(screen, Arrays.asList("Morning Chime", "Evening Bell", "Kunanta Radio", "Drum (download)"),
                "A bright two-tone chime");
    }

    @Test
    public void playsATappedTrackWithItsControls() {
        // Row 1 is Evening Bell in the order that the opening test asserts.
        Screens.playRow(screen, 1, "Evening Bell");
        Screens.playTwoSecondsAndSeek(screen);

        Screens.pause(screen);
        // A row reads as title, description and playback state.
        assertEquals(Arrays.asList("Evening Bell", "A low bell", "Paused"), Screens.row(screen, 1));
        Screens.tap(screen, R.id.play);
        Screens.await(Playing);
        // Next from row 1 reaches the stream in row 2, and previous comes back.
        Screens.skip(screen, R.id.next, "Kunanta Radio");
        Screens.skip(screen, R.id.prev, "Evening Bell");

        Screens.stop(screen);
        // Once stopped, the title view is left empty.
        assertEquals("", Screens.text(screen, R.id.track_title));
        Screens.assertNoTrackToGoTo(screen);
    }

    @Test
    public void rowMenusPlayPauseResumeRewindAndStop() {
        // Row 0 and row 1 are used, and row 1's title is expected.
        Screens.playByRowMenus(screen, 0, 1, "Evening Bell");
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossRestarts() {
        // Shuffle is turned on by its indicator and single repeat is picked from the menu, then
        // both must survive a reopen.
        Screens.tapIndicator(screen, R.id.indicator_shuffle, "Shuffle is on");
        Screens.pickOption(screen, R.id.repeat_mode_single);
        screen = Screens.reopen(screen);
        Screens.assertChecked(screen, R.id.shuffle_mode_on, R.id.repeat_mode_single);
        Screens.assertModes(Playlist.PlaybackMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK);
        // From single repeat, the indicator moves to repeating all songs, which the final check
        // confirms.
        Screens.tapIndicator(screen, R.id.indicator_repeat, "Repeating all songs");
        Screens.pickOption(screen, R.id.shuffle_mode_off);
        Screens.assertChecked(screen, R.id.shuffle_mode_off, R.id.repeat_mode_all);
    }

    @Test
    public void showsTrackInfoOfTheLiveStreamAndOfAnAsset() throws Exception {
        // The stream's info is first shown while the station answers.
        Screens.stationInfo(screen, 2);
        // a server that hangs up on every request: the info has no station part, and the stream is
        // not asked again
        try (ServerSocket down = new ServerSocket(StandInServer.PORT, 50, InetAddress.getLoopbackAddress())) {
            // The count goes up once per connection that was accepted and closed.
            AtomicInteger asked = new AtomicInteger();
            new Thread(() -> {
                try {
                    for (; ; asked.incrementAndGet()) {
                        down.accept().close();
                    }
                } catch (IOException e) {
                    // closed
                }
            }).start();
            // before keeps the count taken at the start of the second round. For example, if the
            // first round causes one connection, before is 1 in round two and the count must still
            // be 1 afterwards. This shows the first info dialog reached the port and the second
            // did not.
            int before = 0;
            for (int i = 0; i < 2; i++) {
                before = asked.get();
                assertEquals(Screens.STREAM_TITLE_ONLY, Screens.trackInfo(screen, 2));
                Screens.answer(DialogInterface.BUTTON_POSITIVE);
            }
            assertTrue(before > 0);
            assertEquals(before, asked.get());
        }

        // The asset's tags supply the title Bell, and the row's own description follows them.
        Host.assetTags("audio/bell.wav", "Bell", "Sari", "Pagi", "2018");
        assertEquals(Screens.tagsInfo("Bell", "Sari", "Pagi", "2018", "A low bell"), Screens.trackInfo(screen, 1));
    }

    @Test
    public void sharesAndSetsATrackAsEachSound() {
        // The options-menu share acts on the track that is playing, which after opening is the
        // first row.
        Screens.pickOption(screen, R.id.share);
        assertEquals("Listening to Morning Chime", Screens.shared(screen));
        // Sharing the download row adds its URL after the title.
        Screens.pickContext(screen, 3, "Share");
        assertEquals("Listening to Drum (download) " + DRUM, Screens.shared(screen));

        // the app may not change system settings yet: the screen sends the user to the settings
        // page, then asks for the storage permission
        Screens.setRingtoneAllowingSettings(screen, 1);
        // Once the settings page step is done, storage is the permission that was requested last.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        Screens.grantRequested(screen);
        Screens.setAsNotificationSoundAndAlarm(screen, 1);
        // Setting defaults is asynchronous, so the test waits for all three sound types.
        Screens.awaitSounds(RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM);
        // Row 2 is the live stream.
        Screens.assertStreamIsNoAlarm(screen, 2);
    }

    @Test
    public void downloadsATrackDeletesItAndPlaysItFromTheCache() throws Exception {
        StandInServer server = Screens.server();
        try {
            Screens.downloadDeleteAndPlay(screen, 3, "Drum (download)");
        } finally {
            // The server is stopped in finally whatever the download steps do. The assertion after
            // this still finds the cached file without it.
            server.stop();
        }
        assertTrue(new File(Host.service(AudioCacheService.class).getCachePath(DRUM)).exists());
    }

    @Test
    public void rotationKeepsThePlayingTrackAndUpReturnsHome() throws Exception {
        Screens.tapRow(screen, 1);
        Screens.await(Playing);
        // The main looper is advanced three seconds so that, after rotation, the clock reads 0:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Null tags leave only the title, description and OK entries in the dialog that stays open
        // across rotation.
        Host.assetTags("audio/chime.wav", "Chime", null, null, null);
        Screens.trackInfo(screen, 0);
        // rotate returns the newly created activity, and runServices lets the services catch up
        // before the checks.
        screen = Host.rotate(screen);
        Host.runServices();
        // the open dialog is shown again, and the track plays on
        assertEquals(Arrays.asList("Chime", "Description", "A bright two-tone chime", "OK"), Screens.awaitDialog());
        assertEquals("Evening Bell", Screens.text(screen, R.id.track_title));
        assertEquals("0:03", Screens.text(screen, R.id.time_current));
        assertEquals(Arrays.asList("Evening Bell", "A low bell", "Playing"), Screens.row(screen, 1));
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        Screens.upGoesHome(screen);
    }

    @Test
    public void opensAgainFromHomeWithoutRestartingItsTrack() throws Exception {
        // Row 1 is the track expected to keep playing when the screen is opened again.
        Screens.openAgainWhilePlaying(screen, 1);
    }
}
