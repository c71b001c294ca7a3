package com.pelnoren.lagukunanta;

import static com.pelnoren.lagukunanta.AudioService.PlaybackState.Paused;
import static com.pelnoren.lagukunanta.AudioService.PlaybackState.Playing;
import static com.pelnoren.lagukunanta.AudioService.PlaybackState.Stopped;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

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
    private Activity screen;

    @Before
    public void open() {
        screen = Screens.open("Bells and Radio");
    }

    @Test
    public void opensWithItsTracksAndPlaysTheFirst() {
        assertEquals(Arrays.asList("Evening Bell", "Drum (download)", "Kunanta Radio"), Screens.titles(screen));
        // a list without a feed is built from the resources at once, with nothing to refresh
        assertNull(Screens.options(screen).findItem(R.id.refresh));
        Screens.await(Playing);
        assertEquals("Evening Bell", Screens.text(screen, R.id.track_title));
        assertEquals(Arrays.asList("Evening Bell", "A low bell", "Playing"), Screens.row(screen, 0));
    }

    @Test
    public void playsATappedTrackWithItsControls() {
        Screens.tapRow(screen, 1);
        Screens.await(Playing);
        assertEquals("Drum (download)", Screens.text(screen, R.id.track_title));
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
        View elapsed = screen.findViewById(R.id.time_current);
        int shown = elapsed.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(shown, elapsed.getVisibility());

        Screens.tap(screen, R.id.play);
        Screens.await(Playing);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        Screens.tap(screen, R.id.next);
        Host.until(() -> "Kunanta Radio".equals(Screens.text(screen, R.id.track_title)));
        Screens.tap(screen, R.id.prev);
        Host.until(() -> "Drum (download)".equals(Screens.text(screen, R.id.track_title)));

        Screens.pickOption(screen, R.id.stop);
        Screens.await(Stopped);
        Screens.pickOption(screen, R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossRestarts() {
        Screens.pickOption(screen, R.id.shuffle_mode_on);
        Screens.tap(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        Screens.tap(screen, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        screen = Screens.reopen(screen);
        Menu menu = Screens.options(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Screens.player().getRepeatMode());
        assertEquals(Playlist.PlaybackMode.SHUFFLE, Screens.player().getPlaybackMode());
        Screens.tap(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        Screens.pickOption(screen, R.id.repeat_mode_off);
        menu = Screens.options(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void showsTrackInfoOfTheLiveStreamAndOfAnAsset() throws Exception {
        StandInServer server = Screens.server();
        try {
            Screens.pickContext(screen, 2, "Track info");
            assertEquals(Arrays.asList("Kunanta Radio\n\nbell.wav", "Station", "Station online\nListeners: 0 (unique: 0)\n"
                    + "Peak listeners: 0\nMaximum listeners: 32\nBit rate: 128 kbit/s", "Description", "The stand-in live stream", "OK"),
                    Screens.awaitDialog());
            Screens.answer(DialogInterface.BUTTON_POSITIVE);
        } finally {
            server.stop();
        }
        Host.assetTags("audio/bell.wav", "Bell", "Sari", "Pagi", "2018");
        Screens.pickContext(screen, 0, "Track info");
        assertEquals(Arrays.asList("Bell", "Artist", "Sari", "Album", "Pagi", "Year", "2018", "Description", "A low bell", "OK"),
                Screens.awaitDialog());
    }

    @Test
    public void sharesATrackAndSetsItAsRingtoneNotificationSoundAndAlarm() {
        Screens.pickContext(screen, 1, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Drum (download) http://127.0.0.1:8765/files/drum.wav", share.getStringExtra(Intent.EXTRA_TEXT));

        // the app may not change system settings yet: the screen asks, and sends the user to the settings page
        Screens.allowWriteSettings(false);
        Screens.pickContext(screen, 0, "Set as ringtone");
        assertEquals(Arrays.asList("To set the sound, the app needs permission to change system settings.", "Cancel", "OK"),
                Screens.awaitDialog());
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        Screens.allowWriteSettings(true);
        Intent settings = Screens.returnFromStarted(screen, Activity.RESULT_CANCELED);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.pelnoren.lagukunanta", settings.getDataString());
        // then for the storage permission
        Screens.grantRequested(screen);
        Host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);
        Screens.pickContext(screen, 0, "Set as notification sound");
        Screens.pickContext(screen, 0, "Set as alarm");
        Host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null
                && RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
        Screens.pickContext(screen, 2, "Set as alarm");
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsATrackPlaysItFromTheCacheAndDeletesIt() throws Exception {
        String drum = "http://127.0.0.1:8765/files/drum.wav";
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm", "Share",
                "Download and play", "Download"), Screens.contextEntries(screen, 1));
        assertFalse(Screens.contextEntries(screen, 2).contains("Download"));
        StandInServer server = Screens.server();
        try {
            Screens.pickContext(screen, 1, "Download and play");
            Host.until(() -> Screens.player().isPlaying() && "Drum (download)".equals(Screens.text(screen, R.id.track_title)));
        } finally {
            server.stop();
        }
        assertFalse(Screens.player().isStreaming());
        File copy = new File(Host.service(AudioCacheService.class).getCachePath(drum));
        try (InputStream asset = screen.getAssets().open("audio/drum.wav")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        Screens.pickContext(screen, 1, "Delete download");
        Host.until(() -> !copy.exists());
        assertTrue(Screens.contextEntries(screen, 1).contains("Download"));
    }

    @Test
    public void keepsItsStateWhenTurned() throws Exception {
        Screens.tapRow(screen, 1);
        Screens.await(Playing);
        Screens.tap(screen, R.id.indicator_repeat);
        Host.assetTags("audio/bell.wav", "Bell", "Sari", "Pagi", "2018");
        Screens.pickContext(screen, 0, "Track info");
        List<String> info = Screens.awaitDialog();
        screen = Host.rotate(screen);
        Host.runServices();
        assertEquals(info, Screens.awaitDialog());
        assertEquals("Drum (download)", Screens.text(screen, R.id.track_title));
        assertEquals("Drum (download)", Screens.player().getCurrentItem().title);
        assertTrue(Screens.player().isPlaying());
        assertTrue(Screens.options(screen).findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void upReturnsToTheHomeScreen() {
        Activity home = Screens.up(screen);
        assertTrue(home instanceof HomeActivity);
        assertTrue(screen.isFinishing());
    }
}
