/*
 * Tests the metadata tasks and the status page parser under Robolectric. The RemoteInfoTask
 * listener and the TrackInfoCallback both append to the one reports list. Each task test reads its
 * outcome from that list after finish has waited for the lookup and run the main thread's queue.
 * The parse tests call the static parser directly on page text.
 */
package com.pelnoren.lagukunanta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /** What the running task reported, in order. */
    private final List<Object> reports = new ArrayList<Object>();

    private final RemoteInfoTask.Listener listener = new RemoteInfoTask.Listener() {
        public void onResult(StreamInfo info) {
            reports.add(info);
        }

        public void onError(String url, int code) {
            reports.add(url);
            reports.add(code);
        }
    };

    /**
     * A null info is added as a null entry, which localInfo then returns as null.
     */
    private final TrackInfoCallback callback = info -> reports.add(info);

    /** Waits for the task's lookup, then runs its report on the main thread. */
    private void finish(MetadataTask<?, ?> task) throws Exception {
        // Waiting comes first so the main thread is idled only after the lookup is done, and at
        // most 10 seconds are spent waiting.
        task.get(10, TimeUnit.SECONDS);
        Host.idle();
    }

    private static String tags(TrackInfo info) {
        // Nulls show as the word null, so a missing album gives "Evening|Sari|null|2019".
        return info.title + "|" + info.artist + "|" + info.album + "|" + info.year;
    }

    private TrackInfo localInfo(String path) throws Exception {
        LocalInfoTask task = new LocalInfoTask(callback);
        task.execute(new String[] { path });
        finish(task);
        assertEquals(1, reports.size());
        // Removing the report leaves the list empty again, so one test can call this twice and
        // still expect exactly one entry each time.
        return (TrackInfo) reports.remove(0);
    }

    @Test
    public void liveStreamInfoComesFromItsServersStatusPage() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            server.putFile("Morning Song.mp3", new byte[64]);
            // The stream is read once and closed, which is why the expected counts below are 0
            // current but 1 unique and 1 peak listener.
            try (InputStream stream = new URL(server.url("/stream")).openStream()) {
                stream.readAllBytes();
            }
            RemoteInfoTask task = new RemoteInfoTask(listener);
            task.execute(new String[] { server.url("/stream") });
            finish(task);
        } finally {
            server.stop();
        }
        assertEquals(1, reports.size());
        StreamInfo info = (StreamInfo) reports.get(0);
        assertNotEquals(0, info.status);
        assertEquals("0 1 1 32 128", info.currentListeners + " " + info.uniqueListeners + " " + info.peakListeners
                + " " + info.maxListeners + " " + info.bitrate);
        assertEquals("Morning Song.mp3", info.getSongTitle());
    }

    @Test
    public void streamServerDownReportsErrorThenEmptyInfo() throws Exception {
        StandInServer server = StandInServer.start(0);
        String stream = server.url("/stream");
        // The server is stopped before the task runs, so the fetch fails: the expected reports are
        // the URL and ERROR_FETCH from onError, then an empty StreamInfo from onResult.
        server.stop();
        RemoteInfoTask task = new RemoteInfoTask(listener);
        task.execute(stream);
        finish(task);
        assertEquals(Arrays.asList(stream, RemoteInfoTask.ERROR_FETCH, StreamInfo.empty()), reports);
    }

    @Test
    public void assetTagsAreRead() throws Exception {
        Host.assetTags("audio/bell.wav", "Morning", "Sari", "Pagi", "2018");
        AssetInfoTask task = new AssetInfoTask(callback);
        task.execute(Host.app().getAssets().openFd("audio/bell.wav"));
        finish(task);
        assertEquals("Morning|Sari|Pagi|2018", tags((TrackInfo) reports.get(0)));
    }

    @Test
    public void localFileTagsAreRead() throws Exception {
        File file = File.createTempFile("song", ".mp3");
        Host.tags(file.getPath(), "Evening", "Sari", null, "2019");
        assertEquals("Evening|Sari|null|2019", tags(localInfo(file.getPath())));
    }

    @Test
    public void fileWithNoTagsGivesEmptyInfoAndNonMediaGivesNull() throws Exception {
        File file = File.createTempFile("song", ".mp3");
        // A file with no tags still gives a TrackInfo with all four fields null; after
        // Host.notMedia for the same path the callback gets null.
        assertEquals("null|null|null|null", tags(localInfo(file.getPath())));
        Host.notMedia(file.getPath());
        assertNull(localInfo(file.getPath()));
    }

    @Test
    public void statusPageFieldsAreReadInShoutcastOrder() {
        // Fields run current listeners, status, peak, max, unique, bitrate, then the title, so
        // "3,1,7,50,5,96,..." gives 3 current, status 1, 7 peak, 50 max, 5 unique, 96 bitrate, and
        // the title keeps its commas.
        StreamInfo info = RemoteInfoTask.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<BODY>\n3,1,7,50,5,96,Sari, Dewi - Pagi, Siang\n</body></html>");
        assertEquals("3 1 7 50 5 96", info.currentListeners + " " + info.status + " " + info.peakListeners + " "
                + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate);
        assertEquals("Sari, Dewi - Pagi, Siang", info.getSongTitle());
        // A trailing comma with nothing after it gives an empty title, not null.
        info = RemoteInfoTask.parse("<html><body>0,0,0,32,0,0,</body></html>");
        assertEquals(0, info.status);
        assertEquals("", info.getSongTitle());
    }

    @Test
    public void pagesThatAreNotStatusPagesGiveNoInfo() {
        // Text with no html body, only six fields, a non-numeric field or no field line at all
        // gives null.
        assertNull(RemoteInfoTask.parse("0,1,0,32,0,128,song"));
        assertNull(RemoteInfoTask.parse("<html><body>0,1,0,32,0,128</body></html>"));
        assertNull(RemoteInfoTask.parse("<html><body>0,1,0,32,x,128,song</body></html>"));
        assertNull(RemoteInfoTask.parse("<html><body><h1>Not Found</h1></body></html>"));
    }
}
