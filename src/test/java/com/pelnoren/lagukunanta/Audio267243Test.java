package com.pelnoren.lagukunanta;

import static com.pelnoren.lagukunanta.AudioService.PlaybackState.Paused;
import static com.pelnoren.lagukunanta.AudioService.PlaybackState.Playing;
import static com.pelnoren.lagukunanta.AudioService.PlaybackState.Stopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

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
    private static final String DRUM = "http://127.0.0.1:8765/files/drum.wav";
    private Activity screen;

    @Before
    public void open() {
        screen = Screens.open("Chimes and Radio");
    }

    @Test
    public void opensWithItsTracksAndPlaysTheFirst() {
        assertEquals(Arrays.asList("Morning Chime", "Evening Bell", "Kunanta Radio", "Drum (download)"), Screens.titles(screen));
        // a list without a feed is built from the resources at once, with nothing to refresh
        assertNull(Screens.options(screen).findItem(R.id.refresh));
        Screens.await(Playing);
        assertEquals("Morning Chime", Screens.text(screen, R.id.track_title));
        assertEquals(Arrays.asList("Morning Chime", "A bright two-tone chime", "Playing"), Screens.row(screen, 0));
    }

    @Test
    public void playsATappedTrackWithItsControls() {
        Screens.tapRow(screen, 1);
        Screens.await(Playing);
        assertEquals("Evening Bell", Screens.text(screen, R.id.track_title));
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
        assertEquals(Arrays.asList("Evening Bell", "A low bell", "Paused"), Screens.row(screen, 1));
        Screens.tap(screen, R.id.play);
        Screens.await(Playing);
        Screens.tap(screen, R.id.next);
        Host.until(() -> "Kunanta Radio".equals(Screens.text(screen, R.id.track_title)));
        Screens.tap(screen, R.id.prev);
        Host.until(() -> "Evening Bell".equals(Screens.text(screen, R.id.track_title)));

        Screens.pickOption(screen, R.id.stop);
        Screens.await(Stopped);
        assertEquals("", Screens.text(screen, R.id.track_title));
        Screens.pickOption(screen, R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossRestarts() {
        Screens.tap(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        Screens.pickOption(screen, R.id.repeat_mode_single);
        screen = Screens.reopen(screen);
        Menu menu = Screens.options(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Screens.player().getRepeatMode());
        assertEquals(Playlist.PlaybackMode.SHUFFLE, Screens.player().getPlaybackMode());
        Screens.tap(screen, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        Screens.pickOption(screen, R.id.shuffle_mode_off);
        menu = Screens.options(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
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
        // a server that hangs up on every request: the info has no station part, and the stream is
        // not asked again
        try (ServerSocket down = new ServerSocket(StandInServer.PORT, 50, InetAddress.getLoopbackAddress())) {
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
            int before = 0;
            for (int i = 0; i < 2; i++) {
                before = asked.get();
                Screens.pickContext(screen, 2, "Track info");
                assertEquals(Arrays.asList("Kunanta Radio", "Description", "The stand-in live stream", "OK"), Screens.awaitDialog());
                Screens.answer(DialogInterface.BUTTON_POSITIVE);
            }
            assertTrue(before > 0);
            assertEquals(before, asked.get());
        }

        Host.assetTags("audio/bell.wav", "Bell", "Sari", "Pagi", "2018");
        Screens.pickContext(screen, 1, "Track info");
        assertEquals(Arrays.asList("Bell", "Artist", "Sari", "Album", "Pagi", "Year", "2018", "Description", "A low bell", "OK"), Screens.awaitDialog());
    }

    @Test
    public void sharesAndSetsATrackAsEachSound() {
        Screens.pickOption(screen, R.id.share);
        assertEquals("Listening to Morning Chime", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        Screens.pickContext(screen, 3, "Share");
        assertEquals("Listening to Drum (download) " + DRUM, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // the app may not change system settings yet: the screen sends the user to the settings
        // page, then asks for the storage permission
        Screens.allowWriteSettings(false);
        Screens.pickContext(screen, 1, "Set as ringtone");
        Screens.awaitDialog();
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        Screens.allowWriteSettings(true);
        assertEquals("package:com.pelnoren.lagukunanta", Screens.returnFromStarted(screen, Activity.RESULT_CANCELED).getDataString());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        Screens.grantRequested(screen);
        Screens.pickContext(screen, 1, "Set as notification sound");
        Screens.pickContext(screen, 1, "Set as alarm");
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            Host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(Host.app(), type) != null);
        }
        Screens.pickContext(screen, 2, "Set as alarm");
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsATrackPlaysItFromTheCacheAndDeletesIt() throws Exception {
        StandInServer server = Screens.server();
        try {
            Screens.pickContext(screen, 3, "Download and play");
            Host.until(() -> "Drum (download)".equals(Screens.text(screen, R.id.track_title)) && Screens.player().isPlaying());
        } finally {
            server.stop();
        }
        assertFalse(Screens.player().isStreaming());
        AudioCacheService cache = Host.service(AudioCacheService.class);
        File copy = new File(cache.getCachePath(DRUM));
        assertTrue(copy.exists());
        Screens.pickContext(screen, 3, "Delete download");
        Host.until(() -> !copy.exists());
        assertEquals(Arrays.asList("Track info", "Download and play", "Download", "Set as ringtone", "Set as notification sound",
                "Set as alarm", "Share"), Screens.contextEntries(screen, 3));
    }

    @Test
    public void rotationKeepsThePlayingTrackAndUpReturnsHome() throws Exception {
        Screens.tapRow(screen, 1);
        Screens.await(Playing);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Host.assetTags("audio/chime.wav", "Chime", null, null, null);
        Screens.pickContext(screen, 0, "Track info");
        Screens.awaitDialog();
        screen = Host.rotate(screen);
        Host.runServices();
        // the open dialog is shown again, and the track plays on
        assertEquals(Arrays.asList("Chime", "Description", "A bright two-tone chime", "OK"), Screens.awaitDialog());
        assertEquals("Evening Bell", Screens.text(screen, R.id.track_title));
        assertEquals("0:03", Screens.text(screen, R.id.time_current));
        assertEquals(Arrays.asList("Evening Bell", "A low bell", "Playing"), Screens.row(screen, 1));
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        Activity home = Screens.up(screen);
        assertTrue(home instanceof HomeActivity);
        assertTrue(screen.isFinishing());
    }
}
