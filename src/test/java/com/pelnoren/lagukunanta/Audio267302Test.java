package com.pelnoren.lagukunanta;

import static com.pelnoren.lagukunanta.AudioService.PlaybackState.Paused;
import static com.pelnoren.lagukunanta.AudioService.PlaybackState.Playing;
import static com.pelnoren.lagukunanta.AudioService.PlaybackState.Stopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/** The jobs of the screen Audio267302, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class Audio267302Test {
    /** Its two assets, the feed's episodes (one for each file the server holds) and the live stream. */
    private static final List<String> TRACKS = Arrays.asList("Morning Chime", "Slow Drum", "bell.wav", "chime.wav", "drum.wav", "Kunanta Radio");

    private StandInServer server;
    private Activity screen;

    @Before
    public void open() throws Exception {
        server = Screens.server();
        screen = Screens.open("Podcast Mix");
        showsTracks(TRACKS);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void showsTracks(List<String> tracks) {
        Host.until(() -> Screens.titles(screen).equals(tracks));
    }

    @Test
    public void opensWithItsExpandedFeedRefreshesAndReopensFromTheSavedList() {
        Screens.await(Playing);
        assertEquals("Morning Chime", Screens.text(screen, R.id.track_title));
        assertEquals(Arrays.asList("bell.wav", "Episode bell.wav"), Screens.row(screen, 2));

        server.putFile("gong.wav", new byte[] {'R', 'I', 'F', 'F'});
        Screens.pickOption(screen, R.id.refresh);
        List<String> refreshed = new ArrayList<String>(TRACKS);
        refreshed.add(5, "gong.wav");
        showsTracks(refreshed);

        // without the server the list can only come from the file the manager saved
        server.stop();
        screen = Screens.reopen(screen);
        showsTracks(refreshed);
    }

    @Test
    public void playsATappedTrackWithItsControls() {
        Screens.tapRow(screen, 1);
        Screens.await(Playing);
        assertEquals("Slow Drum", Screens.text(screen, R.id.track_title));
        assertEquals(Arrays.asList("Slow Drum", "A soft drum beat", "Playing"), Screens.row(screen, 1));
        assertEquals("1:00", Screens.text(screen, R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("0:02", Screens.text(screen, R.id.time_current));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        Host.idle();
        assertEquals("0:30", Screens.text(screen, R.id.time_current));
        assertEquals(30, Screens.player().getPosition() / 1000);

        Screens.tap(screen, R.id.pause);
        Screens.await(Paused);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        Screens.tap(screen, R.id.play);
        Screens.await(Playing);
        Screens.tap(screen, R.id.next);
        Host.until(() -> "bell.wav".equals(Screens.text(screen, R.id.track_title)));
        Screens.tap(screen, R.id.prev);
        Host.until(() -> "Slow Drum".equals(Screens.text(screen, R.id.track_title)));

        Screens.pickOption(screen, R.id.stop);
        Screens.await(Stopped);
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
        showsTracks(TRACKS);
        assertTrue(Screens.options(screen).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(Screens.options(screen).findItem(R.id.repeat_mode_single).isChecked());
        Host.until(() -> Screens.player().getPlaylist() != null && Screens.player().getPlaylist().size() == TRACKS.size());
        assertEquals(Playlist.PlaybackMode.SHUFFLE, Screens.player().getPlaylist().playbackMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Screens.player().getRepeatMode());
    }

    @Test
    public void showsTheStreamsStatusAndAnAssetsTags() throws Exception {
        Screens.pickContext(screen, 5, "Track info");
        List<String> info = Screens.awaitDialog();
        assertTrue(info.toString(), info.contains("Kunanta Radio\n\nbell.wav"));
        assertTrue(info.get(2), info.get(2).startsWith("Station online\nListeners: 0 (unique: 0)\n"));
        assertTrue(info.contains("The stand-in live stream"));
        Screens.answer(DialogInterface.BUTTON_POSITIVE);

        Host.assetTags("audio/chime.wav", "Chime", "The Bells", "Tones", "2024");
        Screens.pickContext(screen, 0, "Track info");
        assertEquals(Arrays.asList("Morning Chime", "Artist", "The Bells", "Album", "Tones", "Year", "2024",
                "Description", "A bright two-tone chime", "OK"), Screens.awaitDialog());
    }

    @Test
    public void showsTheTitleAndDescriptionOfAnEpisodeWhoseTagsCannotBeRead() {
        Host.notMedia(server.url("/files/bell.wav"));
        Screens.pickContext(screen, 2, "Track info");
        assertEquals(Arrays.asList("bell.wav", "Description", "Episode bell.wav", "OK"), Screens.awaitDialog());
    }

    @Test
    public void sharesAndSetsATrackAsRingtoneNotificationSoundAndAlarm() {
        Screens.pickContext(screen, 0, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Morning Chime", share.getStringExtra(Intent.EXTRA_TEXT));
        Screens.tapRow(screen, 3);
        Screens.await(Playing);
        Screens.pickOption(screen, R.id.share);
        assertEquals("Listening to chime.wav http://127.0.0.1:8765/files/chime.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        Screens.pickContext(screen, 1, "Set as ringtone");
        Screens.grantRequested(screen);
        Host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);
        Screens.pickContext(screen, 1, "Set as notification sound");
        Screens.pickContext(screen, 1, "Set as alarm");
        Host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void downloadsAnEpisodePlaysTheCopyAndDeletesIt() {
        String uri = server.url("/files/drum.wav");
        AudioCacheService cache = Host.service(AudioCacheService.class);
        assertEquals(Arrays.asList("Download and play", "Download"), Screens.contextEntries(screen, 4).subList(5, 7));
        Screens.pickContext(screen, 4, "Download and play");
        Host.until(() -> cache.isCached(uri) && "drum.wav".equals(Screens.text(screen, R.id.track_title)));
        Screens.await(Playing);
        assertFalse(Screens.player().isStreaming());

        Screens.pickContext(screen, 4, "Delete download");
        Host.until(() -> !cache.isCached(uri));
        assertTrue(Screens.contextEntries(screen, 4).contains("Download"));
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

        Activity home = Screens.up(screen);
        assertTrue(home instanceof HomeActivity);
        assertTrue(screen.isFinishing());
    }
}
