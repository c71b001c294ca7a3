package com.pelnoren.lagukunanta;

import static com.pelnoren.lagukunanta.AudioService.PlaybackState.Paused;
import static com.pelnoren.lagukunanta.AudioService.PlaybackState.Playing;
import static com.pelnoren.lagukunanta.AudioService.PlaybackState.Stopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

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
    public void upReturnsToTheHomeScreen() {
        Activity home = Screens.up(screen);
        assertTrue(home instanceof HomeActivity);
        assertTrue(screen.isFinishing());
    }
}
