/*
 * Tests AudioCacheService the two ways the app reaches it: intents queued with startService, and
 * direct calls on the instance got by binding. The tests run against a StandInServer that serves a
 * 100000-byte song and an HTML page. setUp resets the map registration and registers a local
 * receiver that records every progress and cache broadcast in `heard`, in arrival order. Queued
 * starts and main-thread work run only while Host.until polls. Each test then checks the recorded
 * broadcasts, the intents Host delivered, the cache map and the files on disk. Most tests call
 * connect() before touching `cache`, since the field stays null until the bound connection has
 * run.
 */
package com.pelnoren.lagukunanta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** The download cache, reached as the screens reach it: by intent and through the bound service. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefixes that take a suffix to form full names; for example SENT + "DOWNLOADED" is the
     * action of the download-finished broadcast, while PROGRESS is already a whole action.
     */
    private static final String EXTRA = "com.pelnoren.lagukunanta.extra.";
    private static final String ACTION = "com.pelnoren.lagukunanta.AudioCache.action.";
    private static final String SENT = "com.pelnoren.lagukunanta.AudioCache.broadcast.";
    private static final String PROGRESS = "com.pelnoren.lagukunanta.FileDownloader.broadcast.PROGRESS";

    /**
     * Filled in setUp with (i * 31) cut to a byte, so a truncated or shifted copy fails
     * assertArrayEquals; for example i = 9 gives 279, stored as 23.
     */
    private final byte[] song = new byte[100000];
    /**
     * Appended on the main thread whenever Host runs the looper; heard() and await() search it
     * from the start, so earlier broadcasts stay visible unless a test clears it.
     */
    private final List<Intent> heard = new ArrayList<Intent>();
    private StandInServer server;
    private AudioCacheService cache;
    private String uri;

    @Before
    public void setUp() throws IOException {
        // A new process: no map is registered yet
        AudioCacheService.registerMap("audio_cache.dat", null);
        for (int i = 0; i < song.length; i++) {
            song[i] = (byte) (i * 31);
        }
        server = StandInServer.start(0);
        server.putFile("song.mp3", song);
        server.putFile("page.html", "<html>sorry</html>".getBytes(StandardCharsets.UTF_8));
        // The song's address; other tests build addresses the same way with server.url.
        uri = server.url("/files/song.mp3");
        IntentFilter filter = new IntentFilter(PROGRESS);
        for (String what : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(SENT + what);
        }
        // IntentFilter matching requires the filter to hold every category an intent carries, so
        // adding DEFAULT lets broadcasts that carry it match as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Binds the cache service and picks its map files as Audio267243 does. */
    private void connect() {
        // Reset so the wait below ends only when this binding connects, which matters when a test
        // calls connect a second time after stopping the service.
        cache = null;
        // Creates the service first, as a first start would. The bind then goes through
        // Host.Binding, which posts onServiceConnected to the main looper, so `cache` stays null
        // until Host.until runs it.
        Host.service(AudioCacheService.class);
        Host.app().bindService(new Intent(Host.app(), AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                cache = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                // The map file is chosen and the screen's old map merged in right at connection,
                // before any test step uses the cache.
                cache.setCurrentFile("audio_cache.dat");
                cache.mergeAndDelete("Audio267243_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        Host.until(() -> cache != null);
    }

    /**
     * Only queues the start; Host.runServices, called from until or await, hands it to
     * onStartCommand. AUTOPLAY is always false here.
     */
    private void send(String action, String track) {
        Host.app().startService(new Intent(ACTION + action, null, Host.app(), AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", track).putExtra(EXTRA + "AUTOPLAY", false));
    }

    /** The first broadcast heard with this action and, if given, this extra; null if none. */
    private Intent heard(String action, String... extra) {
        // Returns the earliest match because `heard` is in arrival order; only extra[0] is
        // checked, and only for presence.
        for (Intent intent : heard) {
            if (intent.getAction().equals(action) && (extra.length == 0 || intent.hasExtra(extra[0]))) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Counts the intents Host delivered to FileDownloader since this test's application began,
     * which is one per download actually started.
     */
    private int downloadsRequested() {
        int n = 0;
        for (Intent intent : Host.deliveredIntents()) {
            n += intent.getComponent().getClassName().equals(FileDownloader.class.getName()) ? 1 : 0;
        }
        return n;
    }

    /** The PendingIntent a screen hands over to play track 2 of its list once it is downloaded. */
    private PendingIntent autoplay() {
        // Asks AudioService to play index 2; it is immutable, so whoever sends it cannot change
        // the extras that playRequests() looks for.
        Intent play = new Intent("com.pelnoren.lagukunanta.audio.action.PLAY", null, Host.app(), AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2);
        return PendingIntent.getService(Host.app(), 1, play, PendingIntent.FLAG_IMMUTABLE);
    }

    private int playRequests() {
        int n = 0;
        for (Intent intent : Host.deliveredIntents()) {
            // Counts delivered PLAY intents for AudioService with TRACK_INDEX 2, the ones that
            // result from sending the PendingIntent of autoplay().
            n += "com.pelnoren.lagukunanta.audio.action.PLAY".equals(intent.getAction())
                    && intent.getComponent().getClassName().equals(AudioService.class.getName())
                    && intent.getIntExtra(EXTRA + "TRACK_INDEX", 0) == 2 ? 1 : 0;
        }
        return n;
    }

    private Intent await(String action) {
        // Fails after ten seconds; a matching broadcast from an earlier step satisfies it at once.
        Host.until(() -> heard(action) != null);
        return heard(action);
    }

    private Intent download(String track) {
        // Starts the download by a direct call rather than an intent, then waits for the end
        // broadcast.
        cache.download(track);
        return await(SENT + "DOWNLOADED");
    }

    @Test
    public void downloadsATrackWithProgressAndFindsItCached() throws IOException {
        connect();
        send("DOWNLOAD", uri);
        String path = await(SENT + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        Intent progress = null;
        // Looks only at broadcasts heard before DOWNLOADED and keeps the last PROGRESS among them,
        // which must report all 100000 of 100000 bytes.
        for (Intent intent : heard.subList(0, heard.indexOf(heard(SENT + "DOWNLOADED")))) {
            progress = intent.getAction().equals(PROGRESS) ? intent : progress;
        }
        assertEquals(song.length, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(song.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertTrue(cache.isCached(uri));
        assertEquals(path, cache.getCachePath(uri));
        // The path must be found both by URI and by the item's stored file name.
        assertEquals(path, cache.getCachePath(cache.getCacheItem(uri).fileName));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
        assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
        // By the time the download has ended, the service has stopped being a foreground service.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadsAndPlays() {
        connect();
        // Passes the autoplay PendingIntent; success shows as one PLAY request reaching
        // AudioService.
        cache.enqueueDownload(uri, false, true, autoplay());
        Host.until(() -> playRequests() == 1);
        assertTrue(cache.isCached(uri));
    }

    @Test
    public void aTrackAlreadyCachedIsNotFetchedAgain() {
        connect();
        String path = download(uri).getStringExtra(EXTRA + "TO_PATH");
        // A second request for a cached track is still accepted, but it must answer
        // ALREADY_IN_CACHE with the same path and start no second FileDownloader.
        assertTrue(cache.enqueueDownload(uri, false, true, autoplay()));
        assertEquals(path, await(SENT + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(1, downloadsRequested());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void refusesAnHtmlPageAndAMissingFile() {
        connect();
        // One page the server answers with HTML, and one it does not have; the message must
        // mention "text/html" or "404" in turn.
        for (String page : new String[] {"/files/page.html", "/files/gone.mp3"}) {
            // Cleared so that the ERROR found belongs to this page and not to the one before.
            heard.clear();
            String track = server.url(page);
            send("DOWNLOAD", track);
            // Waits for an ERROR that carries a message; an ERROR without ERROR_MESSAGE does not
            // end the wait.
            Host.until(() -> heard(SENT + "ERROR", EXTRA + "ERROR_MESSAGE") != null);
            Intent error = heard(SENT + "ERROR", EXTRA + "ERROR_MESSAGE");
            assertEquals(track, error.getStringExtra(EXTRA + "FILE"));
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE"), error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(page.endsWith("html") ? "text/html" : "404"));
            assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(track).state);
            assertFalse(cache.isCached(track));
            // A failed item still yields a path, but nothing may be left at it.
            assertFalse(new File(cache.getCachePath(track)).exists());
            assertTrue(shadowOf(cache).isForegroundStopped());
        }
    }

    @Test
    public void cancelsADownloadUnderWay() {
        connect();
        // Between hold and release the transfer has started, as shown by a PROGRESS broadcast and
        // the DOWNLOADING state, so the cancel lands while a download is under way.
        server.hold();
        cache.download(uri);
        await(PROGRESS);
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getCacheItem(uri).state);
        cache.cancelDownload(uri);
        // Runs any service starts and main-thread work the cancel queued before the server lets
        // the transfer go on.
        Host.runServices();
        server.release();
        Host.until(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getCachePath(uri)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deletesACachedFile() {
        connect();
        String path = download(uri).getStringExtra(EXTRA + "TO_PATH");
        // Delete by intent; DELETED carries the path that was removed.
        send("DELETE", uri);
        assertEquals(path, await(SENT + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void theMapIsSavedAndLoadedAgainAcrossARestart() {
        connect();
        String path = download(uri).getStringExtra(EXTRA + "TO_PATH");
        // The map must be written before the service is stopped, or the reload would find nothing.
        await(SENT + "SAVED");
        Host.stop(AudioCacheService.class);
        // Cleared as a new process would be, so the second connect can only learn the track from
        // the saved file.
        AudioCacheService.registerMap("audio_cache.dat", null);
        connect();
        await(SENT + "LOADED");
        assertTrue(cache.isCached(uri));
        assertEquals(path, cache.getCachePath(uri));
    }

    @Test
    public void aChangeMadeWhileTheMapIsBeingSavedIsSavedLater() throws Exception {
        connect();
        download(uri);
        // The download's end starts a save; holding the map keeps the saver from writing it until the start is handed on.
        File file = Host.app().getFileStreamPath("audio_cache.dat");
        // The service map's monitor is held while the save start is delivered, so the saver cannot
        // take the map until this block ends.
        synchronized (AudioCacheService.getMap("audio_cache.dat")) {
            Host.runServices();
        }
        // Polls until the file exists and ends with a newline, meaning the save has written a
        // whole file.
        while (!file.exists() || !new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).endsWith("\n")) {
            Thread.sleep(5);
        }
        Thread.sleep(5);
        // Written, but its SAVED not yet heard: the item changes now.
        cache.setStatus(uri, CacheItem.CacheState.READY);
        await(SENT + "SAVED");
        Host.stop(AudioCacheService.class);
        // Joins the worker threads of the destroyed IntentServices, so a later save that is still
        // running finishes writing before the map is read again.
        Host.finishServices();
        AudioCacheService.registerMap("audio_cache.dat", null);
        connect();
        await(SENT + "LOADED");
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(uri).state);
    }

    @Test
    public void aLegacyScreenMapIsMergedAndDeleted() throws IOException {
        AudioCacheMap legacy = new AudioCacheMap(null);
        String path = legacy.newPath(uri);
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), song);
        legacy.setPath(uri, path);
        legacy.setPinned(uri, true);
        legacy.setState(uri, CacheItem.CacheState.DOWNLOADED);
        // A different name from the file connect merges, so this map survives connect and is
        // merged only by the explicit call below.
        File legacyFile = Host.app().getFileStreamPath("Audio267244_cache.dat");
        legacy.write(legacyFile);
        connect();
        // An entry already in the service's map must survive the merge next to the merged one.
        cache.setPinned("http://elsewhere/other.mp3", true);
        cache.mergeAndDelete("Audio267244_cache.dat");
        Host.until(() -> cache.isCached(uri) && !legacyFile.exists());
        assertEquals(path, cache.getCachePath(uri));
        assertTrue(cache.isCached("http://elsewhere/other.mp3"));
    }

    @Test
    public void recordsMadeBeforeAMapFileIsPickedAreKept() {
        // Sent before any binding: the service is created by the start and records the download
        // before setCurrentFile is called, and connect must keep that record.
        send("DOWNLOAD", uri);
        await(SENT + "DOWNLOADED");
        connect();
        assertTrue(cache.isCached(uri));
    }

    @Test
    public void aDamagedMapFileIsAnErrorAndTheServiceGoesOn() throws IOException {
        // A map line without a tab; loading it must broadcast ERROR, and the service must still
        // download afterwards.
        try (FileOutputStream out = new FileOutputStream(Host.app().getFileStreamPath("audio_cache.dat"))) {
            out.write("no\ttabs here\n".getBytes(StandardCharsets.UTF_8));
        }
        connect();
        await(SENT + "ERROR");
        download(uri);
        assertTrue(cache.isCached(uri));
    }

    @Test
    public void mapPathsResolveUrisAndStoredNamesAndNewPathsAreFree() throws IOException {
        // newPath gives an .mp3 path not yet taken; once a file exists there, the next call must
        // give a different path.
        AudioCacheMap map = new AudioCacheMap(null);
        String first = map.newPath(uri);
        assertTrue(first.endsWith(".mp3"));
        new File(first).getParentFile().mkdirs();
        assertTrue(new File(first).createNewFile());
        assertNotEquals(first, map.newPath(uri));
        map.setState(uri, CacheItem.CacheState.QUEUED);
        assertEquals("", map.getPath(uri));
        map.setPath(uri, first);
        assertEquals(first, map.getPath(uri));
        // Both the URI and the stored file name lead to the same path.
        assertEquals(first, map.getPath(map.getItem(uri).fileName));
    }
}
