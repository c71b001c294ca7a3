/*
 * Handles download requests one at a time on the IntentService worker thread, while onStartCommand
 * records cancels on the main thread as they arrive; that is why the cancel times sit in a
 * concurrent map, whose entries are never removed here. A request stops when its URI's recorded
 * cancel time is at or after its TIMESTAMP extra, and the copy loop checks this before every read
 * and once more at the end. After the target check, a request ends with a broadcast of CANCELLED,
 * DOWNLOADED or ERROR, possibly preceded by DOWNLOADING and PROGRESS.
 */
package com.pelnoren.lagukunanta;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one request after another, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR by local broadcast. Each broadcast carries the request's extras,
 * so AUDIO_CACHE_FILENAME and the autoplay extras go back to the cache service.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.pelnoren.lagukunanta.FileDownloader.";
    private static final String EXTRA = "com.pelnoren.lagukunanta.extra.";

    /** The time of the last cancel for each URI. A download requested no later than that stops. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is noted at once, so that it reaches the download that is running
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            // A cancel without TIMESTAMP counts as Long.MAX_VALUE and so stops every request for
            // that URI, past or future, until a later cancel with a timestamp replaces it.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The comparison is inclusive: a request stamped 1000 is stopped by a cancel stamped 1000 or
     * 1200, but not by one stamped 900.
     */
    private boolean isCancelled(String uri, long requested) {
        Long cancelled = cancelTimes.get(uri);
        return cancelled != null && cancelled >= requested;
    }

    /**
     * Every extra of the request is copied onto the reply, so a receiver can match the reply to
     * its request.
     */
    private Intent broadcast(String what, Intent request) {
        return new Intent(PREFIX + "broadcast." + what).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Intents with an action, such as a cancel that super.onStartCommand also queued, carry no
        // download and are dropped here.
        if (request == null || request.getAction() != null) {
            return;
        }
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        String uri = request.getStringExtra(EXTRA + "FROM_URI");
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // A request without TIMESTAMP gets 0, so any recorded cancel for its URI with a
        // non-negative time stops it.
        long requested = request.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        HttpURLConnection connection = null;
        try {
            // This check runs before connection is set, so the catch below leaves the existing
            // file in place.
            if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                throw new IOException(getString(R.string.download_file_exists, target.getPath()));
            }
            // A request cancelled while it waited in the queue never connects and goes straight to
            // the CANCELLED branch, which still deletes the target.
            if (!isCancelled(uri, requested)) {
                broadcasts.sendBroadcast(broadcast("DOWNLOADING", request));
                connection = (HttpURLConnection) new URL(uri).openConnection();
                String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                // Integer division keeps only the status class: 200 or 206 gives 2 and passes,
                // while 301 or 404 gives 3 or 4 and fails with the code and message.
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                // Parameters and case are dropped, so "Audio/MPEG; charset=x" is compared as
                // "audio/mpeg", and a missing type is compared as "".
                String type = connection.getContentType() == null ? "" : connection.getContentType().split(";")[0].trim().toLowerCase(Locale.ROOT);
                ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (refused != null && refused.contains(type)) {
                    throw new IOException(getString(R.string.download_refused_type, type));
                }
                // This is -1 when the server sends no length; bytes then never equals total, and
                // only the 250 ms clock triggers reports.
                long total = connection.getContentLengthLong();
                long bytes = 0;
                // Starting at 0 makes the first chunk always produce a report.
                long reported = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[16384];
                    // Checking the cancel before each read stops the copy after at most one more
                    // chunk; read returns -1 at end of stream, which ends the loop normally.
                    for (int n; !isCancelled(uri, requested) && (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        bytes += n;
                        // At most four progress reports a second, and always the last one
                        if (bytes == total || System.currentTimeMillis() - reported >= 250) {
                            reported = System.currentTimeMillis();
                            broadcasts.sendBroadcast(broadcast("PROGRESS", request)
                                    .putExtra(EXTRA + "PROGRESS_BYTES", bytes).putExtra(EXTRA + "TOTAL_BYTES", total));
                        }
                    }
                }
            }
            // Checked again so that a cancel arriving during the last read, or while the request
            // was queued, discards the file instead of reporting success.
            if (isCancelled(uri, requested)) {
                target.delete();
                broadcasts.sendBroadcast(broadcast("CANCELLED", request));
            } else {
                broadcasts.sendBroadcast(broadcast("DOWNLOADED", request));
            }
        } catch (IOException | RuntimeException e) {
            // connection is set only after the pre-connect checks pass, so failures before that
            // point leave whatever file was already at the target.
            if (connection != null) {
                target.delete();
            }
            // String.valueOf turns a null message into the text "null", so the extra is always
            // present.
            broadcasts.sendBroadcast(broadcast("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage())));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
