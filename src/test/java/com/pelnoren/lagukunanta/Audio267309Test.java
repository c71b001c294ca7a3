/*
 * Robolectric tests for the "Podcast and Radio" screen, whose list expands a podcast feed that its
 * playlist manager fetches from the server. The before step fetches a server first, opens the
 * screen and waits until five rows appear. The after step stops the server. Tests check refresh
 * and reopening from the saved list, playback and seek, persisted modes, and track info with and
 * without the server. They also check sharing and system sounds, playback limited to a downloaded
 * copy, and rotation with an open dialog.
 */
package com.pelnoren.lagukunanta;

import static com.pelnoren.lagukunanta.AudioService.PlaybackState.Playing;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;
import android.media.RingtoneManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/** The jobs of the screen Audio267309, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class Audio267309Test {
    /**
     * The three feed episodes come first, then the stream, then the asset.
     */
    private static final List<String> TRACKS = Arrays.asList("bell.wav", "chime.wav", "drum.wav", "Kunanta Radio", "Morning Chime");
    private StandInServer server;
    private Activity screen;

    @Before
    public void open() throws Exception {
        server = Screens.server();
        screen = Screens.open("Podcast and Radio");
        // its list has a podcast feed, which its manager fetches
        Host.until(() -> Screens.titles(screen).size() == TRACKS.size());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void opensTheExpandedFeedAndRefreshFetchesItAgain() {
        assertEquals(TRACKS, Screens.titles(screen));
        // A 100-byte file gives the feed one more episode for the refresh to find.
        server.putFile("gong.wav", new byte[100]);
        Screens.pickOption(screen, R.id.refresh);
        Host.until(() -> Screens.titles(screen).contains("gong.wav"));
        // the expanded list was saved: it is loaded again without the feed
        server.stop();
        screen = Screens.reopen(screen);
        Host.until(() -> Screens.titles(screen).size() == TRACKS.size() + 1);
    }

    @Test
    public void playsATappedTrackWithItsControls() {
        Screens.tapRow(screen, 1);
        Host.until(() -> "chime.wav".equals(Screens.text(screen, R.id.track_title)));
        Screens.await(Playing);
        // The total time shows the one-minute length the player reports for the episode.
        assertEquals("1:00", Screens.text(screen, R.id.time_total));
        assertEquals(Arrays.asList("chime.wav", "Episode chime.wav", "Playing"), Screens.row(screen, 1));
        // The seek is in milliseconds, so 30000 is displayed as 0:30.
        Screens.seek(screen, 30000);
        // Lets the position update reach the time view.
        Host.idle();
        assertEquals("0:30", Screens.text(screen, R.id.time_current));

        Screens.pause(screen);
        Screens.tap(screen, R.id.play);
        Screens.await(Playing);
        // From row 1 (chime.wav), next reaches row 2 (drum.wav) and previous returns.
        Screens.skip(screen, R.id.next, "drum.wav");
        Screens.skip(screen, R.id.prev, "chime.wav");

        Screens.stop(screen);
        Screens.assertNoTrackToGoTo(screen);
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossRestarts() {
        Screens.tapIndicator(screen, R.id.indicator_shuffle, "Shuffle is on");
        Screens.pickOption(screen, R.id.repeat_mode_single);
        screen = Screens.reopen(screen);
        // The reopened screen fetches the feed again, so the test waits for the full list before
        // checking the modes.
        Host.until(() -> Screens.titles(screen).size() == TRACKS.size());
        Screens.assertChecked(screen, R.id.shuffle_mode_on, R.id.repeat_mode_single);
        Screens.assertModes(Playlist.PlaybackMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK);
    }

    @Test
    public void showsTheStreamStatusAnAssetsTagsAndWhatItHasWithoutTheServer() throws Exception {
        // Row 3 is the stream, and its dialog holds the full STREAM_INFO while the server is up.
        assertEquals(Screens.STREAM_INFO, Screens.trackInfo(screen, 3));
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        Host.assetTags("audio/chime.wav", "Chime", "Sari", "Pagi", "2018");
        // Row 4 is the asset, shown with its list title and description plus the given tags.
        assertEquals(Screens.tagsInfo("Chime", "Sari", "Pagi", "2018", "A bright two-tone chime"), Screens.trackInfo(screen, 4));
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        server.stop();
        // Without the server, the stream dialog holds only STREAM_TITLE_ONLY.
        assertEquals(Screens.STREAM_TITLE_ONLY, Screens.trackInfo(screen, 3));
    }

    @Test
    public void sharesATrackAndSetsItAsEachKindOfSound() {
        Screens.pickContext(screen, 0, "Share");
        assertEquals("Listening to bell.wav http://127.0.0.1:8765/files/bell.wav", Screens.shared(screen));
        // the app may not change system settings yet: the screen asks, then sends the user to the settings page
        Screens.setRingtoneAllowingSettings(screen, 4);
        // then for the storage permission
        Screens.grantRequested(screen);
        Screens.setAsNotificationSoundAndAlarm(screen, 4);
        // All three sounds are awaited together after both menu picks.
        Screens.awaitSounds(RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM);
        Screens.assertStreamIsNoAlarm(screen, 3);
    }

    @Test
    public void rowMenusPlayPauseResumeRewindAndStop() {
        Screens.playByRowMenus(screen, 0, 1, "chime.wav");
    }

    @Test
    public void downloadsATrackDeletesItAndPlaysItFromTheCache() {
        String uri = "http://127.0.0.1:8765/files/drum.wav";
        // the player cannot read the track from the network: it plays only a downloaded copy
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new IOException("no network"));
        Screens.downloadDeleteAndPlay(screen, 2, "drum.wav");
        // Deleting the download makes the next play fall back to the network URI, which fails.
        Screens.pickContext(screen, 2, "Delete download");
        Host.until(() -> !Host.service(AudioCacheService.class).isCached(uri));
        Screens.tapRow(screen, 2);
        // The failure shows "Unable to play" followed by the title.
        Host.until(() -> "Unable to play drum.wav".equals(Screens.text(screen, R.id.track_title)));
    }

    @Test
    public void rotatingKeepsTheTrackAndItsInfoAndUpReturnsHome() {
        Screens.tapRow(screen, 1);
        Screens.await(Playing);
        // Row 4 is the asset, and its dialog stays open across the rotation.
        List<String> info = Screens.trackInfo(screen, 4);
        screen = Host.rotate(screen);
        // The rotated screen must show the same five titles in order before its state is checked.
        Host.until(() -> Screens.titles(screen).equals(TRACKS));
        assertEquals("chime.wav", Screens.text(screen, R.id.track_title));
        // The same dialog contents come back after the turn.
        assertEquals(info, Screens.awaitDialog());
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        Screens.upGoesHome(screen);
    }

    @Test
    public void opensAgainFromHomeWithoutRestartingItsTrack() throws Exception {
        Screens.openAgainWhilePlaying(screen, 1);
    }
}
