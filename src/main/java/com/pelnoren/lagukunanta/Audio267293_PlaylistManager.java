/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: loading a
 * saved playlist file, expanding the current playlist from four resource string arrays, and saving
 * the current playlist to a file. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so the static isLoading/isExpanding/isSaving helpers can read it from any
 * component. Results go out as local broadcasts, and successful loads and expansions replace the
 * static current playlist shared with callers. Cancel intents are caught in onStartCommand before
 * they are queued, and they set flags that the worker checks after its long-running calls.
 */
package com.pelnoren.lagukunanta;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *  Manages loading, expansion, and saving of Playlists.
 *  It creates PlaylistExpander and PlaylistLoader objects and tells them
 *  to expand or load, respectively, signaling these objects if a cancel
 *  request is issued.
 *  It provides static methods to get the current status of the manager
 *  itself or by comparing the current status with the predefined status
 *  enums.
 */
public class Audio267293_PlaylistManager extends IntentService {
    /**
     * Only the action and broadcast names use this prefix; the extra keys below are spelled out
     * with a shorter prefix.
     */
    public static String getActionPrefix() {
        return "com.pelnoren.lagukunanta.Audio267293.PlaylistManager.";
    }

    /**
     * Built once at class initialisation by concatenating the prefix, e.g. LOAD_ACTION ends in
     * "PlaylistManager.action.LOAD".
     */
    static final String LOAD_ACTION = getActionPrefix() + "action.LOAD",
                        EXPAND_ACTION = getActionPrefix() + "action.EXPAND",
                        SAVE_ACTION = getActionPrefix() + "action.SAVE",
                        CANCEL_ACTION = getActionPrefix() + "action.CANCEL",
                        EXPANDED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
                        LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_LOADED",
                        NOT_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
                        SAVED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_SAVED",
                        ERROR_BROADCAST = getActionPrefix() + "broadcast.ERROR",

                        STATUS_EXTRA = "com.pelnoren.lagukunanta.PlaylistManager.extra.STATUS",
                        PLAYLIST_ID_EXTRA = "com.pelnoren.lagukunanta.PlaylistManager.extra.PLAYLIST_ID",
                        FILENAME_EXTRA = "com.pelnoren.lagukunanta.PlaylistManager.extra.FILENAME",
                        SAVE_AFTER_EXPANDING_EXTRA = "com.pelnoren.lagukunanta.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        MAX_AGE_MILLISECS_EXTRA = "com.pelnoren.lagukunanta.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        FILES_RES_ID_EXTRA = "com.pelnoren.lagukunanta.PlaylistManager.extra.FILES_RES_ID",
                        TITLES_RES_ID_EXTRA = "com.pelnoren.lagukunanta.PlaylistManager.extra.TITLES_RES_ID",
                        DESCRIPTIONS_RES_ID_EXTRA = "com.pelnoren.lagukunanta.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        TRACK_TYPES_RES_ID_EXTRA = "com.pelnoren.lagukunanta.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Volatile because the worker thread assigns expander and loader, while onStartCommand and
     * onDestroy read them on the main thread to cancel them.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set to true only by a cancel intent in onStartCommand; the load path checks it after
     * loading, and the expand path checks it before expanding.
     */
    private volatile boolean cancelled;

    public Audio267293_PlaylistManager() {
        super("Audio267293_PlaylistManager");
    }

