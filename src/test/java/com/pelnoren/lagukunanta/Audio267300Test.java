package com.pelnoren.lagukunanta;

import static com.pelnoren.lagukunanta.AudioService.PlaybackState.Paused;
import static com.pelnoren.lagukunanta.AudioService.PlaybackState.Playing;
import static com.pelnoren.lagukunanta.AudioService.PlaybackState.Stopped;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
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
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import standin.StandInServer;

/** The jobs of the screen Audio267300, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class Audio267300Test {
    private Activity screen;

    @Before
    public void open() {
        screen = Screens.open("Radio and Drum");
    }

    @Test
    public void opensWithItsTracksAndPlaysTheFirst() {
        assertEquals(Arrays.asList("Slow Drum", "Kunanta Radio", "Chime (download)"), Screens.titles(screen));
        // a list without a feed is built from the resources at once, with nothing to refresh
        assertNull(Screens.options(screen).findItem(R.id.refresh));
        Screens.await(Playing);
        assertEquals("Slow Drum", Screens.text(screen, R.id.track_title));
        assertEquals(Arrays.asList("Slow Drum", "A soft drum beat", "Playing"), Screens.row(screen, 0));
    }

    @Test
    public void playsATappedTrackWithItsControls() {
        Screens.tapRow(screen, 1);
        Screens.await(Playing);
        assertEquals("Kunanta Radio", Screens.text(screen, R.id.track_title));
        assertEquals("1:00", Screens.text(screen, R.id.time_total));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        assertEquals("0:30", Screens.text(screen, R.id.time_current));
        Host.idle();
        assertTrue(Screens.player().getPosition() >= 30000);

        Screens.tap(screen, R.id.pause);
        Screens.await(Paused);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        Screens.tap(screen, R.id.play);
        Screens.await(Playing);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        Screens.tap(screen, R.id.next);
        Host.until(() -> "Chime (download)".equals(Screens.text(screen, R.id.track_title)));
        Screens.tap(screen, R.id.prev);
        Host.until(() -> "Kunanta Radio".equals(Screens.text(screen, R.id.track_title)));

        Screens.pickOption(screen, R.id.stop);
        Screens.await(Stopped);
        assertEquals("0:00", Screens.text(screen, R.id.time_current));
        Screens.pickOption(screen, R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keepsShuffleAndRepeatAcrossRestarts() {
        Screens.tap(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        Screens.tap(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        screen = Screens.reopen(screen);
        Menu menu = Screens.options(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.PlaybackMode.SHUFFLE, Screens.player().getPlaybackMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Screens.player().getRepeatMode());
    }

    @Test
    public void showsTrackInfoOfTheLiveStreamAndOfAnAssetAndWhenTheStationIsDown() throws Exception {
        Host.assetTags("audio/drum.wav", "Drum Loop", "Sari", "Irama", "2019");
        Screens.pickContext(screen, 0, "Track info");
        assertEquals(Arrays.asList("Drum Loop", "Artist", "Sari", "Album", "Irama", "Year", "2019", "Description", "A soft drum beat", "OK"),
                Screens.awaitDialog());
        Screens.answer(DialogInterface.BUTTON_POSITIVE);

        StandInServer server = Screens.server();
        try {
            Screens.pickContext(screen, 1, "Track info");
            assertEquals(Arrays.asList("Kunanta Radio\n\nbell.wav", "Station", "Station online\nListeners: 0 (unique: 0)\n"
                    + "Peak listeners: 0\nMaximum listeners: 32\nBit rate: 128 kbit/s", "Description", "The stand-in live stream", "OK"),
                    Screens.awaitDialog());
            Screens.answer(DialogInterface.BUTTON_POSITIVE);
        } finally {
            server.stop();
        }
        // the station is down: the item's own fields
        try (ServerSocket down = downStation()) {
            Screens.pickContext(screen, 1, "Track info");
            assertEquals(Arrays.asList("Kunanta Radio", "Description", "The stand-in live stream", "OK"), Screens.awaitDialog());
        }
    }

    /** Holds the port the list names for a station that closes every connection unanswered. */
    private static ServerSocket downStation() throws Exception {
        for (long end = System.currentTimeMillis() + 120000; ; Thread.sleep(100)) {
            try {
                ServerSocket socket = new ServerSocket(StandInServer.PORT, 50, InetAddress.getLoopbackAddress());
                new Thread(() -> {
                    try {
                        while (true) {
                            socket.accept().close();
                        }
                    } catch (IOException e) {
                        // closed
                    }
                }).start();
                return socket;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    @Test
    public void sharesATrackAndSetsItAsRingtoneNotificationSoundAndAlarm() {
        Screens.await(Playing);
        Screens.pickOption(screen, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Slow Drum", share.getStringExtra(Intent.EXTRA_TEXT));
        Screens.pickContext(screen, 2, "Share");
        assertEquals("Listening to Chime (download) http://127.0.0.1:8765/files/chime.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // first the system settings page, then the storage permission
        Screens.allowWriteSettings(false);
        Screens.pickContext(screen, 0, "Set as ringtone");
        Screens.awaitDialog();
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        Screens.allowWriteSettings(true);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, Screens.returnFromStarted(screen, Activity.RESULT_CANCELED).getAction());
        Screens.grantRequested(screen);
        Host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);
        Screens.pickContext(screen, 0, "Set as notification sound");
        Screens.pickContext(screen, 0, "Set as alarm");
        Host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null
                && RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
        Screens.pickContext(screen, 1, "Set as alarm");
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsATrackPlaysItFromTheCacheAndDeletesIt() throws Exception {
        String chime = "http://127.0.0.1:8765/files/chime.wav";
        assertFalse(Screens.contextEntries(screen, 1).contains("Download"));
        AudioCacheService cache = Host.service(AudioCacheService.class);
        StandInServer server = Screens.server();
        try {
            server.hold();
            Screens.pickContext(screen, 2, "Download");
            Host.until(() -> cache.getCacheItem(chime).state == CacheItem.CacheState.DOWNLOADING);
            Screens.pickContext(screen, 2, "Cancel download");
            server.release();
            Host.until(() -> cache.getCacheItem(chime).state == CacheItem.CacheState.CANCELLED);
            Screens.pickContext(screen, 2, "Download and play");
            Host.until(() -> Screens.player().isPlaying() && "Chime (download)".equals(Screens.text(screen, R.id.track_title)));
        } finally {
            server.stop();
        }
        assertFalse(Screens.player().isStreaming());
        File copy = new File(cache.getCachePath(chime));
        try (InputStream asset = screen.getAssets().open("audio/chime.wav")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        Screens.pickContext(screen, 2, "Delete download");
        Host.until(() -> !copy.exists());
    }

    @Test
    public void keepsItsStateWhenTurnedAndUpReturnsHome() {
        Screens.tapRow(screen, 1);
        Screens.await(Playing);
        screen = Host.rotate(screen);
        Host.runServices();
        assertEquals("Kunanta Radio", Screens.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(Screens.player().isPlaying());
        assertEquals("Kunanta Radio", Screens.player().getCurrentItem().title);
        assertTrue(Screens.up(screen) instanceof HomeActivity);
    }
}
