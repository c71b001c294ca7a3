/*
 * End-to-end checks of the "Radio and Drum" screen, whose rows are Slow Drum, Kunanta Radio (a
 * live stream) and Chime (download). Like the other screen tests it opens anew in open() and
 * relies on Screens helpers. It adds a cancelled download, driven by holding and releasing the
 * server's replies, and byte-for-byte comparison of the cached copy with the asset. downStation
 * binds the stream's port to a socket that closes every connection, retrying while the port is
 * still taken.
 */
package com.pelnoren.lagukunanta;

import static com.pelnoren.lagukunanta.AudioService.PlaybackState.Playing;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        // a list without a feed is built from the resources at once, with nothing to refresh
        Screens.assertOpensPlayingTheFirst(screen, Arrays.asList("Slow Drum", "Kunanta Radio", "Chime (download)"), "A soft drum beat");
    }

    @Test
    public void playsATappedTrackWithItsControls() {
        Screens.playRow(screen, 1, "Kunanta Radio");
        // Seeking the stream to 30000 ms updates the clock to 0:30 at once. The player's own
        // position is only checked after Host.idle lets it catch up.
        Screens.seek(screen, 30000);
        assertEquals("0:30", Screens.text(screen, R.id.time_current));
        Host.idle();
        assertTrue(Screens.player().getPosition() >= 30000);

        Screens.pause(screen);
        Screens.tap(screen, R.id.play);
        Screens.await(Playing);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Next from the stream goes to the download row, and previous comes back.
        Screens.skip(screen, R.id.next, "Chime (download)");
        Screens.skip(screen, R.id.prev, "Kunanta Radio");

        Screens.stop(screen);
        assertEquals("0:00", Screens.text(screen, R.id.time_current));
        Screens.assertNoTrackToGoTo(screen);
    }

    @Test
    public void keepsShuffleAndRepeatAcrossRestarts() {
        Screens.shuffleAndRepeatOneByIndicators(screen);
        screen = Screens.reopen(screen);
        // The restored modes must show both in the menu's checked items and in the playlist.
        Screens.assertChecked(screen, R.id.shuffle_mode_on, R.id.repeat_mode_single);
        Screens.assertModes(Playlist.PlaybackMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK);
    }

    @Test
    public void showsTrackInfoOfTheLiveStreamAndOfAnAssetAndWhenTheStationIsDown() throws Exception {
        Host.assetTags("audio/drum.wav", "Drum Loop", "Sari", "Irama", "2019");
        assertEquals(Screens.tagsInfo("Drum Loop", "Sari", "Irama", "2019", "A soft drum beat"), Screens.trackInfo(screen, 0));
        Screens.answer(DialogInterface.BUTTON_POSITIVE);

        // Station info is first shown while the station answers.
        Screens.stationInfo(screen, 1);
        // the station is down: the item's own fields
        try (ServerSocket down = downStation()) {
            assertEquals(Screens.STREAM_TITLE_ONLY, Screens.trackInfo(screen, 1));
        }
    }

    /** Holds the port the list names for a station that closes every connection unanswered. */
    private static ServerSocket downStation() throws Exception {
        // A BindException means the port is still taken. The loop retries every 100 ms and
        // rethrows once 120000 ms have passed since the first try.
        for (long end = System.currentTimeMillis() + 120000; ; Thread.sleep(100)) {
            try {
                // The socket binds only on loopback, with a backlog of 50.
                ServerSocket socket = new ServerSocket(StandInServer.PORT, 50, InetAddress.getLoopbackAddress());
                new Thread(() -> {
                    try {
                        while (true) {
                            // Every connection is closed unanswered. When the socket itself is
                            // closed, accept throws and the loop ends.
                            socket.accept().close();
                        }
                    } catch (IOException e) {
                        // closed
                    }
                }).start();
                // The caller owns the returned socket and must close it.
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
        assertEquals("Listening to Slow Drum", Screens.shared(screen));
        Screens.pickContext(screen, 2, "Share");
        assertEquals("Listening to Chime (download) http://127.0.0.1:8765/files/chime.wav", Screens.shared(screen));

        // first the system settings page, then the storage permission
        Screens.setRingtoneAllowingSettings(screen, 0);
        Screens.grantRequested(screen);
        // The ringtone is set only once storage is granted.
        Screens.awaitSounds(RingtoneManager.TYPE_RINGTONE);
        Screens.setAsNotificationSoundAndAlarm(screen, 0);
        Screens.awaitSounds(RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM);
        // Row 1 is the stream.
        Screens.assertStreamIsNoAlarm(screen, 1);
    }

    @Test
    public void cancelsADownloadThenDownloadsDeletesAndPlaysFromTheCache() throws Exception {
        String chime = "http://127.0.0.1:8765/files/chime.wav";
        // The stream row offers no download entries at all.
        assertTrue(Screens.cacheEntries(screen, 1).isEmpty());
        AudioCacheService cache = Host.service(AudioCacheService.class);
        StandInServer server = Screens.server();
        try {
            // While the server holds its replies, the download stays in DOWNLOADING, and the row's
            // menu offers only cancelling.
            server.hold();
            Screens.pickContext(screen, 2, "Download");
            Host.until(() -> cache.getCacheItem(chime).state == CacheItem.CacheState.DOWNLOADING);
            assertEquals(Arrays.asList("Cancel download"), Screens.cacheEntries(screen, 2));
            Screens.pickContext(screen, 2, "Cancel download");
            // The held reply is let through only after the cancel, and the item must then end up
            // CANCELLED.
            server.release();
            Host.until(() -> cache.getCacheItem(chime).state == CacheItem.CacheState.CANCELLED);
            Screens.downloadDeleteAndPlay(screen, 2, "Chime (download)");
        } finally {
            server.stop();
        }
        // The finished copy must match the app's own chime asset byte for byte.
        try (InputStream asset = screen.getAssets().open("audio/chime.wav")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new File(cache.getCachePath(chime)).toPath()));
        }
    }

    @Test
    public void rowMenusPlayPauseResumeRewindAndStop() {
        Screens.playByRowMenus(screen, 0, 2, "Chime (download)");
    }

    @Test
    public void keepsItsStateWhenTurnedAndUpReturnsHome() {
        Screens.tapRow(screen, 1);
        Screens.await(Playing);
        screen = Host.rotate(screen);
        // runServices lets the services settle before the new screen is checked.
        Host.runServices();
        assertEquals("Kunanta Radio", Screens.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(Screens.player().isPlaying());
        assertEquals("Kunanta Radio", Screens.player().getCurrentItem().title);
        // up returns the screen it leads to, which must be the home list.
        assertTrue(Screens.up(screen) instanceof HomeActivity);
    }

    @Test
    public void opensAgainFromHomeWithoutRestartingItsTrack() throws Exception {
        // Row 1 is the stream, which must keep playing when the screen is opened again.
        Screens.openAgainWhilePlaying(screen, 1);
    }
}