    /**
     * Passing 0L matters: an intent without this extra gets the 24-hour default in onHandleIntent,
     * so playlists loaded through this factory are never rejected as stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	// A maximum age of 0 disables the age test.
    	Intent loadIntent = new Intent(LOAD_ACTION, null, context, Audio267293_PlaylistManager.class)
                .putExtra(FILENAME_EXTRA, filename)
                .putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
    	return loadIntent;
    }

    /**
     * Attempts to load the Playlist with the given filename.
     * The maxAgeMillisecs parameter indicates a maximum age on the playlist,
     * beyond which the playlist is considered to be too old.
     * If maxAgeMillisecs is less than or equal to zero, the maximum age test
     * is bypassed.
     * Returns null if the playlist could not be loaded. In this case, the
     * reason for the playlist not being loaded is kept in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Kept in a field rather than a local so that a cancel arriving on the main thread can
        // mark this loader as cancelled while load() runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before load() so that the age is measured from when the
                // request started, not from when reading finished.
                long startTimestamp = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: start 1,000,000 ms and saved timestamp 900,000 ms give an age of
                    // 100,000 ms, which is fresh under the 86,400,000 ms default. A saved
                    // timestamp after the start gives a negative age.
                    long playlistAgeMillisecs = startTimestamp - loader.timestamp;
                    if (maxAgeMillisecs > 0L &&
                        (playlistAgeMillisecs < 0L || playlistAgeMillisecs > maxAgeMillisecs)) {
                        // The playlist is too old (bypass system clock rollback, if any, by
                        // also considering negative ages as being too old):
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // The Playlist object is only built once the age test has passed, so a stale
                    // file produces no playlist.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    // Loading was cancelled or failed.
                    return null;
                }
            } catch (FileNotFoundException fnfe) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass and would otherwise be swallowed as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null here means an exception set NOT_FOUND or ERROR_LOADING; non-null means the status
        // is FRESH.
        return playlist;
    }

    /**
     * Counts EXPANDING as loading, because both states read from the persisted preference rather
     * than from a service instance.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
        	   status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Also counts EXPANDING, so during an expansion both isLoading and isSaving return true.
     */
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
        	   status == PlaylistStatus.EXPANDING;
    }

    /**
     * Static, so it outlives each service instance. It is replaced after a successful load or
     * expansion, and it is the playlist that SAVE_ACTION writes.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * In-memory copy of the status, read when building the STATUS_EXTRA of error and not-loaded
     * broadcasts, and read by onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private final static String MODULE_PREF_NAME = "com.pelnoren.lagukunanta.Audio267293.PlaylistManager";
    final static String STATUS_PREF = "STATUS";

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored string that does not match an
     * enum constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref;
        if ((pref = context.getSharedPreferences(MODULE_PREF_NAME, Context.MODE_PRIVATE)) != null) {
            if (pref.contains(STATUS_PREF)) {
                status = PlaylistStatus.valueOf(pref.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /** Used to set both the in-memory and persistent versions of the status variable. */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences pref;
        SharedPreferences.Editor editor;
        if ((pref = getSharedPreferences(MODULE_PREF_NAME, Context.MODE_PRIVATE)) != null &&
            (editor = pref.edit()) != null) {
            editor.putString(STATUS_PREF, newStatus.name());
            // commit() writes synchronously, so a getStatus call made after this returns already
            // sees the new value.
            editor.commit();
        }
    }

    /**
     * Assigned in onCreate. Every broadcast method relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The current status name is attached so that receivers of the single ERROR_BROADCAST can tell
     * which step failed or was cancelled.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        // caller may pass null for filename if it makes no sense:
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        // caller may pass null for playlistId if it makes no sense:
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips the save and falls through
        // to ERROR_SAVING below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a loader for writing and stored in the field. While the
            // status is SAVING, onDestroy leaves this loader alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(SAVED_BROADCAST);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(FILENAME_EXTRA, filename);
                broadcastManager.sendBroadcast(intent);
                // The early return keeps a successful save from reaching the ERROR_SAVING lines.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached on invalid arguments or after an IOException from save().
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // The default applies only when the extra is absent; with createLoadIntent the
                // value is 0 and the age test is skipped.
                long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
                                                           // default = 24 hours:
                                                           DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A missing or empty filename is reported as ERROR_LOADING without attempting any
                // file access.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Stop if a cancel was requested while loading.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                                 (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    // Exit immediately:
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(LOADED_BROADCAST);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast is sent, so
                        // receivers calling getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        resultIntent.putExtra(FILENAME_EXTRA, filename);
                        resultIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                } else {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(NOT_LOADED_BROADCAST);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status explains the failure: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                    // when the loader failed without throwing.
                    resultIntent.putExtra(STATUS_EXTRA, status.name());
                    resultIntent.putExtra(FILENAME_EXTRA, filename);
                    broadcastManager.sendBroadcast(resultIntent);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null,
                         originalPlaylist = this.currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String originalPlaylistId = originalPlaylist.id;
                // Each missing extra yields 0, which is not a valid resource ID, so getStringArray
                // below would throw Resources.NotFoundException. All four IDs must be supplied.
                int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0),
                    titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0),
                    descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0),
                    trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                String saveFilename = intent.getStringExtra(FILENAME_EXTRA);
                // A null filename passes the empty-string test. If saving was requested,
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(saveFilename)
                                             && intent.getBooleanExtra(
                                                 SAVE_AFTER_EXPANDING_EXTRA, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else {
                    if (originalPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Sets PlaylistManager's playlist expander object
                            // so that it can be cancelled from onStartCommand().
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id,
                                                                     originalPlaylist.title);
                            // Expand the playlist tracks:
                            if (expander != null) {
                                // The four arrays are passed to expand() together.
                                String[] files = resources.getStringArray(filesResId),
                                         titles = resources.getStringArray(titlesResId),
                                         descriptions = resources.getStringArray(descriptionsResId),
                                         trackTypes = resources.getStringArray(trackTypesResId);
                                // The id and title go through the constructor, while description,
                                // author and category are copied here, so the expanded playlist
                                // keeps the original metadata.
                                expander.description = originalPlaylist.description;
                                expander.author = originalPlaylist.author;
                                expander.category = originalPlaylist.category;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // Cancellation takes priority: even if expand() returned a playlist, a cancelled
                // expander discards it and reports CANCELLED_EXPANDING with the original id.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before the broadcast and before currentPlaylist is
                    // replaced.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(EXPANDED_BROADCAST);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        resultIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                    // Saving happens after the EXPANDED broadcast, so the status moves on from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, saveFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            } else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static current playlist holds; if it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(Audio267293_PlaylistManager.currentPlaylist,
                             intent.getStringExtra(FILENAME_EXTRA));
            } else if (CANCEL_ACTION.equals(action)) {
                // Cancelling is detected by the presence of the CANCEL_ACTION
                // in the startCommand Intent by the onStartCommand() method.
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here, so broadcasts only reach receivers registered within this app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An unfinished load is cancelled by setting its state directly. While SAVING, the loader
        // is skipped so that a save in progress is not marked cancelled.
        if (status != PlaylistStatus.SAVING &&
        	loader != null && (loader.isRunning() || loader.isPending())) {
        	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
        	this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /* Cancel requests are handled here, as soon as they arrive,
         * instead of waiting in the queue of onHandleIntent().
         */
        if (intent != null &&
                CANCEL_ACTION.equals(intent.getAction())) {
            // onStartCommand runs on the main thread as soon as the intent arrives, so this flag
            // and the cancel calls below reach work that the worker thread is still doing.
            cancelled = true;
            if (loader != null) {
            	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
            	this.expander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy cancelling any pending loader or
            // expander as well.
            stopSelf();
        }
        // The cancel intent is still queued by super. When onHandleIntent reaches it, the CANCEL
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
