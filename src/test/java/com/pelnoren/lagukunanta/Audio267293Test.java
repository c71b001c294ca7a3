/*
 * End-to-end checks of the "Podcast" screen, whose list is expanded from a feed that the
 * StandInServer serves. The server is started before the screen opens and stopped after every
 * test. open() waits until the five titles of TRACKS appear, because the list is filled
 * asynchronously. The tests cover refreshing the feed, the controls, modes kept across restarts
 * with the list reloaded from its saved copy while the server is down, track and station info,
 * sharing and sounds, downloads, rotation and reopening.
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
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/** The jobs of the screen Audio267293, whose podcast feed and live stream the stand-in server holds. */
@RunWith(RobolectricTestRunner.class)
public class Audio267293Test {
    /**
     * The five rows in list order. Row 4 is the stream whose station status is shown in the info
     * tests.
     */
    private static final List<String> TRACKS = Arrays.asList("Evening Bell", "bell.wav", "chime.wav", "drum.wav", "Kunanta Radio");
    /**
     * Reassigned when a test restarts the server, so stopServer stops the latest instance.
     */
    private StandInServer server;
    private Activity screen;

    @Before
    public void open() throws Exception {
        server = Screens.server();
        screen = Screens.open("Podcast");
        // the manager finds no saved list, expands the feed and saves the list
        Host.until(() -> Screens.titles(screen).size() == TRACKS.size());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void opensWithItsFeedExpandedAndRefreshes() {
        assertEquals(TRACKS, Screens.titles(screen));
        // A feed row's second line reads "Episode" followed by the file name.
        assertEquals(Arrays.asList("chime.wav", "Episode chime.wav"), Screens.row(screen, 2));
        Screens.await(Playing);
        assertEquals("Evening Bell", Screens.text(screen, R.id.track_title));
        // A new 100-byte file on the server shows up as a row once the feed is refreshed from the
        // menu.
        server.putFile("gong.wav", new byte[100]);
        Screens.pickOption(screen, R.id.refresh);
        Host.until(() -> Screens.titles(screen).contains("gong.wav"));
    }

    @Test
    public void playsATappedTrackWithItsControls() {
        Screens.playRow(screen, 2, "chime.wav");
        Screens.playTwoSecondsAndSeek(screen);

        // Here the pause button is tapped directly, and the test then waits for the paused state.
        Screens.tap(screen, R.id.pause);
        Screens.await(Paused);
        assertEquals(Arrays.asList("chime.wav", "Episode chime.wav", "Paused"), Screens.row(screen, 2));
        Screens.tap(screen, R.id.play);
        Screens.await(Playing);
        Screens.skip(screen, R.id.next, "drum.wav");
        Screens.skip(screen, R.id.prev, "chime.wav");

        Screens.stop(screen);
        // After a stop, the play button is shown again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        Screens.assertNoTrackToGoTo(screen);
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossRestarts() {
        Screens.shuffleAndRepeatOneByIndicators(screen);

        screen = Screens.reopen(screen);
        // the list saved when the screen closed is loaded again, not fetched
        server.stop();
        // The titles can only come from the list saved when the screen closed, because the server
        // is down.
        Host.until(() -> TRACKS.equals(Screens.titles(screen)));
        Screens.assertChecked(screen, R.id.shuffle_mode_on, R.id.repeat_mode_single);
        Screens.await(Playing);
        // The modes are read straight from the playlist's fields.
        assertEquals(Playlist.PlaybackMode.SHUFFLE, Screens.player().getPlaylist().playbackMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Screens.player().getPlaylist().repeatMode);
    }

    @Test
    public void showsTrackInfo() throws Exception {
        List<String> stream = Screens.trackInfo(screen, 4);
        // The stream's info holds the whole station status as one entry.
        assertTrue(stream.toString(), stream.contains("Station online\nListeners: 0 (unique: 0)\nPeak listeners: 0\nMaximum listeners: 32\nBit rate: 128 kbit/s"));
        Screens.answer(DialogInterface.BUTTON_POSITIVE);

        Host.assetTags("audio/bell.wav", "Bell", "Ann", "Bells", "2001");
        List<String> asset = Screens.trackInfo(screen, 0);
        // containsAll checks that the tag and description entries are present, whatever their
        // positions.
        assertTrue(asset.toString(), asset.containsAll(Arrays.asList("Evening Bell", "Ann", "Bells", "2001", "A low bell")));
        Screens.answer(DialogInterface.BUTTON_POSITIVE);

        // a status page that cannot be had shows the stream without it, and is not asked for again
        server.stop();
        assertFalse(Screens.trackInfo(screen, 4).toString().contains("Station"));
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        // The restarted server is kept in the field so that stopServer stops it.
        server = Screens.server();
        assertFalse(Screens.trackInfo(screen, 4).toString().contains("Station"));
    }

    @Test
    public void sharesAndSetsSounds() {
        Screens.pickContext(screen, 2, "Share");
        assertEquals("Listening to chime.wav http://127.0.0.1:8765/files/chime.wav", Screens.shared(screen));

        // On this screen, choosing ringtone leads straight to the storage permission request.
        Screens.pickContext(screen, 0, "Set as ringtone");
        // the system asks for the storage permission, and the user allows it
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        Screens.grantRequested(screen);
        Screens.setAsNotificationSoundAndAlarm(screen, 0);
        Screens.awaitSounds(RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void downloadsDeletesAndPlaysFromTheCache() {
        // Row 3 is the drum.wav episode.
        Screens.downloadDeleteAndPlay(screen, 3, "drum.wav");
    }

    @Test
    public void rowMenusPlayPauseResumeRewindAndStop() {
        Screens.playByRowMenus(screen, 0, 2, "chime.wav");
    }

    @Test
    public void rotatingKeepsWhatPlaysAndUpReturnsHome() {
        Screens.tapRow(screen, 2);
        Screens.await(Playing);
        List<String> info = Screens.trackInfo(screen, 0);
        screen = Host.rotate(screen);
        assertEquals(info, Screens.awaitDialog());
        // The new screen loads its list again, so the test waits for all five titles before
        // reading the rows.
        Host.until(() -> TRACKS.equals(Screens.titles(screen)));
        assertEquals("chime.wav", Screens.text(screen, R.id.track_title));
        assertEquals(Arrays.asList("chime.wav", "Episode chime.wav", "Playing"), Screens.row(screen, 2));
        // The service keeps playing through the rotation.
        assertEquals(Playing, Screens.player().getState());
        Screens.upGoesHome(screen);
    }

    @Test
    public void opensAgainFromHomeWithoutRestartingItsTrack() throws Exception {
        Screens.openAgainWhilePlaying(screen, 2);
    }
}
