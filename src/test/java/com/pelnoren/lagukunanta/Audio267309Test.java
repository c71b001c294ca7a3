package com.pelnoren.lagukunanta;

import static com.pelnoren.lagukunanta.AudioService.PlaybackState.Paused;
import static com.pelnoren.lagukunanta.AudioService.PlaybackState.Playing;
import static com.pelnoren.lagukunanta.AudioService.PlaybackState.Stopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/** The jobs of the screen Audio267309, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class Audio267309Test {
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
        assertEquals("1:00", Screens.text(screen, R.id.time_total));
        assertEquals(Arrays.asList("chime.wav", "Episode chime.wav", "Playing"), Screens.row(screen, 1));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        Host.idle();
        assertEquals("0:30", Screens.text(screen, R.id.time_current));

        Screens.tap(screen, R.id.pause);
        Screens.await(Paused);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        Screens.tap(screen, R.id.play);
        Screens.await(Playing);
        Screens.tap(screen, R.id.next);
        Host.until(() -> "drum.wav".equals(Screens.text(screen, R.id.track_title)));
        Screens.tap(screen, R.id.prev);
        Host.until(() -> "chime.wav".equals(Screens.text(screen, R.id.track_title)));

        Screens.pickOption(screen, R.id.stop);
        Screens.await(Stopped);
        Screens.pickOption(screen, R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossRestarts() {
        Screens.tap(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        Screens.pickOption(screen, R.id.repeat_mode_single);
        screen = Screens.reopen(screen);
        Host.until(() -> Screens.titles(screen).size() == TRACKS.size());
        Menu menu = Screens.options(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.PlaybackMode.SHUFFLE, Screens.player().getPlaybackMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Screens.player().getRepeatMode());
    }

    @Test
    public void showsTheStreamStatusAnAssetsTagsAndWhatItHasWithoutTheServer() throws Exception {
        Screens.pickContext(screen, 3, "Track info");
        assertEquals(Arrays.asList("Kunanta Radio\n\nbell.wav", "Station", "Station online\nListeners: 0 (unique: 0)\n"
                + "Peak listeners: 0\nMaximum listeners: 32\nBit rate: 128 kbit/s", "Description", "The stand-in live stream", "OK"),
                Screens.awaitDialog());
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        Host.assetTags("audio/chime.wav", "Chime", "Sari", "Pagi", "2018");
        Screens.pickContext(screen, 4, "Track info");
        assertEquals(Arrays.asList("Chime", "Artist", "Sari", "Album", "Pagi", "Year", "2018", "Description", "A bright two-tone chime", "OK"),
                Screens.awaitDialog());
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        server.stop();
        Screens.pickContext(screen, 3, "Track info");
        assertEquals(Arrays.asList("Kunanta Radio", "Description", "The stand-in live stream", "OK"), Screens.awaitDialog());
    }

    @Test
    public void sharesATrackAndSetsItAsEachKindOfSound() {
        Screens.pickContext(screen, 0, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to bell.wav http://127.0.0.1:8765/files/bell.wav", share.getStringExtra(Intent.EXTRA_TEXT));
        // the app may not change system settings yet: the screen asks, then sends the user to the settings page
        Screens.allowWriteSettings(false);
        Screens.pickContext(screen, 4, "Set as ringtone");
        assertEquals(Arrays.asList("To set the sound, the app needs permission to change system settings.", "Cancel", "OK"),
                Screens.awaitDialog());
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        Screens.allowWriteSettings(true);
        assertEquals("package:com.pelnoren.lagukunanta", Screens.returnFromStarted(screen, Activity.RESULT_CANCELED).getDataString());
        // then for the storage permission
        Screens.grantRequested(screen);
        Screens.pickContext(screen, 4, "Set as notification sound");
        Screens.pickContext(screen, 4, "Set as alarm");
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            Host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, type) != null);
        }
        Screens.pickContext(screen, 3, "Set as alarm");
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsATrackPlaysItFromTheCacheAndDeletesIt() {
        String uri = "http://127.0.0.1:8765/files/drum.wav";
        // the player cannot read the track from the network: it plays only a downloaded copy
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new IOException("no network"));
        Screens.pickContext(screen, 2, "Download and play");
        Host.until(() -> "drum.wav".equals(Screens.text(screen, R.id.track_title)) && Screens.player().isPlaying());
        Screens.pickContext(screen, 2, "Delete download");
        Host.until(() -> !Host.service(AudioCacheService.class).isCached(uri));
        Screens.tapRow(screen, 2);
        Host.until(() -> "Unable to play drum.wav".equals(Screens.text(screen, R.id.track_title)));
    }

    @Test
    public void rotatingKeepsTheTrackAndItsInfoAndUpReturnsHome() {
        Screens.tapRow(screen, 1);
        Screens.await(Playing);
        Screens.pickContext(screen, 4, "Track info");
        List<String> info = Screens.awaitDialog();
        screen = Host.rotate(screen);
        Host.until(() -> Screens.titles(screen).equals(TRACKS));
        assertEquals("chime.wav", Screens.text(screen, R.id.track_title));
        assertEquals(info, Screens.awaitDialog());
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        Activity home = Screens.up(screen);
        assertTrue(home instanceof HomeActivity);
        assertTrue(screen.isFinishing());
    }
}
