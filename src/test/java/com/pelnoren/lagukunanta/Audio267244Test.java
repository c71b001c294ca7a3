package com.pelnoren.lagukunanta;

import static com.pelnoren.lagukunanta.AudioService.PlaybackState.Paused;
import static com.pelnoren.lagukunanta.AudioService.PlaybackState.Playing;
import static com.pelnoren.lagukunanta.AudioService.PlaybackState.Stopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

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
    public void rotatingKeepsTheTrackAndUpReturnsHome() {
        Screens.tapRow(screen, 2);
        Screens.await(Playing);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        screen = Host.rotate(screen);
        Host.runServices();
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
