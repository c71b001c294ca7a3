package com.pelnoren.lagukunanta;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one AudioCacheMap as the active cache, named by currentFile. It starts loader, saver,
 * updater and downloader services and keeps its state in step with their local broadcasts.
 * activeCount and downloadingUris together decide when the service can leave foreground mode.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    private static final String BROADCAST_PREFIX = "com.pelnoren.lagukunanta.AudioCache.broadcast.";
    private static final String PREFS_NAME = "AudioCacheService";
    private static final String NOTIFICATION_CHANNEL = "audio_cache";

    private static final String EXTRA_PREFIX = "com.pelnoren.lagukunanta.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILE = EXTRA_PREFIX + "FILE";
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = EXTRA_PREFIX + "KEY";
    private static final String EXTRA_PATH = EXTRA_PREFIX + "PATH";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    private static final String EXTRA_MERGE_AND_DELETE = EXTRA_PREFIX + "MERGE_AND_DELETE";
    private static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";
    private static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";
    private static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";

    /**
     * Static, so registered maps outlive any one service instance. Services that are handed only a
     * file name can reach the map through getMap.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Holds the URIs this service enqueued itself. Only those URIs reduce activeCount when they
     * finish, are cancelled or fail. The field is null whenever the set would be empty.
     */
    private Set<String> downloadingUris;
    /**
     * Incremented by enqueueDownload and decremented by finishDownload. It is clamped to zero, and
     * reaching zero saves the cache and leaves foreground mode.
     */
    private int activeCount;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    LocalBroadcastManager broadcastManager;

    /**
     * An empty string means no file is current. In that state saves are skipped and the first
     * setCurrentFile merges the existing map.
     */
    private String currentFile = "";
    /**
     * A file waiting for the current save to end. Each saver outcome starts its load, and a direct
     * startLoader clears it.
     */
    private String pendingFile = "";
    /**
     * Guards against starting a second load of the same file. It is reset to "" when the load ends
     * or the receiver is registered.
     */
    private String loadingFile;
    /**
     * Guards against starting a second save of the same file. Saver broadcasts for any other name
     * are ignored.
     */
    private String savingFile;

    /**
     * Changes and saves are tracked as wall-clock times. The cache counts as changed only while
     * lastChangeTime is strictly later than lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /** When the save of savingFile started; a change after it is not in that save. */
    private long savingStartTime;

    // Listener for cache status changes
    private CacheStatusListener listener;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private static final String ACTION_PREFIX_AUDIOCACHE
            = "com.pelnoren.lagukunanta.AudioCache.action.";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String STATUS_CHANGED = BROADCAST_PREFIX + "STATUS_CHANGE";

    private static final String ACTION_START = ACTION_PREFIX_AUDIOCACHE + "START";
    private static final String ACTION_DOWNLOAD = ACTION_PREFIX_AUDIOCACHE + "DOWNLOAD";
    private static final String ACTION_DELETE = ACTION_PREFIX_AUDIOCACHE + "DELETE";
    private static final String ACTION_SAVE_CACHE = ACTION_PREFIX_AUDIOCACHE + "SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = ACTION_PREFIX_AUDIOCACHE + "LOAD_CACHE";
    private static final String ACTION_SET_ITEM = ACTION_PREFIX_AUDIOCACHE + "SET_ITEM";

    /**
     * Associates a map with a file name. A null map removes the entry, and a null or empty name
     * does nothing.
     */
    public static void registerMap(String name, AudioCacheMap acm) {
        if (name != null && name.length() > 0) {
            // If the registry has not been created, do so
            if (cacheRegistry == null) {
                // The registry is created lazily on the first registration. A ConcurrentHashMap
                // allows lookups from other threads.
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (acm != null) {
                    // Register the entry
                    cacheRegistry.put(name, acm);
                } else {
                    cacheRegistry.remove(name);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getMap(String name) {
        AudioCacheMap rc = null;
        if (name != null && name.length() > 0) {
            if (cacheRegistry != null) {
                rc = cacheRegistry.get(name);
            }
        }
        return rc;
    }

    /**
     * Records that the cache file for this name is absent. mergeAndDelete checks this flag and
     * does not try to load that file again.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply writes asynchronously, so the flag is visible in memory at once but
                    // may reach disk later.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts a save only when a map is given and the same name is not already being saved. The map
     * is registered first because the saver receives only the name.
     */
    private void startSaver(String name, AudioCacheMap cache) {

        if (name != null && name.length() > 0) {

            // Make sure we have data and that the file is not already being saved
            if (cache != null && !name.equals(savingFile)) {

                // Get an intent to start the cache saver service
                Intent saver = new Intent(this, AudioCacheSaver.class);

                // Register it
                registerMap(name, cache);

                // Indicate the cache file to be saved
                saver.putExtra(EXTRA_FILENAME, name);

                // Remember the name of the file that we are saving
                savingFile = name;
                savingStartTime = System.currentTimeMillis();

                // Start the service to save the file to disk
                ContextCompat.startForegroundService(this, saver);
            }
        }
    }

    /**
     * Starts a load unless the same name is already loading. A completed load is applied only
     * while the name is still currentFile.
     */
    void startLoader(String name) {
        if (name != null && name.length() > 0) {

            // Make sure the file is not already being loaded
            if (!name.equals(loadingFile)) {
                // Get an intent to start the cache loader service
                Intent loader = new Intent(this, AudioCacheLoader.class);

                // Indicate the cache to be loaded
                loader.putExtra(EXTRA_FILENAME, name);

                // Remember the name of the file being loaded
                loadingFile = name;

                // Start the service to load the cache for the file
                startService(loader);

                // If this was flagged as a pending cache, unflag it
                if (name.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Makes the named file current. With no registered map, the current map when merging, else a
     * fresh map, is registered and a load is started to fill it. Otherwise the registered map
     * takes over, optionally merging the current map's data into it first. currentFile is set
     * last.
     */
    private void activateFile(String name, boolean merge) {
        // Get the cache for the file
        AudioCacheMap cache = getMap(name);

        // If we do not have anything for this file
        if (cache == null) {
            // Create a new cache map unless the current one is to be merged
            if (!merge || this.cache == null) {
                this.cache = new AudioCacheMap(deleteListener);
            }
            // Listen to its status changes
            this.cache.statusListener = statusListener;
            // Register it
            registerMap(name, this.cache);
            // Initiate a load operation to populate the new map
            startLoader(name);
        } else {

            // Register the map and its listener
            cache.deleteListener = deleteListener;
            // Listeners are attached so deletions and state changes of the adopted map reach this
            // service's broadcasts.
            cache.statusListener = statusListener;

            // Do we need to merge from the current map
            if (merge && this.cache != null && cache != this.cache) {
                // Merge the current cache data into the new map
                cache.mergeFrom(this.cache);
            }

            // Switch the map
            this.cache = cache;
        }

        // Indicate which file is now current
        this.currentFile = name;
    }

    /**
     * When both times are equal, the cache counts as unchanged, for example before any change or
     * save.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Reacts to saver outcomes for savingFile only. Each outcome clears savingFile before any
     * pending load starts.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pelnoren.lagukunanta.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String name = intent.getStringExtra(EXTRA_FILENAME);
                if (name != null && name.equals(savingFile)) {

                    // The map was saved as it stood when the save started
                    lastSaveTime = savingStartTime;

                    // Broadcast the status change to any listeners
                    Intent msg = new Intent();
                    // Only a successful save advances lastSaveTime. After a cancel or an error,
                    // isChanged stays true, so the next saveIfChanged tries again.
                    msg.setAction(BROADCAST_PREFIX + "SAVED");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra(EXTRA_FILENAME, name);
                    broadcastManager.sendBroadcast(msg);

                    // Indicate we are not saving any file
                    savingFile = "";

                    // If there is a file waiting to be loaded
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // Load the file
                        startLoader(pendingFile);
                        // Remove the flag
                        pendingFile = "";
                    }
                }

            } else if ("com.pelnoren.lagukunanta.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String name = intent.getStringExtra(EXTRA_FILENAME);
                // A cancelled save broadcasts CANCELLED and releases the saving slot, but keeps
                // the change time.
                if (name != null && name.equals(savingFile)) {

                    // Broadcast to any listeners the file save was cancelled
                    broadcastCancelled(name);

                    // Indicate we are not saving any file
                    savingFile = "";

                    // If there is a file waiting to be loaded
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // Load the file
                        startLoader(pendingFile);
                        // Remove the flag
                        pendingFile = "";
                    }
                }

            } else if ("com.pelnoren.lagukunanta.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                // Get the name of the file whose save failed
                final String name = intent.getStringExtra(EXTRA_FILENAME);
                // A failed save is reported without a file name.
                if (name != null && name.equals(savingFile)) {
                    // Broadcast an error to any listeners
                    broadcastErrorNoFile();

                    // Indicate we are not saving any file
                    savingFile = "";

                    // If there is a file waiting to be loaded
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // Load the file
                        startLoader(pendingFile);
                        // Remove the flag
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Reacts to loader outcomes. A result flagged as merge-and-delete goes through switchCache.
     * Any other result applies only to currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.pelnoren.lagukunanta.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                // Get the name of the file that has been loaded
                final String name = intent.getStringExtra(EXTRA_FILENAME);
                // A LOADED broadcast with a null or empty name is dropped.
                if (name != null && name.length() > 0) {

                    // Is this a merge and delete operation?
                    final boolean mergeAndDelete
                            = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                    // Do we need to perform a merge and delete?
                    if (mergeAndDelete) {
                        // Merge the current cache into the loaded one and delete its file
                        if (switchCache(name)) {
                            // Indicate the cache map has been changed
                            lastChangeTime = System.currentTimeMillis();
                            // Broadcast that the map has been loaded
                            broadcastLoaded(name);
                        }
                    } else if (name.equals(currentFile)) {
                        // Activate the loaded file
                        activateFile(name, true);
                        // If the file is no longer pending to be loaded
                        if (name.equals(pendingFile)) {
                            // Clear the pending file
                            pendingFile = "";
                        }
                        // Indicate the cache map has been changed
                        lastChangeTime = System.currentTimeMillis();
                        // Broadcast that the map has been loaded
                        broadcastLoaded(name);
                        // Indicate we have finished loading that file
                        loadingFile = "";
                    } else if (name.equals(loadingFile)) {
                        // The file is no longer current: its result is dropped, and a later load may start
                        loadingFile = "";
                    }
                }
            } else if ("com.pelnoren.lagukunanta.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Get the name of the file that has been cancelled
                final String name = intent.getStringExtra(EXTRA_FILENAME);
                // Only the file being loaded can be cancelled. Stale cancels for other names are
                // ignored.
                if (name != null && name.equals(loadingFile)) {
                    broadcastCancelled(name);
                    loadingFile = "";
                }
            } else if ("com.pelnoren.lagukunanta.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                // Get the name of the file that failed loading
                final String name = intent.getStringExtra(EXTRA_FILENAME);

                // In merge-and-delete mode a missing file is only recorded, and no error is shown.
                // loadingFile is not involved in that mode.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    // If we were attempting to load the file in order to delete it
                    markNotFound(AudioCacheService.this, name);
                } else if (name != null && name.equals(loadingFile)) {

                    // Broadcast an error with no file associated
                    broadcastErrorNoFile();

                    // Indicate we are not loading any file
                    loadingFile = "";
                }

            } else if ("com.pelnoren.lagukunanta.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                // Get the name of the file whose load failed
                final String name = intent.getStringExtra(EXTRA_FILENAME);

                // Errors in merge-and-delete mode are ignored completely.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    // If we were not attempting to load the file in order to delete it
                    if (name != null && name.equals(loadingFile)) {
                        // Broadcast an error with no file associated
                        broadcastErrorNoFile();
                        // Indicate we are not loading any file
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. forCurrent is true only when the download was queued while
     * the current file was the same as now, because enqueueDownload stamps currentFile into the
     * request. A download for another file is still reflected here if the current map tracks the
     * URI. In the DOWNLOADED branch, checkQueue is computed before removeDownloading, since
     * removing the URI would make isQueued false.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the action to take
            String action = intent.getAction();

            // Get the filename in use when the operation was initiated
            final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);

            // Indicate if this was initiated for the current cache
            final boolean forCurrent = (filename != null && filename.equals(currentFile));

            // If this is a downloading notification
            if ("com.pelnoren.lagukunanta.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                // Get the URI of the file being downloaded
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);

                // Detect invalid calls
                if (uri != null && uri.length() > 0) {

                    // If the download is for the current cache or the item is tracked by it
                    if (forCurrent || cache.isTracked(uri)) {

                        // Get the filename
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);

                        // Indicate that the item is being downloaded
                        cache.setState(uri, CacheItem.CacheState.DOWNLOADING);

                        // Add this URI to the list of files being downloaded
                        addDownloading(uri);

                        // Broadcast that the file is being downloaded
                        Intent msg = new Intent();
                        msg.setAction(BROADCAST_PREFIX + "DOWNLOADING");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        msg.putExtra(EXTRA_FROM_URI, uri);
                        msg.putExtra(EXTRA_TO_PATH, path);
                        broadcastManager.sendBroadcast(msg);
                    }
                }
            }

            // If the operation has been completed
            if ("com.pelnoren.lagukunanta.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                // Get the URI of the file being downloaded
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);

                // Detect invalid calls
                if (uri != null && uri.length() > 0) {

                    // If the download is for the current cache or the item is tracked by it
                    if (forCurrent || cache.isTracked(uri)) {

                        // Get the filename
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);

                        // Indicate that the file has been pinned and downloaded
                        cache.setPinned(uri, true);
                        cache.setState(uri, CacheItem.CacheState.DOWNLOADED);

                        // If this was an autoplay operation (for another file, the updater's SAVED plays it)
                        if (forCurrent && intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            // Get the action to perform
                            PendingIntent autoplay
                                    = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            // If we have data
                            if (autoplay != null) {
                                // Play the file
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException cex) {
                                    // Ignore
                                }
                            }
                        }

                        // Detect a download that was not queued by this cache
                        boolean checkQueue = forCurrent || isQueued(uri);

                        // No longer a downloading file
                        removeDownloading(uri);

                        // Broadcast file saved event
                        broadcastDownloaded(uri, path);

                        // If we need to check the number of queued operations
                        if (checkQueue) {
                            // Reduce the number of queued operations
                            finishDownload();
                        }
                    }

                    // If the download was not queued for this cache
                    if (!forCurrent) {
                        // Get the path where the audio file has been stored
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Start a cache updater
                        startUpdater(filename, uri, path, intent);
                    }
                }

                // If this is a progress notification
            } else if ("com.pelnoren.lagukunanta.FileDownloader.broadcast.PROGRESS".equals(action)) {

                // Get the URI
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);

                // Detect invalid calls
                if (uri != null && uri.length() > 0) {

                    // If the download is for the current cache or the item is tracked by it
                    if (forCurrent || cache.isTracked(uri)) {

                        // Both counts default to 0 when missing. They are cast to int below, so
                        // they stay exact only up to Integer.MAX_VALUE bytes.
                        long bytes = intent.getLongExtra("com.pelnoren.lagukunanta.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.pelnoren.lagukunanta.extra.TOTAL_BYTES", 0L);

                        String name = "";
                        // Show the progress in the notification bar
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (path != null) {
                            name = fileNameOf(path);
                        }
                        // The shared builder is changed in place, so this content text stays until
                        // the next update replaces it.
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) total, (int) bytes, false)
                                .build();
                        // Uses the same id as startForeground, so progress updates replace the
                        // foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

                // If the operation has been cancelled
            } else if ("com.pelnoren.lagukunanta.FileDownloader.broadcast.CANCELLED".equals(action)) {

                // Get the URI
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);

                // Detect invalid calls
                if (uri != null && uri.length() > 0) {

                    // If the download is for the current cache or the item is tracked by it
                    if (forCurrent || cache.isTracked(uri)) {

                        // Indicate that the file has been cancelled
                        cache.setState(uri, CacheItem.CacheState.CANCELLED);

                        // Detect a download that was not queued by this cache
                        boolean checkQueue = forCurrent || isQueued(uri);

                        // No longer a downloading file
                        if (checkQueue) {
                            // A URI this service did not enqueue leaves activeCount unchanged.
                            removeDownloading(uri);
                            // Reduce the number of queued operations
                            finishDownload();
                        }
                    }
                }

                // If the operation has failed
            } else if ("com.pelnoren.lagukunanta.FileDownloader.broadcast.ERROR".equals(action)) {

                // Get the URI
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);

                // Detect invalid calls
                if (uri != null && uri.length() > 0) {

                    // If the download is for the current cache or the item is tracked by it
                    if (forCurrent || cache.isTracked(uri)) {

                        // Indicate that the download has failed
                        cache.setState(uri, CacheItem.CacheState.ERROR);

                        // Get the error message
                        final String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                        // A non-empty message is sent with the URI. Otherwise the error goes out
                        // without a file name.
                        if (msg != null && msg.length() > 0) {
                            // Broadcast an error carrying the message
                            Intent m = new Intent();
                            m.setAction(BROADCAST_ERROR);
                            m.addCategory(Intent.CATEGORY_DEFAULT);
                            m.putExtra(EXTRA_ERROR_MESSAGE, msg);
                            m.putExtra(EXTRA_FILE, uri);
                            broadcastManager.sendBroadcast(m);

                        } else {
                            // Broadcast an error without file name
                            broadcastErrorNoFile();
                        }

                        // Detect a download that was not queued by this cache
                        boolean checkQueue = forCurrent || isQueued(uri);

                        // No longer a downloading file
                        if (checkQueue) {
                            removeDownloading(uri);
                            // Reduce the number of queued operations
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to updater outcomes, which follow downloads finished for a file that was not current.
     * DOWNLOADED is broadcast either way. activeCount drops only if this service queued the URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.pelnoren.lagukunanta.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Get the URI
                final String uri = intent.getStringExtra(EXTRA_KEY);

                // Detect invalid calls
                if (uri != null && uri.length() > 0) {
                    // Get the path
                    String path = intent.getStringExtra(EXTRA_PATH);
                    // If this was an autoplay operation
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        // Get the action to perform
                        PendingIntent autoplay
                                = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        // If we have data
                        if (autoplay != null) {
                            // Play the file
                            try {
                                // A cancelled PendingIntent is ignored, so a failed autoplay does
                                // not keep the item from being marked as saved.
                                autoplay.send();
                            } catch (PendingIntent.CanceledException cex) {
                                // Ignore
                            }
                        }
                    }
                    // If the URI is still in the file list of operations
                    if (isQueued(uri)) {
                        // No longer a downloading file
                        removeDownloading(uri);
                        // Broadcast file saved event
                        broadcastDownloaded(uri, path);
                        // Reduce the number of queued operations
                        finishDownload();
                    } else {
                        // Broadcast file saved event
                        broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.pelnoren.lagukunanta.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Get the URI
                final String uri = intent.getStringExtra(EXTRA_KEY);
                // Detect invalid calls
                if (uri != null && uri.length() > 0) {
                    // If the URI is still in the file list of operations
                    if (isQueued(uri)) {
                        // No longer a downloading file
                        removeDownloading(uri);
                        // Reduce the number of queued operations
                        finishDownload();
                    }
                }
            } else if ("com.pelnoren.lagukunanta.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Get the URI
                final String uri = intent.getStringExtra(EXTRA_KEY);
                // Detect invalid calls
                if (uri != null && uri.length() > 0) {
                    // If the URI is still in the file list of operations
                    if (isQueued(uri)) {
                        // No longer a downloading file
                        removeDownloading(uri);
                        // Reduce the number of queued operations
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Every item state change in the active map marks the cache as changed. The state is broadcast
     * by its enum name and also passed to the optional listener.
     */
    private CacheStatusListener statusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheState state) {
            // Notify status has changed
            lastChangeTime = System.currentTimeMillis();
            Intent msg = new Intent();
            msg.setAction(STATUS_CHANGED);
            msg.addCategory(Intent.CATEGORY_DEFAULT);
            msg.putExtra("com.pelnoren.lagukunanta.extra.STATUS", state.name());
            msg.putExtra(EXTRA_FILE, uri);
            broadcastManager.sendBroadcast(msg);
            if (listener != null) {
                listener.onStatusChanged(uri, state);
            }
        }
    };

    /**
     * Saves under currentFile, so nothing is saved while no file is current.
     */
    private void saveIfChanged() {
        // If the cache was changed since the last save
        if (isChanged()) {
            // Save the cache
            startSaver(currentFile, cache);
        }
    }

    /**
     * Merge the current cache map into the one loaded for the file whose name
     * was passed in as a parameter, switch to it and delete the file.
     *
     * @param name The file name
     * @return true if the cache for the given file was switched to
     */
    boolean switchCache(String name) {
        // Remember if we were able to switch the cache
        boolean rc = false;
        // Detect invalid calls
        if (name != null && name.length() > 0) {
            // If this is not the name of the current map
            if (!name.equals(currentFile)) {
                // Get the cache
                AudioCacheMap map = getMap(name);
                // If we have something
                if (map != null) {
                    if (map != null) {

                        // Indicate that we purposefully want this cache to delete files
                        // and know the state of everything
                        map.deleteListener = deleteListener;
                        map.statusListener = statusListener;

                        // If we are switching to a different map
                        if (map != cache && cache != null) {
                            // Copy state from the current cache
                            map.mergeFrom(cache);
                        }

                        // Replace the cache
                        this.cache = map;

                        // Register the new map under the current file name
                        registerMap(currentFile, this.cache);
                    }
                    // The map file sits in the app's private files directory under the same name.
                    final String path = getFileStreamPath(name).getAbsolutePath();
                    if (getFileStreamPath(name).exists()) {
                        FileDeleter fd = new FileDeleter(new FileDeleter.DeleteResultListener() {
                            @Override
                            public void onResult(boolean result) {

                            }
                        });
                        // Deletes on a background task, and the result is not checked. The file is
                        // marked not found whether or not it existed.
                        fd.execute(path);
                    }
                    markNotFound(this, name);
                    if (name != null && name.length() > 0) {
                        if (cacheRegistry != null) {
                            // Drops the old name from the registry. The merged map stays
                            // registered under currentFile.
                            cacheRegistry.remove(name);
                        }
                    }
                    // Remember that we were able to switch
                    rc = true;
                }
            }
        }

        return rc;
    }

    /**
     * Local broadcast telling listeners that the file for the URI is now stored at the given path.
     */
    void broadcastDownloaded(final String uri, final String path) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_PREFIX + "DOWNLOADED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FROM_URI, uri);
        msg.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * Broadcast that a cached file has been deleted
     *
     * @param uri  The URI of the item
     * @param path The path of the deleted file
     */
    void broadcastDeleted(final String uri, final String path) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_PREFIX + "DELETED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FROM_URI, uri);
        msg.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(msg);
    }

    void broadcastLoaded(String name) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_PREFIX + "LOADED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, name);
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * Broadcast that loading or saving a cache map has been cancelled
     *
     * @param name The unique name of the map
     */
    void broadcastCancelled(final String name) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_PREFIX + "CANCELLED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, name);
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * Broadcast an error
     *
     * @param name    The file associated with the error
     * @param message The error message
     */
    void broadcastError(final String name, String message) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_ERROR_MESSAGE, message);
        msg.putExtra(EXTRA_FILE, name);
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * Broadcast a general purpose error
     */
    void broadcastErrorNoFile() {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty EXTRA_FILE marks an error that is not tied to any file.
        msg.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * Add a file name to the list of files being downloaded.
     */
    private void addDownloading(final String uri) {
        // If the list of downloading files has not been created
        if (downloadingUris == null) {
            // Create it
            downloadingUris = new ArraySet<>();
        }
        // Add the URI to the list
        downloadingUris.add(uri);
    }

    /**
     * Remove a file name from the list of files being downloaded
     */
    private void removeDownloading(String uri) {
        // The set is dropped once empty. isQueued treats null the same as empty.
        if (downloadingUris != null) {
            // Remove the URI for the file being downloaded from the list
            downloadingUris.remove(uri);
            // If the list is now empty
            if (downloadingUris.isEmpty()) {
                // Recycle it so eventually the GC can reclaim it
                downloadingUris = null;
            }
        }
    }

    /**
     * Detect a file name from the list of files being downloaded.
     */
    final boolean isQueued(String uri) {
        // Returns false for a null URI as well as for a URI that is not queued.
        return (downloadingUris != null && uri != null && downloadingUris.contains(uri));
    }

    /**
     * Request a download
     *
     * @param uri      The file to download
     * @param override true if the file should be downloaded even if it is already in the cache
     * @param play     requires play
     * @param intent   Action to perform to play the file once downloaded, may be null
     * @return true if the download was enqueued, false otherwise
     */
    public final boolean enqueueDownload(String uri, boolean override, boolean play, PendingIntent intent) {

        // A URI already queued returns true without counting again, so one download adds to
        // activeCount only once.
        boolean rc = false;

        // If this file is already queued in this cache
        if (isQueued(uri)) {
            // The download will start and our caller will get notifications
            rc = true;
        } else {
            // Detect invalid calls
            if (cache != null && uri != null && uri.length() > 0) {
                // Unless the item is already cached and the file exists
                if (override || !cache.isCached(uri) || !new File(cache.getPath(uri)).exists()) {
                    // If caching is allowed
                    if (CachePolicy.isAllowed()) {
                        // Indicate another active file is downloading
                        activeCount++;
                        // Foreground task setup
                        Notification notification = getNotificationBuilder()
                                .setContentText("")
                                .build();
                        // Only a download that is queued raises activeCount and enters foreground
                        // mode; finishDownload leaves it.
                        startForeground(R.id.audio_download_notification, notification);
                        // Set the target file associated with the cache item
                        cache.setState(uri, CacheItem.CacheState.QUEUED);
                        // Make sure the path exists
                        File tmp = new File(cache.getDirectory());
                        // The result is not checked. An existing directory is fine.
                        tmp.mkdirs();
                        // Indicate where this is stored
                        String newPath = cache.newPath(uri);
                        // A new path is assigned even when an old path exists, for example when
                        // override forces a download again.
                        cache.setPath(uri, newPath);
                        // Start the download
                        Intent queue = new Intent(this, FileDownloader.class);
                        queue.putExtra(EXTRA_FROM_URI, uri);
                        queue.putExtra(EXTRA_TO_PATH, cache.getPath(uri));
                        queue.putExtra("com.pelnoren.lagukunanta.extra.ACCEPT_HEADER", "audio/*");
                        queue.putExtra(EXTRA_AUTOPLAY, play);
                        // Stamps the file that is current now. The downloader receiver compares it
                        // with currentFile to decide whether the result belongs to the active map.
                        queue.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                        queue.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                        if (intent != null) {
                            queue.putExtra(EXTRA_AUTOPLAY_INTENT, intent);
                        }
                        // The downloader is always told not to overwrite, whatever override says
                        // here.
                        queue.putExtra(EXTRA_OVERWRITE, false);
                        ArrayList<String> unacceptable = new ArrayList<>();
                        unacceptable.add("text/html");
                        queue.putStringArrayListExtra("com.pelnoren.lagukunanta.extra.UNACCEPTABLE_MIME_TYPES",
                                unacceptable);
                        // The URI is recorded after the request is made. The downloader's
                        // broadcasts arrive later, through the main thread.
                        startService(queue);
                        // Remember that this is being downloaded
                        addDownloading(uri);
                        // Indicate we have queued an operation
                        rc = true;
                    }
                    // If we already have a copy of this item and override was not set
                } else {
                    // Update state
                    cache.setState(uri, CacheItem.CacheState.READY);
                    // Broadcast that we are not doing anything as we already have a resource
                    Intent msg = new Intent();
                    msg.setAction(BROADCAST_PREFIX + "ALREADY_IN_CACHE");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra(EXTRA_FROM_URI, uri);
                    msg.putExtra(EXTRA_TO_PATH, cache.getPath(uri));
                    broadcastManager.sendBroadcast(msg);
                    // The download is already available
                    rc = true;
                }
            }
        }

        return rc;
    }

    /**
     * Built once and reused for every notification. The channel id must match the channel that
     * onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder
                    = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Notifies a queued download has finished
     */
    private void finishDownload() {
        // Reduce the number of queued operations
        activeCount--;
        // If the service is no longer needed
        if (activeCount <= 0) {
            // Indicate a fresh start
            activeCount = 0;
            // Actively save the cache in case we are not going to start the service again soon
            saveIfChanged();
            // Remove foreground mode
            stopForeground(true);
        }
    }

    /**
     * Start the cache updater service.
     */
    private void startUpdater(String filename, String uri, String path, Intent intent) {
        // The updater is started only when the file name, the URI and the path are all non-empty.
        if (filename != null && !filename.isEmpty()) {
            if (uri != null && !uri.isEmpty()) {
                if (path != null && !path.isEmpty()) {
                    // Start the cache updater service with an explicit intent
                    Intent updater = new Intent("com.pelnoren.lagukunanta.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);
                    // Add all the extras from the receiver intent
                    if (intent != null) {
                        // Extras such as the autoplay flag and the PendingIntent are copied
                        // through. The updater sends them back in its SAVED broadcast.
                        updater.putExtras(intent.getExtras());
                    }
                    // Override name and path so there are no surprises
                    updater.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                    // These three are set after the copy so they win over any copied values under
                    // the same keys.
                    updater.putExtra(EXTRA_KEY, uri);
                    updater.putExtra(EXTRA_PATH, path);
                    // A service started this way must call startForeground itself on Android O and
                    // later.
                    ContextCompat.startForegroundService(this, updater);
                }
            }
        }
    }

    private void saveCache(String name) {
        startSaver(name, cache);
    }

    /**
     * Returns the text after the last separator. A backslash is tried only when there is no slash.
     * For example, "/data/x/song.mp3" gives "song.mp3", and "song.mp3" is returned unchanged.
     */
    private static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }
        int i = path.lastIndexOf('/');
        if (i < 0) {
            i = path.lastIndexOf('\\');
        }
        if (i >= 0) {
            path = path.substring(i + 1);
        }
        return path;
    }

    /**
     * Declared before the cache field on purpose. Field initializers run in textual order, so if
     * cache were declared first, its constructor would receive a null delete listener.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener =
            new AudioCacheMap.CacheDeleteListener() {
                @Override
                public void onDeleteResult(String uri, String path, boolean erased) {
                    // If the file was erased
                    if (erased) {
                        // Broadcast that we have deleted the file
                        broadcastDeleted(uri, path);
                    } else {
                        // Broadcast that an error occurred when deleting
                        broadcastError(uri, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * The cache map being managed by the service
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned on every bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Create a local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Get access to the notification manager
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The channel is low importance, silent
        // and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel
                    = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Make sure we have a cache map of our own to store downloads in
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // Create a new cache map
            cache = new AudioCacheMap(deleteListener);
        }

        // Indicate we want to be notified when the status of the file changes
        cache.statusListener = statusListener;

        // Each receiver is registered only if it is not yet set, and onDestroy unregisters and
        // clears it.
        if (downloaderReceiver == null) {
            // Create an intent filter to capture downloader notifications
            IntentFilter filter = new IntentFilter("com.pelnoren.lagukunanta.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.pelnoren.lagukunanta.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.pelnoren.lagukunanta.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.pelnoren.lagukunanta.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.pelnoren.lagukunanta.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Track downloading errors and changes of status
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            // Create an intent filter to capture save notifications
            IntentFilter filter = new IntentFilter("com.pelnoren.lagukunanta.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.pelnoren.lagukunanta.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.pelnoren.lagukunanta.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Track saving of the cache
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A fresh instance cannot be saving or loading yet, so stale names are reset.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            // Create an intent filter to capture load related notifications
            IntentFilter filter = new IntentFilter("com.pelnoren.lagukunanta.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.pelnoren.lagukunanta.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.pelnoren.lagukunanta.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.pelnoren.lagukunanta.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Track loading of the cache
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            // Create an intent filter to capture cache updater notifications
            final IntentFilter filter = new IntentFilter("com.pelnoren.lagukunanta.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.pelnoren.lagukunanta.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.pelnoren.lagukunanta.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create a cache updater broadcast receiver
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so the outcome of that save is never
        // handled here.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Actively save the cache in case we are not going to start the service again soon
        saveIfChanged();

        // Destroy all of the local cache references to avoid running out of memory
        if (cache != null) {
            // The map may still be registered statically. Detaching the listeners stops it from
            // calling into this service after it is destroyed.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        // Get the action
        final String action = intent.getAction();
        // The intent is taken as non-null. Because START_NOT_STICKY is returned, the system does
        // not restart the service with a null intent.
        if (action.equals(ACTION_START)) {
            // Service must already be running
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // Get the filename to save
            String name = intent.getStringExtra(EXTRA_FILENAME);
            // If no file name was given
            if (name == null || name.length() == 0) {
                // If there was a file previously requested
                if (currentFile != null && currentFile.length() > 0) {
                    // Default to that one
                    name = currentFile;
                }
            }
            // By default, save the cache
            boolean save = true;
            // If we are requested to only save if changed
            if (intent.getBooleanExtra("com.pelnoren.lagukunanta.extra.ONLY_IF_CHANGED", false)) {
                // Override what to do based on whether or not the information
                // associated with the file is up to date
                save = isChanged();
            }
            // If a save has been requested
            if (save) {
                // Save the cache using the given name
                saveCache(name);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // Get the filename to load
            String name = intent.getStringExtra(EXTRA_FILENAME);
            // If no file name was given
            if (name == null || name.length() == 0) {
                // If there was a file previously requested
                if (currentFile != null && currentFile.length() > 0) {
                    // Default to that one
                    name = currentFile;
                }
            }
            // Load the cache
            startLoader(name);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {

            // Any boolean result is ignored here. Outcomes are reported through local broadcasts.
            enqueueDownload(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            deleteCached(intent.getStringExtra(EXTRA_FROM_URI));
        }

        // A killed service is not restarted until something starts it again.
        return START_NOT_STICKY;
    }

    /**
     * Delete an item from the cache based on the URI of the item being requested.
     *
     * @param uri The URI of the object to delete.
     * @return true if an attempt to delete the item will be made.
     */
    public final boolean deleteCached(String uri) {
        // Remember if we performed the delete operation
        boolean rc = false;
        // Detect invalid calls
        if (cache != null && uri != null && uri.length() > 0) {
            // If caching is allowed
            if (CachePolicy.isAllowed()) {
                // If we know of this item and the file is in the cache
                if (cache.isCached(uri)) {
                    // Get its path
                    final String path = cache.getPath(uri);
                    // If we have the path
                    if (path != null && path.length() > 0) {
                        // If the file exists
                        if (new File(path).exists()) {
                            // Attempt to remove the file
                            FileDeleter fd = new FileDeleter(new FileDeleter.DeleteResultListener() {
                                // The callback runs after the asynchronous delete. The item is
                                // unpinned and set to READY only once the file is really gone.
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        // File was deleted properly
                                        cache.setPinned(uri, false);
                                        cache.setState(uri, CacheItem.CacheState.READY);
                                        broadcastDeleted(uri, path);
                                    } else {
                                        // File was not deleted
                                        broadcastError(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            // Returns before the delete finishes. true means only that the item is
                            // known to be cached.
                            fd.execute(path);
                        } else {
                            // Indicate that the file is no longer cached.
                            cache.setPinned(uri, false);
                            // Update the item state that the item is not cached
                            cache.setState(uri, CacheItem.CacheState.READY);
                        }
                    }
                    // The item is known to the cache, so the delete request was handled
                    rc = true;
                }
            }
        }
        return rc;
    }

    @Override
    public final boolean download(String uri) {
        // A plain download does not override an existing file and does not autoplay.
        return enqueueDownload(uri, false, false, null);
    }

    @Override
    public final void cancelDownload(String uri) {
        // Detect invalid calls
        if (cache != null && uri != null && uri.length() > 0) {
            // Get the state of the item being cancelled
            final CacheItem.CacheState state = cache.getState(uri);
            // If the item is queued or downloading
            if (state == CacheItem.CacheState.QUEUED
                    || state == CacheItem.CacheState.DOWNLOADING) {
                // Start the cancel operation
                Intent i = new Intent("com.pelnoren.lagukunanta.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                // The cancel is carried out by the downloader. Its CANCELLED broadcast updates the
                // state and activeCount.
                i.putExtra(EXTRA_FROM_URI, uri);
                i.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                startService(i);
            }
        }
    }

    /**
     * The name must not be null. Switching from an existing file registers and saves the old map,
     * then adopts the new one without merging. With no current file, the current map's contents
     * are merged into the new file's map. With no cache at all, the file is activated without
     * merging.
     */
    @Override
    public final void setCurrentFile(String name) {
        // Detect invalid calls
        if (name.length() > 0) {
            // If we have a cache map
            if (cache != null) {
                // If we are not changing the map
                if (name.equals(currentFile)) {
                    // It is already the current file
                    return;
                } else if (currentFile != null && currentFile.length() > 0) {
                    // Register the current map
                    registerMap(currentFile, cache);
                    // Save the current map to its file
                    saveCache(currentFile);
                } else {
                    // No file was active yet, so carry the current map's data over
                    activateFile(name, true);
                    // The return prevents the unmerged activateFile below from running a second
                    // time.
                    return;
                }
            }
            // Activate the file
            activateFile(name, false);
        }
    }

    @Override
    public final boolean isCached(String uri) {
        // If we have a cache
        if (cache != null) {
            // Ask it for its status
            return cache.isCached(uri);
        }
        // We do not know about the caching status of the item
        return false;
    }

    @Override
    public final boolean isTracked(String uri) {
        // If we have a cache
        if (cache != null) {
            // Ask it for its status
            return cache.isTracked(uri);
        }
        // We do not know about the caching status of the item
        return false;
    }

    @Override
    public final String getCachePath(String uri) {
        // If we have a cache
        if (cache != null) {
            // Get the path
            return cache.getPath(uri);
        }

        // Return the empty string
        return "";
    }

    @Override
    public final CacheItem getCacheItem(String uri) {
        // If we have a cache
        if (cache != null) {
            // Get the item from it
            return cache.getItem(uri);
        }

        // Return the empty item
        return CacheItem.empty();
    }

    @Override
    public final void setPinned(String uri, boolean pinned) {
        // If we have a cache
        if (cache != null) {
            // Set its pinned state
            cache.setPinned(uri, pinned);
        }
    }

    @Override
    public final void setProgress(String uri, int progress) {
        // If we have a cache
        if (cache != null) {
            // Set its progress
            cache.setProgress(uri, progress);
        }
    }

    public final void setStatus(String uri, CacheItem.CacheState status) {
        // If we have a cache
        if (cache != null) {
            // Set its state
            cache.setState(uri, status);
        }
    }

    /**
     * Loads another cache file only to merge it into the current map and then delete it. The name
     * must not be null. The current file and files already marked not found are skipped.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {

            // Whether the file was marked as not found
            boolean notFound = false;

            // If the name of the file is non-empty
            if (filename.length() > 0) {
                // Get access to the shared preferences where the marker is stored
                final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                // If we have such access
                if (prefs != null) {
                    // Get the marker for the file not being found (or false)
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }

            // If the file has not been marked as not found
            if (!notFound) {

                // If we are not attempting to load the current file
                if (!filename.equals(currentFile)) {

                    // Get an intent to start the cache loader service
                    Intent loader = new Intent(this, AudioCacheLoader.class);

                    // Indicate the cache to be loaded
                    loader.putExtra(EXTRA_FILENAME, filename);

                    // Indicate this is for merge and delete
                    loader.putExtra(EXTRA_MERGE_AND_DELETE, true);

                    // Start the service to load the cache for the file
                    startService(loader);
                }
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // We want onRebind invoked if the service gets rebound
        return true;
    }
}
