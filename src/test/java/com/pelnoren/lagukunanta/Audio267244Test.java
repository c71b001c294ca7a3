package com.pelnoren.lagukunanta;

import static com.pelnoren.lagukunanta.AudioService.PlaybackState.Paused;
import static com.pelnoren.lagukunanta.AudioService.PlaybackState.Playing;
import static com.pelnoren.lagukunanta.AudioService.PlaybackState.Stopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/** The jobs of the screen Audio267244, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class Audio267244Test {
    private Activity screen;

    @Before
    public void open() {
        screen = Screens.open("Drums and Bells");
    }

    @Test
    public void opensWithItsTracksAndPlaysTheFirst() {
        assertEquals(Arrays.asList("Slow Drum", "Bell (download)", "Morning Chime", "Kunanta Radio"), Screens.titles(screen));
        // a list without a feed is built from the resources at once, with nothing to refresh
        assertNull(Screens.options(screen).findItem(R.id.refresh));
        Screens.await(Playing);
        assertEquals("Slow Drum", Screens.text(screen, R.id.track_title));
        assertEquals(Arrays.asList("Slow Drum", "A soft drum beat", "Playing"), Screens.row(screen, 0));
    }

    @Test
    public void playsATappedTrackWithItsControls() {
        Screens.tapRow(screen, 2);
        Screens.await(Playing);
        assertEquals("Morning Chime", Screens.text(screen, R.id.track_title));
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
        assertEquals(Arrays.asList("Morning Chime", "A bright two-tone chime", "Paused"), Screens.row(screen, 2));
        Screens.tap(screen, R.id.play);
        Screens.await(Playing);
        assertTrue(Screens.player().getPosition() >= 30000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        Screens.tap(screen, R.id.next);
        Host.until(() -> "Kunanta Radio".equals(Screens.text(screen, R.id.track_title)));
        Screens.tap(screen, R.id.prev);
        Host.until(() -> "Morning Chime".equals(Screens.text(screen, R.id.track_title)));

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
        Screens.pickOption(screen, R.id.repeat_mode_all);
        screen = Screens.reopen(screen);
        Menu menu = Screens.options(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Screens.player().getRepeatMode());
        assertEquals(Playlist.PlaybackMode.SHUFFLE, Screens.player().getPlaybackMode());
        Screens.tap(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        Screens.tap(screen, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, Screens.player().getRepeatMode());
        assertEquals(Playlist.PlaybackMode.SEQUENTIAL, Screens.player().getPlaybackMode());
    }

    @Test
    public void showsTheLiveStreamsStatusAndAnAssetsTags() throws Exception {
        StandInServer server = Screens.server();
        HttpServer down = null;
        try {
            Screens.pickContext(screen, 3, "Track info");
            List<String> info = Screens.awaitDialog();
            assertEquals("Kunanta Radio\n\nbell.wav", info.get(0));
            assertTrue(info.get(2), info.get(2).startsWith("Station online\nListeners: 0 (unique: 0)\n"));
            Screens.answer(DialogInterface.BUTTON_POSITIVE);
            // with the station down the info has no station part, and the station is not asked again
            server.stop();
            down = Screens.stationDown();
            Screens.pickContext(screen, 3, "Track info");
            List<String> titleOnly = Arrays.asList("Kunanta Radio", "Description", "The stand-in live stream", "OK");
            assertEquals(titleOnly, Screens.awaitDialog());
            Screens.answer(DialogInterface.BUTTON_POSITIVE);
            down.stop(0);
            server = Screens.server();
            Screens.pickContext(screen, 3, "Track info");
            assertEquals(titleOnly, Screens.awaitDialog());
            Screens.answer(DialogInterface.BUTTON_POSITIVE);
        } finally {
            server.stop();
            if (down != null) {
                down.stop(0);
            }
        }
        Host.assetTags("audio/chime.wav", "Chime", "Sari", "Pagi", "2018");
        Screens.pickContext(screen, 2, "Track info");
        assertEquals(Arrays.asList("Morning Chime", "Artist", "Sari", "Album", "Pagi", "Year", "2018",
                "Description", "A bright two-tone chime", "OK"), Screens.awaitDialog());
    }

    @Test
    public void sharesAndSetsTracksAsRingtoneNotificationSoundAndAlarm() {
        Screens.await(Playing);
        Screens.pickOption(screen, R.id.share);
        assertEquals("Listening to Slow Drum", shared());
        Screens.pickContext(screen, 1, "Share");
        assertEquals("Listening to Bell (download) http://127.0.0.1:8765/files/bell.wav", shared());

        // the app may not change system settings yet: the screen asks, and sends the user to the settings page
        Screens.allowWriteSettings(false);
        Screens.pickContext(screen, 0, "Set as ringtone");
        assertEquals(Arrays.asList("To set the sound, the app needs permission to change system settings.", "Cancel", "OK"),
                Screens.awaitDialog());
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        Screens.allowWriteSettings(true);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, Screens.returnFromStarted(screen, Activity.RESULT_CANCELED).getAction());
        // then for storage, the first time only
        Screens.grantRequested(screen);
        Screens.pickContext(screen, 2, "Set as notification sound");
        Screens.pickContext(screen, 0, "Set as alarm");
        Screens.pickContext(screen, 3, "Set as alarm");
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        Host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
        List<String> titles = new ArrayList<String>();
        for (ShadowContentResolver.InsertStatement insert : shadowOf(screen.getContentResolver()).getInsertStatements()) {
            titles.add(insert.getContentValues().getAsString(MediaStore.MediaColumns.TITLE));
        }
        assertEquals(Arrays.asList("Slow Drum", "Morning Chime", "Slow Drum"), titles);
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION}) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
        }
    }

    private String shared() {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void downloadsATrackPlaysItFromTheCacheAndDeletesIt() throws Exception {
        StandInServer server = Screens.server();
        try {
            Screens.pickContext(screen, 1, "Download and play");
            Host.until(() -> Screens.player().isPlaying() && "Bell (download)".equals(Screens.text(screen, R.id.track_title)));
            assertFalse(Screens.player().isStreaming());
            AudioCacheService cache = Host.service(AudioCacheService.class);
            String uri = "http://127.0.0.1:8765/files/bell.wav";
            File copy = new File(cache.getCachePath(uri));
            assertTrue(copy.exists());

            Screens.pickContext(screen, 1, "Delete download");
            Host.until(() -> !copy.exists() && !cache.isCached(uri));
            Screens.tapRow(screen, 1);
            Host.until(() -> Screens.player().isPlaying());
            assertTrue(Screens.player().isStreaming());
        } finally {
            server.stop();
        }
    }

    @Test
    public void rotatingKeepsTheTrackAndItsInfoAndUpReturnsHome() throws Exception {
        Screens.tapRow(screen, 2);
        Screens.await(Playing);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Host.assetTags("audio/chime.wav", "Chime", "Sari", "Pagi", "2018");
        Screens.pickContext(screen, 2, "Track info");
        List<String> info = Screens.awaitDialog();
        screen = Host.rotate(screen);
        Host.runServices();
        assertEquals(info, Screens.awaitDialog());
        assertEquals("Morning Chime", Screens.text(screen, R.id.track_title));
        assertEquals(Arrays.asList("Morning Chime", "A bright two-tone chime", "Playing"), Screens.row(screen, 2));
        // the screen made anew does not start the list over
        assertEquals(2, Screens.player().getPlaylist().getCurrentIndex());
        assertTrue(Screens.player().getPosition() >= 3000);

        Activity home = Screens.up(screen);
        assertTrue(home instanceof HomeActivity);
        assertTrue(screen.isFinishing());
    }
}
