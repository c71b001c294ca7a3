/*
 * Keeps the download records in memory in insertion order, so write() saves them in the order they
 * were first seen. obtain creates a record on first write; reads use items.get or getItem and
 * never add one. Every use of items is under this map's monitor, and setState calls its listener
 * only after leaving it. read and write define the tab-separated file format shared by the loader,
 * saver and updater services.
 */
package com.pelnoren.lagukunanta;

import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's records, one per track URI. Downloaded copies sit in getDirectory() and a
 * record keeps only the copy's file name, so getPath resolves a URI and a stored file name alike.
 * The map file holds one line per record: URI, state, pinned, file name and progress, tab
 * separated.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onDeleteResult(String uri, String path, boolean erased);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    CacheStatusListener statusListener;
    CacheDeleteListener deleteListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Get-or-create. Every caller holds the monitor except read, whose map is not yet shared.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /** The other map's records win over this map's. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            // The CacheItem objects are shared, not copied, so later changes through either map
            // show in both.
            items.putAll(other.items);
        }
    }

    public synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.pinned;
    }

    public void setState(String uri, CacheItem.CacheState state) {
        CacheStatusListener listener;
        synchronized (this) {
            CacheItem item = obtain(uri);
            // An unchanged state returns early, so listeners hear only real changes.
            if (item.state == state) {
                return;
            }
            item.state = state;
            listener = statusListener;
        }
        // The listener is called outside the lock, so its code never runs while holding this map's
        // monitor.
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        // An unknown URI reports CacheItem.empty()'s state and adds no record.
        return getItem(uri).state;
    }

    public synchronized void setPinned(String uri, boolean pinned) {
        obtain(uri).pinned = pinned;
    }

    /** The absolute path of a record's copy ("" if it has none), or of a stored file name. */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // A key with no record is taken as a file name itself, so getPath("abc-0.mp3") gives
        // audio_cache/abc-0.mp3 under the files dir. A record with a null or empty name yields "".
        String name = item != null ? item.fileName : key;
        return name == null || name.isEmpty() ? "" : new File(getDirectory(), name).getPath();
    }

    public synchronized void setPath(String uri, String path) {
        // Only the file name is kept; getPath rebuilds the full path under getDirectory().
        obtain(uri).fileName = new File(path).getName();
    }

    /** A path in the cache directory where no file is yet, keeping the URI's file extension. */
    public String newPath(String uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        String suffix = extension.isEmpty() ? "" : "." + extension;
        File file;
        int n = 0;
        do {
            // For a URI ending in .mp3 the first try is <hex>-0.mp3, then <hex>-1.mp3 if that
            // exists; a URI without an extension gets no suffix. The directory is not created
            // here.
            file = new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "-" + n++ + suffix);
        } while (file.exists());
        return file.getPath();
    }

    public String getDirectory() {
        // Reached through the application context, so no caller context is needed.
        return new File(AndromoApplication.getAppContext().getFilesDir(), "audio_cache").getPath();
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /** Sets the stored playback position of a known record. */
    public synchronized void setProgress(String uri, int progress) {
        CacheItem item = items.get(uri);
        if (item != null) {
            item.progress = progress;
        }
    }

    static AudioCacheMap read(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                // The -1 limit keeps trailing empty fields, so a record with an empty file name
                // still has five. A repeated URI overwrites the earlier line's values.
                String[] field = line.split("\t", -1);
                CacheItem item = map.obtain(field[0]);
                item.state = CacheItem.CacheState.valueOf(field[1]);
                item.pinned = Boolean.parseBoolean(field[2]);
                item.fileName = field[3];
                item.progress = Integer.parseInt(field[4]);
            }
        }
        return map;
    }

    synchronized void write(File file) throws IOException {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.write(entry.getKey() + "\t" + item.state.name() + "\t" + item.pinned + "\t" + item.fileName + "\t" + item.progress + "\n");
            }
        }
    }
}
