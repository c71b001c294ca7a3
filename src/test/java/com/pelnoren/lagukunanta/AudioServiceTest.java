/*
 * Robolectric tests of AudioService itself, bound as the screens bind it. Each PLAY, PAUSE, NEXT,
 * PREVIOUS and STOP intent is sent through startService and delivered with Host.runServices.
 * Before each test, the media length is set to LENGTH, the service is bound, and a local receiver
 * records every player broadcast, with STATE_CHANGED states also kept in order. Helpers build
 * playlists of remote files, start playback the way the play button does, and advance the main
 * looper past a track's end. Tests then read state from the service, the playlist, the recorded
 * broadcasts, the foreground notification and the shadow media players.
 */
package com.pelnoren.lagukunanta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Every action, extra and broadcast name sent to or read from the service starts with this
     * prefix.
     */
    private static final String PREFIX = "com.pelnoren.lagukunanta.";
    /**
     * The length in milliseconds of every media file, as set for the shadow players in bind.
     */
    private static final int LENGTH = 5000;

    private final Context app = Host.app();
    /**
     * Set only once the binding connects, which Host.idle at the end of bind makes happen before
     * any test body.
     */
    private AudioService service;
    /**
     * Holds the STATE extra of each STATE_CHANGED broadcast, in arrival order, for whole-sequence
     * checks.
     */
    private final List<String> states = new ArrayList<String>();
    /**
     * Holds every matching broadcast, so tests can look at extras or the last one sent.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    /** Binds as the screens do in onStart, and listens for the player broadcasts. */
    @Before
    public void bind() {
        // Must be set before binding so that every player the service creates reports LENGTH as
        // its duration.
        Host.media(LENGTH);
        Intent start = new Intent(PREFIX + "audio.action.START", null, app, AudioService.class).putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        app.bindService(start, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder carries a reference to the service, read here with get().
                service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        for (String action : new String[]{"POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // Intent categories must all be in the filter, so adding the default category lets
        // broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (intent.getAction().endsWith("STATE_CHANGED")) {
                    states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
                }
            }
        }, filter);
        // Lets the binding connect and the receiver register before the test body runs.
        Host.idle();
    }

    /**
     * Builds a playlist whose tracks are server file URLs named after the titles, with each title
     * also used as the description. For example, list("a", "one") gives one "file" track at
     * "/files/one.wav" titled and described "one".
     */
    private static Playlist list(String id, String... titles) {
        String[] files = new String[titles.length], types = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            files[i] = "http://127.0.0.1:8765/files/" + titles[i] + ".wav";
            types[i] = "file";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "List " + id);
        // The owner class decides which screen the notification opens, which the notification test
        // checks is HomeActivity.
        expander.ownerClassName = HomeActivity.class.getName();
        return expander.expand(files, titles, titles, types).build();
    }

    /** The play button: hand the list over, then PLAY the track. */
    private void play(Playlist playlist, int index) {
        // The list is handed over before PLAY so that TRACK_INDEX selects from it.
        service.setPlaylist(playlist);
        service.startIndex = 0;
        // The service builds its own play action string. PLAYER_TYPE is sent as 0, as the bind
        // intent does.
        send(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", index).putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    private void send(String action) {
        send(new Intent(action, null, app, AudioService.class));
    }

    private void send(Intent intent) {
        app.startService(intent);
        // startService only queues the intent, and runServices delivers it so its effects are
        // visible on return.
        Host.runServices();
    }

    private String title() {
        return service.getCurrentItem().title;
    }

    /** Lets the current track play to its end. */
    private void finishTrack() {
        // Advancing LENGTH plus 1 millisecond, 5001 ms, moves the clock just past the track's end
        // so the completion handling runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH + 1));
    }

    @Test
    public void playsTheChosenTrackAndReportsPlayingWithTitleAndDuration() {
        // Asset tracks with empty descriptions are enough for playback.
        Playlist assets = new Playlist.PlaylistExpander("s", "Sounds").expand(new String[]{"bell.wav", "chime.wav"},
                new String[]{"Bell", "Chime"}, new String[]{"", ""}, new String[]{"asset", "asset"}).build();
        play(assets, 1);
        // The first play goes through exactly two states, Preparing and then Playing.
        assertEquals(List.of("Preparing", "Playing"), states);
        assertTrue(service.isPlaying());
        assertEquals("Chime", service.getNowPlayingText());
        assertEquals(LENGTH, service.getDuration());
        // A bundled asset does not count as streaming.
        assertFalse(service.isStreaming());
        // The service updates the playlist's current index and playback state, not only its own.
        assertEquals(1, assets.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, assets.playbackState);
        assertTrue(broadcasts.stream().anyMatch(b -> "Chime".equals(b.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT"))));

        play(list("a", "one", "two"), 0);
        assertEquals("one", service.getNowPlayingText());
        // A "file" track read from its URL counts as streaming.
        assertTrue(service.isStreaming());
    }

    @Test
    public void playsTheCachedCopyOfADownloadedTrack() throws Exception {
        StandInServer server = StandInServer.start(0);
        server.putFile("two.wav", new byte[]{'R', 'I', 'F', 'F'});
        try {
            String uri = server.url("/files/two.wav");
            AudioCacheService cache = Host.service(AudioCacheService.class);
            // The cache needs a current index file before it can download.
            cache.setCurrentFile("audio_cache.dat");
            cache.download(uri);
            Host.until(() -> cache.isCached(uri));
            Playlist remote = new Playlist.PlaylistExpander("r", "R").expand(new String[]{uri}, new String[]{"two"},
                    new String[]{""}, new String[]{"file"}).build();
            List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
            // Records the shadow of every player created from here on, so the one used for the
            // track can be inspected.
            ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
            play(remote, 0);
            assertTrue(service.isPlaying());
            assertFalse(service.isStreaming());
            // The first player was given the cached file's path, not the URL, which is why it is
            // not streaming.
            assertEquals(DataSource.toDataSource(cache.getCachePath(uri)), players.get(0).getDataSource());
        } finally {
            server.stop();
        }
    }

    @Test
    public void pausesResumesAndStops() {
        play(list("a", "one", "two"), 0);
        // Plays 1000 ms before pausing, so the paused position is known exactly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        send(service.getPauseAction());
        assertTrue(service.isPaused());
        int position = service.getPosition();
        assertEquals(1000, position);
        // Playing the same list again resumes at the paused position instead of restarting the
        // track.
        play(service.getPlaylist(), 0);
        assertTrue(service.isPlaying());
        assertEquals(position, service.getPosition());
        send(service.getStopAction());
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // With no track, the position reads -1.
        assertEquals(-1, service.getPosition());
        // Resuming adds Playing without a second Preparing.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), states);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatModeAndTheShuffleOrder() {
        Playlist playlist = list("a", "one", "two", "three");
        // Index 2 is "three", the last track. With repeat off, next leaves it current.
        play(playlist, 2);
        send(service.getNextAction());
        assertEquals("three", title());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Repeat-one does not hold previous on the same track: it moves from "three" to "two".
        send(service.getPreviousAction());
        assertEquals("two", title());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getNextAction());
        // The first next goes from "two" to "three" and the second stays on "three", since repeat
        // is off.
        send(service.getNextAction());
        assertEquals("three", title());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With all tracks repeating, next wraps from the last track to the first, and previous
        // wraps back.
        send(service.getNextAction());
        assertEquals("one", title());
        send(service.getPreviousAction());
        assertEquals("three", title());

        playlist.playbackMode = Playlist.PlaybackMode.SHUFFLE;
        playlist.shuffle();
        Set<String> heard = new HashSet<String>();
        // Repeat-all is still set, so three nexts through the shuffled order of three tracks reach
        // each title once.
        for (int i = 0; i < 3; i++) {
            send(service.getNextAction());
            heard.add(title());
        }
        assertEquals(Set.of("one", "two", "three"), heard);
    }

    @Test
    public void seeksAndReportsTheNewPosition() {
        play(list("a", "one"), 0);
        service.seekTo(3000);
        // Lets the position broadcast be delivered before the last one is read.
        Host.idle();
        assertEquals(3000, service.getPosition());
        Intent moved = broadcasts.get(broadcasts.size() - 1);
        assertEquals(PREFIX + "broadcast.POSITION_CHANGED", moved.getAction());
        // The SEEK_POSITION extra carries the new position in milliseconds.
        assertEquals(3000, moved.getIntExtra(PREFIX + "extra.SEEK_POSITION", -1));
    }

    @Test
    public void theNotificationShowsTheTrackAndItsButtonsControlThePlayer() throws Exception {
        play(list("a", "one", "two"), 0);
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("one", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Action 1 is pause while playing, action 2 is next and action 3 is stop.
        assertEquals("Pause", shown.actions[1].title.toString());
        shown.actions[1].actionIntent.send();
        Host.runServices();
        assertTrue(service.isPaused());
        shown.actions[2].actionIntent.send();
        Host.runServices();
        // After a pause, next from the notification plays "two" rather than leaving the player
        // paused.
        assertTrue(service.isPlaying());
        assertEquals("two", title());
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), opens.getComponent().getClassName());
        // The content intent opens the playlist's owner screen and marks that it came from the
        // notification.
        assertTrue(opens.getBooleanExtra("fromNotification", false));
        // The notification is fetched again because it is rebuilt when the player's state changes.
        shadowOf(service).getLastForegroundNotification().actions[3].actionIntent.send();
        Host.runServices();
        assertTrue(service.isStopped());
        // Stopping also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aListReloadedByItsManagerReachesTheService() throws Exception {
        new Playlist.PlaylistLoader(list("a", "zero", "one", "two")).save(app, "a.json");
        new Playlist.PlaylistLoader(list("b", "three", "four")).save(app, "b.json");
        // The list held by the service has two tracks, and index 1 is "two".
        play(list("a", "one", "two"), 1);
        app.startService(Audio267243_PlaylistManager.createLoadIntent(app, "a.json"));
        // The reloaded a.json has three tracks. The current item stays "two" even though it now
        // sits at index 2.
        Host.finishServices();
        assertEquals(3, service.getPlaylist().size());
        assertEquals("two", service.getPlaylist().getCurrentItem().title);

        // A download done after its screen closed: PLAY names a list the service does not hold.
        Intent load = Audio267243_PlaylistManager.createLoadIntent(app, "b.json");
        send(new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", 0).putExtra(PREFIX + "extra.PLAYLIST_ID", "b")
                .putExtra(PREFIX + "extra.TITLE", "four")
                .putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Audio267243_PlaylistManager.getPrefix())
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, NotificationIds.nextId(), load, PendingIntent.FLAG_IMMUTABLE)));
        // The named list is not held yet, so the current track is unchanged until the manager
        // finishes loading it.
        assertEquals("two", title());
        Host.finishServices();
        assertEquals("b", service.getPlaylist().id);
        // Index 0 of list b is "three", yet "four" plays, so the TITLE extra decides the track in
        // the loaded list.
        assertEquals("four", title());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatEndsIsFollowedByTheRepeatMode() {
        play(list("a", "one", "two"), 0);
        // Repeat-one replays "one" when it ends.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        assertEquals("one", title());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        finishTrack();
        // Repeat-all then plays "one" to "two" and wraps back to "one".
        finishTrack();
        assertEquals("one", title());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        finishTrack();
        assertEquals("two", title());
        // With repeat off, the track after the last one ends the playback and clears the current
        // item.
        finishTrack();
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
    }

    @Test
    public void aShuffledListPlaysEveryTrackOnceThenStops() {
        Playlist playlist = list("a", "one", "two", "three", "four", "five");
        playlist.playbackMode = Playlist.PlaybackMode.SHUFFLE;
        playlist.shuffle();
        // Index -1 leaves the first track to the shuffled order.
        play(playlist, -1);
        Set<String> heard = new HashSet<String>();
        while (service.isPlaying()) {
            // add returns false on a repeat, so any track heard twice fails the test.
            assertTrue(heard.add(title()));
            finishTrack();
        }
        // All five tracks are heard before the player stops.
        assertEquals(5, heard.size());
    }

    @Test
    public void timesAreMinutesAndSeconds() {
        assertEquals("0:00", TimeFormatter.format(0));
        // Milliseconds are truncated, so 59999 ms shows as 0:59.
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:01", TimeFormatter.format(61000));
        // Minutes are not split into hours: 4500000 ms is 75 minutes, shown as "75:00".
        assertEquals("75:00", TimeFormatter.format(4500000));
    }
}
