/*
 * Checks, against every playlist manager in MANAGERS, the intent protocol the screens use. LOAD,
 * EXPAND, SAVE and CANCEL go to the manager's service, and its answers come back as local
 * broadcasts that received() flattens into text such as "PLAYLIST_EXPANDED PLAYLIST_SAVED". Each
 * test loops over the managers. It points the single receiver at the current one with listen(),
 * runs its requests, then checks the manager's status and its static playlist. One shared file,
 * FILE, carries the saved list between calls, and saveAged rewrites its timestamp to make it
 * fresh, stale or dated in the future. The last tests call Playlist, its expander and loader, and
 * AudioItem directly.
 */
package com.pelnoren.lagukunanta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Extra keys use this one prefix for every manager, while actions and broadcasts carry each
     * manager's own prefix.
     */
    private static final String EXTRA = "com.pelnoren.lagukunanta.PlaylistManager.extra.";
    private static final String FILE = "Test_playlist.json";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), used as the max age: a file saved a minute
     * ago loads, and one saved two days ago is stale.
     */
    private static final long DAY = 86400000L;

    /** A playlist manager as its screen drives it, with the screen whose arrays it expands. */
    private static final class Manager {
        /**
         * The manager's service class; intent() addresses it explicitly, and its simple name
         * yields prefix.
         */
        final Class<?> type;
        /** The prefix of its actions and broadcasts, as the screens write it. */
        final String prefix;
        /**
         * The prefix the manager class itself returns; the first test asserts it equals prefix, so
         * the class and the screens' hand-built prefix agree.
         */
        final String reportedPrefix;
        /**
         * The screen whose track arrays EXPAND is pointed at, and whose key, screen + "/playlist",
         * the expanded list must carry.
         */
        final String screen;
        /**
         * Static setter and getter of the list the manager holds; tests set null or a known list
         * so they can tell afterwards whether a request replaced it.
         */
        final Consumer<Playlist> setPlaylist;
        final Supplier<Playlist> playlist;
        /**
         * Reads the manager's last recorded status through the app context.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * The manager's own LOAD builder, given a context and a file name, unlike load(), which
         * the test builds by hand.
         */
        final BiFunction<Context, String, Intent> loadIntent;

        Manager(Class<?> type, String reportedPrefix, String screen, Consumer<Playlist> setPlaylist, Supplier<Playlist> playlist,
                Function<ContextWrapper, PlaylistStatus> status, BiFunction<Context, String, Intent> loadIntent) {
            this.type = type;
            // Underscores become dots: Audio267242_PlaylistManager gives
            // "com.pelnoren.lagukunanta.Audio267242.PlaylistManager.", to which "action.LOAD" or
            // "broadcast.ERROR" is appended.
            this.prefix = "com.pelnoren.lagukunanta." + type.getSimpleName().replace('_', '.') + ".";
            this.reportedPrefix = reportedPrefix;
            this.screen = screen;
            this.setPlaylist = setPlaylist;
            this.playlist = playlist;
            this.status = status;
            this.loadIntent = loadIntent;
        }
    }

    /**
     * Every test runs its steps once per entry, in this order; the entries share FILE and the one
     * receiver, so each iteration overwrites what the previous one left.
     */
    private static final Manager[] MANAGERS = {
        new Manager(Audio267242_PlaylistManager.class, Audio267242_PlaylistManager.getActionPrefix(), "Audio267309", Audio267242_PlaylistManager::setCurrentPlaylist,
                Audio267242_PlaylistManager::getCurrentPlaylist, Audio267242_PlaylistManager::readStatus, Audio267242_PlaylistManager::createLoadIntent),
        new Manager(Audio267243_PlaylistManager.class, Audio267243_PlaylistManager.getPrefix(), "Audio267243", Audio267243_PlaylistManager::setLastPlaylist,
                Audio267243_PlaylistManager::getLastPlaylist, Audio267243_PlaylistManager::readStatus, Audio267243_PlaylistManager::createLoadIntent),
        new Manager(Audio267244_PlaylistManager.class, Audio267244_PlaylistManager.getActionPrefix(), "Audio267244", Audio267244_PlaylistManager::setSharedPlaylist,
                Audio267244_PlaylistManager::getSharedPlaylist, Audio267244_PlaylistManager::readStatus, Audio267244_PlaylistManager::createLoadIntent),
        new Manager(Audio267293_PlaylistManager.class, Audio267293_PlaylistManager.getActionPrefix(), "Audio267293", Audio267293_PlaylistManager::setCurrentPlaylist,
                Audio267293_PlaylistManager::getCurrentPlaylist, Audio267293_PlaylistManager::getStatus, Audio267293_PlaylistManager::createLoadIntent),
        new Manager(Audio267300_PlaylistManager.class, Audio267300_PlaylistManager.getActionPrefix(), "Audio267300", Audio267300_PlaylistManager::setCurrentPlaylist,
                Audio267300_PlaylistManager::getCurrentPlaylist, Audio267300_PlaylistManager::loadStatus, Audio267300_PlaylistManager::createLoadIntent),
        new Manager(Audio267302_PlaylistManager.class, Audio267302_PlaylistManager.getActionPrefix(), "Audio267302", Audio267302_PlaylistManager::setCurrentPlaylist,
                Audio267302_PlaylistManager::getCurrentPlaylist, Audio267302_PlaylistManager::readStatus, Audio267302_PlaylistManager::createLoadIntent),
        new Manager(Audio267306_PlaylistManager.class, Audio267306_PlaylistManager.getActionPrefix(), "Audio267306", Audio267306_PlaylistManager::setCurrentPlaylist,
                Audio267306_PlaylistManager::getCurrentPlaylist, Audio267306_PlaylistManager::getStatus, Audio267306_PlaylistManager::createLoadIntent),
        new Manager(Audio267308_PlaylistManager.class, Audio267308_PlaylistManager.getActionPrefix(), "Audio267308", Audio267308_PlaylistManager::setCurrentPlaylist,
                Audio267308_PlaylistManager::getCurrentPlaylist, Audio267308_PlaylistManager::getStatus, Audio267308_PlaylistManager::createLoadIntent),
        new Manager(Audio267309_PlaylistManager.class, Audio267309_PlaylistManager.getPackagePrefix(), "Audio267309", Audio267309_PlaylistManager::setLoadedPlaylist,
                Audio267309_PlaylistManager::getLoadedPlaylist, Audio267309_PlaylistManager::getStatus, Audio267309_PlaylistManager::createLoadIntent),
        new Manager(Audio267310_PlaylistManager.class, Audio267310_PlaylistManager.getPrefix(), "Audio267302", Audio267310_PlaylistManager::setCurrentPlaylist,
                Audio267310_PlaylistManager::getCurrentPlaylist, Audio267310_PlaylistManager::readStatus, Audio267310_PlaylistManager::createLoadIntent),
    };

    private final Application app = Host.app();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * One receiver for all managers; it appends broadcasts in delivery order, and run() clears the
     * list first, so received() reports only the current request's answers.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    /** Receives the manager's broadcasts, as its screen does. */
    private void listen(Manager manager) {
        IntentFilter filter = new IntentFilter();
        // Only these five broadcast names are heard; a broadcast under any other name never
        // reaches received().
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(manager.prefix + "broadcast." + name);
        }
        // An intent that carries categories matches only a filter holding them all, so adding
        // DEFAULT lets broadcasts that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Unregistering first keeps exactly one registration, with the current manager's filter;
        // LocalBroadcastManager keeps a second registration of the same receiver as a separate
        // entry, so each broadcast would be added twice.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    private Intent intent(Manager manager, String action) {
        // Carries both an action and an explicit component: the class picks the service, and the
        // action picks the request inside it.
        return new Intent(manager.prefix + "action." + action, null, app, manager.type);
    }

    private Intent load(Manager manager, long maxAge) {
        // MAX_AGE_MILLISECS is the age beyond which a saved file counts as stale, as the DAY
        // checks show.
        return intent(manager, "LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** Starts the intent and returns the broadcasts it brought, e.g. "PLAYLIST_NOT_LOADED:STALE". */
    private String run(Intent intent) throws InterruptedException {
        // Clearing first drops answers to earlier requests and from the previous manager.
        broadcasts.clear();
        app.startService(intent);
        // The broadcasts are read only after Host.runServices and Host.finishServices return, so
        // an answer a worker sends late is still counted.
        Host.runServices();
        Host.finishServices();
        return received();
    }

    private String received() {
        StringBuilder text = new StringBuilder();
        for (Intent broadcast : broadcasts) {
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // Keeps only the text after the action's last dot and appends ":" plus the STATUS
            // extra when it is set; entries are joined by one space. For example,
            // "...broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" gives
            // "PLAYLIST_NOT_LOADED:STALE".
            text.append(text.length() > 0 ? " " : "").append(broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1))
                    .append(status != null ? ":" + status : "");
        }
        return text.toString();
    }

    private int array(String screen, String part) {
        // Resolves a name such as "Audio267243_track_files" at run time; Resources.getIdentifier
        // returns 0 when no such array exists.
        return app.getResources().getIdentifier(screen + "_track_" + part, "array", app.getPackageName());
    }

    /** A screen's list as the screen builds it when it is not expandable. */
    private Playlist built(String screen) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // The key is set before building, so the list's id is screen + "/playlist", the same id an
        // EXPAND for that screen gives in the expand test.
        expander.key = screen + "/playlist";
        return expander.withResources(app, array(screen, "files"), array(screen, "titles"), array(screen, "descriptions"), array(screen, "types")).build();
    }

    /** Saves the playlist to FILE, dated ageMillis ago. */
    private void saveAged(Playlist playlist, long ageMillis) throws Exception {
        // The loader writes the file stamped with the current time; the JSON is then read back and
        // its "timestamp" replaced.
        new Playlist.PlaylistLoader(playlist).save(app, FILE);
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // A negative age dates the file in the future: -60000 gives a time one minute ahead of
        // now.
        json.put("timestamp", System.currentTimeMillis() - ageMillis);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void loadGivesAFreshListAndTellsStaleAndMissingFilesApart() throws Exception {
        // saved and playing are built separately from the same arrays, so the service holds a
        // different object from the one written to the file; playing sits on track 2.
        Playlist saved = built("Audio267243");
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist playing = built("Audio267243");
        playing.setCurrentIndex(2);
        for (Manager manager : MANAGERS) {
            // A mismatch here would leave the receiver deaf to every broadcast of this manager.
            assertEquals(manager.prefix, manager.reportedPrefix);
            listen(manager);
            // Reset on each iteration, since the previous manager's load replaced the service's
            // list.
            service.setPlaylist(playing);
            // One minute old, well inside the DAY limit.
            saveAged(saved, 60000L);
            assertEquals("PLAYLIST_LOADED", run(load(manager, DAY)));
            assertEquals(PlaylistStatus.FRESH, manager.status.apply(app));
            Playlist loaded = manager.playlist.get();
            // isEqualTo compares content: the loaded list is a new object, equal to saved.
            assertTrue(saved.isEqualTo(loaded));
            // The running service took the loaded copy of the list it plays, on the same track.
            assertSame(loaded, service.getPlaylist());
            assertEquals(2, loaded.getCurrentIndex());

            // Two days old against a one-day limit: the file exists but is refused as STALE.
            saveAged(saved, 2 * DAY);
            assertEquals("PLAYLIST_NOT_LOADED:STALE", run(load(manager, DAY)));
            assertEquals(PlaylistStatus.STALE, manager.status.apply(app));
            app.deleteFile(FILE);
            // With the file deleted, the same request answers NOT_FOUND, so the STATUS extra tells
            // the two failures apart.
            assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", run(load(manager, DAY)));
            assertEquals(PlaylistStatus.NOT_FOUND, manager.status.apply(app));
        }
    }

    @Test
    public void cancelStopsALoadUnderWay() throws Exception {
        // A valid saved list is written once under another name; its bytes are what the test later
        // pushes through the pipe.
        new Playlist.PlaylistLoader(built("Audio267308")).save(app, "content.json");
        byte[] content = Files.readAllBytes(app.getFileStreamPath("content.json").toPath());
        for (Manager manager : MANAGERS) {
            listen(manager);
            broadcasts.clear();
            // With no list held, the final assertNull shows that the cancelled load stored
            // nothing.
            manager.setPlaylist.accept(null);
            // A named pipe holds the manager's worker in its read until the test writes the file.
            File pipe = app.getFileStreamPath(FILE);
            // mkfifo fails on an existing path, so whatever the previous manager left under FILE
            // is removed first; exit code 0 proves the pipe exists, which needs mkfifo on the
            // machine running the tests.
            pipe.delete();
            assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
            app.startService(load(manager, DAY));
            Host.runServices();
            // Polls every 5 ms until the worker reports LOADING; on a named pipe, opening for
            // reading blocks until a writer opens it, so the CANCEL below arrives while the load
            // is under way.
            while (manager.status.apply(app) != PlaylistStatus.LOADING) {
                Thread.sleep(5);
            }
            app.startService(intent(manager, "CANCEL"));
            Host.runServices();
            // Writing a valid list releases the worker; it must still report the cancel rather
            // than PLAYLIST_LOADED.
            try (FileOutputStream out = new FileOutputStream(pipe)) {
                out.write(content);
            }
            Host.finishServices();
            // received() rather than run(), because the answers to both requests are read together
            // once finishServices returns.
            assertEquals("ERROR:CANCELLED_LOADING", received());
            assertEquals(PlaylistStatus.CANCELLED_LOADING, manager.status.apply(app));
            assertNull(manager.playlist.get());
        }
    }

    @Test
    public void expandBuildsTheScreenListFetchingItsFeedAndSavesIt() throws Exception {
        StandInServer server = null;
        // Retries the fixed port every 100 ms for up to 101 tries, since another run may still
        // hold it; the BindException from the last try is rethrown.
        for (int tries = 0; server == null; tries++) {
            try {
                server = StandInServer.start(StandInServer.PORT);
            } catch (BindException busy) {
                if (tries == 100) {
                    throw busy;
                }
                Thread.sleep(100);
            }
        }
        try {
            server.putFiles(new File("src/main/assets/audio"));
            AudioService service = Robolectric.buildService(AudioService.class).create().get();
            for (Manager manager : MANAGERS) {
                listen(manager);
                // An expander with only its key set builds a list with that id from no arrays;
                // both the manager and the service hold it, so the checks can see EXPAND replace
                // it in both.
                Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
                template.key = manager.screen + "/playlist";
                manager.setPlaylist.accept(template.build());
                service.setPlaylist(manager.playlist.get());
                // SAVE_AFTER_EXPANDING makes one request answer twice: expanded first, then saved.
                assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", run(expand(manager)));
                assertEquals(PlaylistStatus.SAVED, manager.status.apply(app));

                // Each entry gives a track, except the feed entry, which gives one per file the server holds.
                String[] types = app.getResources().getStringArray(array(manager.screen, "types"));
                Playlist expanded = manager.playlist.get();
                assertEquals(manager.screen + "/playlist", expanded.id);
                assertSame(expanded, service.getPlaylist());
                // For example, five types including one "feed" expect seven items; without a feed
                // entry, one item per type.
                assertEquals(types.length + (java.util.Arrays.asList(types).contains("feed") ? 2 : 0), expanded.size());
                // A fresh loader reads FILE back, proving the save wrote the expanded list.
                Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
                loader.load(app, FILE);
                assertTrue(expanded.isEqualTo(loader.getPlaylist(app)));
            }
            // After the loop, Audio267309's manager still holds the list its screen's arrays
            // expanded into, so its items can be checked by position.
            Playlist podcast = Audio267309_PlaylistManager.getLoadedPlaylist();
            assertEquals("http://127.0.0.1:8765/files/bell.wav", podcast.getItemUri(0));
            assertTrue(podcast.getItem(2).isCacheable());
            assertTrue(podcast.getItem(3).source.isLive());
        } finally {
            server.stop();
        }
    }

    /** The manager's EXPAND request for its screen's arrays, saving to FILE. */
    private Intent expand(Manager manager) {
        // Sends the resource ids of the screen's four arrays, not their contents, and asks for a
        // save to FILE once expanded.
        return intent(manager, "EXPAND").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", array(manager.screen, "files")).putExtra(EXTRA + "TITLES_RES_ID", array(manager.screen, "titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(manager.screen, "descriptions")).putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(manager.screen, "types"));
    }

    @Test
    public void anExpandAfterACancelIsReportedCancelledOnce() throws Exception {
        for (Manager manager : MANAGERS) {
            listen(manager);
            Playlist loaded = built("Audio267243");
            // The list is set first, so the last assertSame shows a cancelled EXPAND left the held
            // object untouched.
            manager.setPlaylist.accept(loaded);
            // Started but not yet handled: the services run only inside run(), after EXPAND is
            // also started, so the cancel comes first and the expand is answered with exactly one
            // ERROR:CANCELLED_EXPANDING.
            app.startService(intent(manager, "CANCEL"));
            assertEquals("ERROR:CANCELLED_EXPANDING", run(expand(manager)));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, manager.status.apply(app));
            assertSame(loaded, manager.playlist.get());
        }
    }

    @Test
    public void saveWithNothingToSaveReportsErrorSaving() throws Exception {
        for (Manager manager : MANAGERS) {
            listen(manager);
            // With no list held, SAVE has nothing to write and must answer ERROR with
            // ERROR_SAVING.
            manager.setPlaylist.accept(null);
            assertEquals("ERROR:ERROR_SAVING", run(intent(manager, "SAVE").putExtra(EXTRA + "FILENAME", FILE)));
            assertEquals(PlaylistStatus.ERROR_SAVING, manager.status.apply(app));
        }
    }

    @Test
    public void maxAgeRuleTakesAnyAgeAtZeroAndRejectsFutureDates() throws Exception {
        Playlist saved = built("Audio267300");
        for (Manager manager : MANAGERS) {
            listen(manager);
            saveAged(saved, 30 * DAY);
            // The intent comes from the manager's own builder with no max age supplied by the
            // test; a 30-day-old file must still load.
            assertEquals("PLAYLIST_LOADED", run(manager.loadIntent.apply(app, FILE)));
            // Dated one minute ahead: although its age is negative, the DAY limit still refuses it
            // as STALE.
            saveAged(saved, -60000L);
            assertEquals("PLAYLIST_NOT_LOADED:STALE", run(load(manager, DAY)));
        }
    }

    @Test
    public void anItemSurvivesParcelling() {
        AudioItem item = built("Audio267244").getItem(1);
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds to the start of the parcel; otherwise createFromParcel would begin reading where
        // writing ended.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.matches(item));
        assertEquals("Bell (download)", copy.title);
        assertEquals("The bell, from the server", copy.description);
        assertTrue(copy.isCacheable() && copy.hasUri() && !copy.isAsset());
    }

    @Test
    public void fileRoundTripKeepsTheListAndItsTimeAndABrokenFileIsAnError() throws Exception {
        // Built with an id and a title, and given an author, so the round trip checks those fields
        // as well as the items.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio267306/playlist", "Kunanta");
        expander.author = "Sample Studio";
        Playlist playlist = expander.withResources(app, R.array.Audio267306_track_files, R.array.Audio267306_track_titles,
                R.array.Audio267306_track_descriptions, R.array.Audio267306_track_types).build();
        // Taken before the save, so the stored timestamp must fall between this and the time after
        // loading.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(app, FILE);
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        Playlist loaded = loader.getPlaylist(app);
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        assertTrue(playlist.isEqualTo(loaded));
        assertEquals("Kunanta", loaded.title);
        assertEquals("Sample Studio", loaded.author);
        assertEquals("The drum, from the server", loaded.getItem(1).description);
        assertTrue(loaded.getItem(2).source.isLive() && loaded.getItem(0).isAsset());

        // A truncated JSON object makes the file unreadable; the load answers ERROR_LOADING, not
        // NOT_FOUND or STALE.
        Files.write(app.getFileStreamPath(FILE).toPath(), "{\"timestamp\": ".getBytes(StandardCharsets.UTF_8));
        // MANAGERS[1] is Audio267243's manager; one manager is enough for the broken-file case.
        listen(MANAGERS[1]);
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", run(load(MANAGERS[1], DAY)));
    }

    @Test
    public void aFeedEntryExpandsIntoItsEpisodes() throws Exception {
        // Started with 0 rather than PORT; every address the test uses comes from server.url().
        StandInServer server = StandInServer.start(0);
        try {
            server.putFile("one.wav", new byte[] {1});
            server.putFile("two.wav", new byte[] {2});
            // One entry in each of the four parallel arrays: file, title, description and type
            // "feed".
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("feed", null)
                    .expand(new String[] {server.url("/feed.xml")}, new String[] {"Feed"}, new String[] {""}, new String[] {"feed"});
            Playlist playlist = expander.build();
            // The feed yields the two files put above, in that order, each titled by its file
            // name, described as "Episode " plus the file name, and cacheable.
            assertEquals(2, playlist.size());
            assertEquals(server.url("/files/two.wav"), playlist.getItemUri(1));
            assertEquals("two.wav", playlist.getItem(1).title);
            assertEquals("Episode one.wav", playlist.getItem(0).description);
            assertTrue(playlist.getItem(0).isCacheable());
            // A feed address the server holds no file for builds null rather than an empty list.
            assertNull(new Playlist.PlaylistExpander("feed", null)
                    .expand(new String[] {server.url("/files/none.xml")}, new String[] {"Feed"}, new String[] {""}, new String[] {"feed"}).build());
        } finally {
            server.stop();
        }
        // Audio267293's arrays count as expandable; Audio267243's, which built() uses as a fixed
        // list elsewhere, do not.
        assertTrue(Playlist.isExpandable(app, R.array.Audio267293_track_types, R.array.Audio267293_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio267243_track_types, R.array.Audio267243_track_files));
    }

    @Test
    public void nextAndPreviousFollowThePlayOrderAndWrapOnlyWhenRepeatingAll() {
        Playlist playlist = built("Audio267243");
        // From a freshly built list, the first manual next lands on index 0, and with the default
        // repeat mode, previous from index 0 stays there.
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, previous from index 0 wraps to the last index, size() - 1.
        playlist.previous();
        assertEquals(playlist.size() - 1, playlist.getCurrentIndex());
        playlist.playbackMode = Playlist.PlaybackMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> visited = new HashSet<Integer>();
        // After shuffling, size() manual nexts must each land on a different index, so one pass
        // visits every track exactly once.
        for (int i = 0; i < playlist.size(); i++) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            visited.add(playlist.getCurrentIndex());
        }
        assertEquals(playlist.size(), visited.size());
    }
}
