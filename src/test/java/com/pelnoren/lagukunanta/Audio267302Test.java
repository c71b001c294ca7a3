/*
 * Robolectric tests that open the "Podcast Mix" screen from the app's start and drive it through
 * the Screens and Host helpers. The tests cover playback controls, shuffle and repeat kept across
 * restarts, track info dialogs, sharing and system sounds, downloads, rotation and reopening from
 * home. Before each test a server is fetched, then the screen is opened, then the test waits for
 * the full six-row list. The server is stopped after every test. The fields are shared by one
 * test's steps, and screen must be reassigned whenever a helper recreates the activity.
 */
package com.pelnoren.lagukunanta;

import static com.pelnoren.lagukunanta.AudioService.PlaybackState.Playing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.media.RingtoneManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/** The jobs of the screen Audio267302, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class Audio267302Test {
    /** Its two assets, the feed's episodes (one for each file the server holds) and the live stream. */
    private static final List<String> TRACKS = Arrays.asList("Morning Chime", "Slow Drum", "bell.wav", "chime.wav", "drum.wav", "Kunanta Radio");

    /**
     * Holds the episode files the feed lists. Tests may stop it early to force offline behaviour.
     */
    private StandInServer server;
    /**
     * The activity currently on display. Rotate and reopen return a new instance, which replaces
     * this one.
     */
    private Activity screen;

    @Before
    public void open() throws Exception {
        // The server has to be running before the screen opens, because three of the six rows are
        // feed episodes built from the files it holds.
        server = Screens.server();
        screen = Screens.open("Podcast Mix");
        // Matching the exact list means the feed has been fetched and expanded before any test
        // step runs.
        showsTracks(TRACKS);
    }

    @After
    public void stopServer() {
        // Runs after every test, including those that already stopped the server themselves.
        server.stop();
    }

    private void showsTracks(List<String> tracks) {
        // The titles are compared with equals, so a missing row, an extra row or a different order
        // all keep the wait going.
        Host.until(() -> Screens.titles(screen).equals(tracks));
    }

    @Test
    public void opensWithItsExpandedFeedRefreshesAndReopensFromTheSavedList() {
        // Opening the screen starts the first row playing without a tap.
        Screens.await(Playing);
        assertEquals("Morning Chime", Screens.text(screen, R.id.track_title));
        // Row 2 is the first feed episode. It takes its file name as title and "Episode " plus
        // that name as its description.
        assertEquals(Arrays.asList("bell.wav", "Episode bell.wav"), Screens.row(screen, 2));

        // A new file on the server becomes a feed episode that only a refresh can pick up.
        server.putFile("gong.wav", new byte[] {'R', 'I', 'F', 'F'});
        Screens.pickOption(screen, R.id.refresh);
        List<String> refreshed = new ArrayList<String>(TRACKS);
        // Index 5 places the new episode after drum.wav and before the stream. For example, [..,
        // drum.wav, Kunanta Radio] becomes [.., drum.wav, gong.wav, Kunanta Radio].
        refreshed.add(5, "gong.wav");
        showsTracks(refreshed);

        // without the server the list can only come from the file the manager saved
        server.stop();
        // The reopened activity replaces screen, so the next wait reads the new list.
        screen = Screens.reopen(screen);
        showsTracks(refreshed);
    }

    @Test
    public void playsATappedTrackWithItsControls() {
        Screens.playRow(screen, 1, "Slow Drum");
        assertEquals(Arrays.asList("Slow Drum", "A soft drum beat", "Playing"), Screens.row(screen, 1));
        Screens.playTwoSecondsAndSeek(screen);
        // The position is in milliseconds. Integer division by 1000 checks that the seek landed in
        // second 30, whatever the leftover milliseconds.
        assertEquals(30, Screens.player().getPosition() / 1000);

        Screens.pause(screen);
        Screens.tap(screen, R.id.play);
        Screens.await(Playing);
        // From row 1, next goes to row 2 and previous returns to row 1.
        Screens.skip(screen, R.id.next, "bell.wav");
        Screens.skip(screen, R.id.prev, "Slow Drum");

        Screens.stop(screen);
        Screens.assertNoTrackToGoTo(screen);
    }

    @Test
    public void keepsShuffleAndRepeatAcrossRestarts() {
        Screens.shuffleAndRepeatOneByIndicators(screen);

        screen = Screens.reopen(screen);
        showsTracks(TRACKS);
        Screens.assertChecked(screen, R.id.shuffle_mode_on, R.id.repeat_mode_single);
        // The service rebuilds its playlist after the screen reappears. The wait for all six items
        // comes before the modes are read from it.
        Host.until(() -> Screens.player().getPlaylist() != null && Screens.player().getPlaylist().size() == TRACKS.size());
        assertEquals(Playlist.PlaybackMode.SHUFFLE, Screens.player().getPlaylist().playbackMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Screens.player().getRepeatMode());
    }

    @Test
    public void showsTheStreamsStatusAndAnAssetsTags() throws Exception {
        // Row 5 is the live stream, so the dialog carries the station status as well as the title.
        List<String> info = Screens.trackInfo(screen, 5);
        // The whole list is passed as the message so a failure shows what the dialog held.
        assertTrue(info.toString(), info.contains("Kunanta Radio\n\nbell.wav"));
        assertTrue(info.get(2), info.get(2).startsWith("Station online\nListeners: 0 (unique: 0)\n"));
        assertTrue(info.contains("The stand-in live stream"));
        // Closes the stream dialog before the asset lookup opens another.
        Screens.answer(DialogInterface.BUTTON_POSITIVE);

        // Gives the asset the tags that the next read returns. The expected dialog uses the row
        // title "Morning Chime" rather than the tag title "Chime".
        Host.assetTags("audio/chime.wav", "Chime", "The Bells", "Tones", "2024");
        assertEquals(Screens.tagsInfo("Morning Chime", "The Bells", "Tones", "2024", "A bright two-tone chime"), Screens.trackInfo(screen, 0));
    }

    @Test
    public void showsTheTitleAndDescriptionOfAnEpisodeWhoseTagsCannotBeRead() {
        // The episode's URL is marked as not media, so reading its tags fails. The dialog then
        // falls back to the row's title and description.
        Host.notMedia(server.url("/files/bell.wav"));
        assertEquals(Arrays.asList("bell.wav", "Description", "Episode bell.wav", "OK"), Screens.trackInfo(screen, 2));
    }

    @Test
    public void sharesAndSetsATrackAsRingtoneNotificationSoundAndAlarm() {
        // Sharing a row's asset gives only its title. Sharing the playing episode from the options
        // menu, a few steps on, adds its file URL.
        Screens.pickContext(screen, 0, "Share");
        assertEquals("Listening to Morning Chime", Screens.shared(screen));
        Screens.tapRow(screen, 3);
        Screens.await(Playing);
        Screens.pickOption(screen, R.id.share);
        assertEquals("Listening to chime.wav http://127.0.0.1:8765/files/chime.wav", Screens.shared(screen));

        Screens.pickContext(screen, 1, "Set as ringtone");
        // Setting a ringtone first asks for a permission, which is granted here before the sound
        // is awaited.
        Screens.grantRequested(screen);
        Screens.awaitSounds(RingtoneManager.TYPE_RINGTONE);
        Screens.setAsNotificationSoundAndAlarm(screen, 1);
        Screens.awaitSounds(RingtoneManager.TYPE_ALARM);
        // Only the alarm was awaited, so the notification default is checked directly.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void downloadsAnEpisodeDeletesItAndPlaysTheCopy() {
        Screens.downloadDeleteAndPlay(screen, 4, "drum.wav");
    }

    @Test
    public void rowMenusPlayPauseResumeRewindAndStop() {
        Screens.playByRowMenus(screen, 0, 1, "Slow Drum");
    }

    @Test
    public void keepsItsStateWhenRotatedAndGoesUpHome() {
        Screens.tapRow(screen, 1);
        Screens.await(Playing);
        screen = Host.rotate(screen);
        showsTracks(TRACKS);
        assertEquals("Slow Drum", Screens.text(screen, R.id.track_title));
        assertEquals(Arrays.asList("Slow Drum", "A soft drum beat", "Playing"), Screens.row(screen, 1));
        assertEquals(Playing, Screens.player().getState());

        Screens.upGoesHome(screen);
    }

    @Test
    public void opensAgainFromHomeWithoutRestartingItsTrack() throws Exception {
        Screens.openAgainWhilePlaying(screen, 1);
    }

    @Test
    public void anAssetsTrackInfoAskedJustBeforeATurnIsShownAfterIt() {
        // the lookup is still under way as the screen turns, and the list comes back only after it
        List<Runnable> held = new ArrayList<Runnable>();
        // Every task sent through the paused AsyncTask executor is only added to held and is never
        // run here. The track info lookup started next therefore cannot finish before the
        // rotation.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Screens.pickContext(screen, 0, "Track info");
        screen = Host.rotate(screen);
        // The dialog shows the asset's title and description after the turn, even though the
        // lookup's task was held.
        assertEquals(Arrays.asList("Morning Chime", "Description", "A bright two-tone chime", "OK"), Screens.awaitDialog());
    }
}
