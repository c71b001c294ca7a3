package com.pelnoren.lagukunanta;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.pelnoren.lagukunanta.Playlist.PlaylistExpander;
import com.pelnoren.lagukunanta.Playlist.PlaylistLoader;
import com.pelnoren.lagukunanta.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs each queued intent in turn on one worker thread. The status is also saved in
 * shared preferences so that readStatus can report it to other components.
 */
public class Audio267242_PlaylistManager extends IntentService {
    //
    // Actions
    //

    /** Action to load a given playlist. */
    private static final String ACTION_LOAD = "com.pelnoren.lagukunanta.Audio267242.PlaylistManager.action.LOAD";
    /** Action to expand the currently loaded playlist. */
    private static final String ACTION_EXPAND = "com.pelnoren.lagukunanta.Audio267242.PlaylistManager.action.EXPAND";
    /** No-op action to provoke the cancellation of currently running loading or expanding action. */
    private static final String ACTION_CANCEL = "com.pelnoren.lagukunanta.Audio267242.PlaylistManager.action.CANCEL";
    /** Action to save a given playlist to a file. */
    private static final String ACTION_SAVE = "com.pelnoren.lagukunanta.Audio267242.PlaylistManager.action.SAVE";

    //
    // Broadcasts
    //

    /** Broadcast notifying that a playlist has been successfully loaded. */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.pelnoren.lagukunanta.Audio267242.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /** Broadcast notifying that a playlist could not be loaded. */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelnoren.lagukunanta.Audio267242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /** Broadcast notifying that a playlist has been successfully expanded. */
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelnoren.lagukunanta.Audio267242.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /** Broadcast notifying that a playlist has been successfully saved to a file. */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.pelnoren.lagukunanta.Audio267242.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /** Broadcast notifying that an error has occurred. */
    private static final String BROADCAST_ERROR = "com.pelnoren.lagukunanta.Audio267242.PlaylistManager.broadcast.ERROR";

    //
    // Extras
    //

    /** Extra containing the filename of the playlist file to read or write. */
    private static final String EXTRA_FILENAME = "com.pelnoren.lagukunanta.PlaylistManager.extra.FILENAME";
    /** Extra containing the current status of the {@link Audio267242_PlaylistManager}. */
    private static final String EXTRA_STATUS = "com.pelnoren.lagukunanta.PlaylistManager.extra.STATUS";
    /**
     * Extra containing the maximum age in milliseconds of the playlist file. A value of 0 or less disables the age check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelnoren.lagukunanta.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** Extra containing the playlist identifier. */
    private static final String EXTRA_PLAYLIST_ID = "com.pelnoren.lagukunanta.PlaylistManager.extra.PLAYLIST_ID";
    /** Extra containing the resource ID of the file names of the playlist to expand. */
    private static final String EXTRA_FILES_RES_ID = "com.pelnoren.lagukunanta.PlaylistManager.extra.FILES_RES_ID";
    /** Extra containing the resource ID of the titles of the playlist to expand. */
    private static final String EXTRA_TITLES_RES_ID = "com.pelnoren.lagukunanta.PlaylistManager.extra.TITLES_RES_ID";
    /** Extra containing the resource ID of the descriptions of the playlist to expand. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelnoren.lagukunanta.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** Extra containing the resource ID of the track types of the playlist to expand. */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelnoren.lagukunanta.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** Extra containing whether the future expanded playlist should be saved. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelnoren.lagukunanta.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Name of the shared preferences holding the current status. */
    private static final String PREFERENCES_NAME = "com.pelnoren.lagukunanta.Audio267242.PlaylistManager";

    //
    // Fields
    //

    private static Playlist currentPlaylist = null;

    /**
     * Created in onCreate, so it is null until the service has been created.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Reassigned for each expand, so cancelling from the main thread reaches the task that is
     * currently running.
     */
    private volatile PlaylistExpander expandTask;
    private volatile PlaylistLoader playlistTask;

    //
    // Methods
    //

    /**
     * Creates an intent for the {@link #ACTION_LOAD} action with the {@link #EXTRA_FILENAME} extra.
     *
     * @param context the context this intent is created for.
     * @param filename the filename of the playlist file to load.
     * @return an intent for the {@link #ACTION_LOAD} action.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns the staleness check off. Without this extra, onHandleIntent would
        // apply its one-day default.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio267242_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist.
     *
     * @param filename the name of the playlist file to load.
     * @param maxAgeMillisecs maximum age of the playlist file. If it is older, null is returned. A value of 0 or less disables the check.
     * @return a playlist or null if it is stale, was not loaded or any error occurred while reading or parsing it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // A new loader for every load replaces the earlier one, so cancellation and onDestroy act
        // on this load.
        playlistTask = new PlaylistLoader();
        Playlist playlist = null;
        if (playlistTask != null) {
            try {
                // The time is taken before loading, so the file's age is measured from when this
                // load started.
                long now = System.currentTimeMillis();
                playlistTask.load(Audio267242_PlaylistManager.this, filename);
                // A cancelled or failed loader returns null without parsing. The status keeps
                // the value the caller set (LOADING).
                if (playlistTask.isCancelled() || playlistTask.isFailed()) {
                    return playlist;
                }
                // A negative delta means the file is dated after now, and it is treated as stale
                // too. With maxAge 86,400,000 and a file modified 90,000,000 ms earlier, the delta
                // exceeds maxAge, so the result is STALE.
                long age = now - playlistTask.timestamp;
                if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistTask.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {                
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. A stored string that is not a constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if ((settings != null) && settings.contains("STATUS")) {
            currentStatus = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return currentStatus;
    }

    /**
     * Action and broadcast names start with this prefix. Extra names use a different one.
     */
    public static String getActionPrefix() {
        return "com.pelnoren.lagukunanta.Audio267242.PlaylistManager.";
    }

    /**
     * Static, so the playlist outlives each service instance. IntentService stops itself once its
     * queue is empty.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Gives a filename to a playlist and saves it.
     *
     * @param playlist the playlist to save to the given filename.
     * @param filename the name of the destination file for the given playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean ok = false;
        // A null playlist, or a null or empty filename, skips saving and ends in ERROR_SAVING with
        // an error broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            ok = true;
            setStatus(PlaylistStatus.SAVING);
            playlistTask = new PlaylistLoader(playlist);
            // Save the playlist.
            try {
                if (playlistTask != null) {
                    playlistTask.save(Audio267242_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                }
            } catch (IOException e) {
                e.printStackTrace();
                ok = false;
            }
        }
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name is included so receivers can tell which failure happened. Filename
     * and playlist ID are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        // EXPANDING counts as loading as well.
        return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        // EXPANDING counts as saving too, because an expand can be followed by a save.
        return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    //
    // Constructor
    //

    public Audio267242_PlaylistManager() {
        super("Audio267242_PlaylistManager");

    }

    //
    // IntentService
    //

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left running, so a write is not cut short.
        if ((status != PlaylistStatus.SAVING) && (playlistTask != null) && (playlistTask.isRunning() || playlistTask.isPending())) {
            playlistTask.state = LoadState.CANCELLED;
        }
        if ((expandTask != null) && (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist was parsed.
                    if (cancelled || ((playlistTask != null) && playlistTask.isCancelled()) || ((expandTask != null) && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist changes only after a successful load.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);                        
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status sent here is whatever the load left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);                
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String[] fileNames;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;                
                Playlist playlist = null;
                // A local copy, so the whole expansion works on one playlist even if
                // setCurrentPlaylist replaces the static field.
                Playlist currentPlaylist = Audio267242_PlaylistManager.currentPlaylist;
                final String playlistId;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // All four IDs must be supplied. 0 is not a valid resource ID, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);  
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);                                      
                    // A null filename still passes this check. savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {                        
                            expandTask = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expandTask != null) {
                                fileNames = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                playlist = expandTask.expand(fileNames, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }                    
                        }
                    }
                    // Cancellation takes precedence over a built playlist.
                    if ((expandTask != null) && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio267242_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            // After a save the final status is SAVED or ERROR_SAVING rather than
                            // EXPANDED.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared playlist. If none has been loaded, this ends in ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread because onHandleIntent runs only after the current
        // intent finishes, which would be too late to cancel it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistTask != null) {
                playlistTask.state = LoadState.CANCELLED;
            }
            if (expandTask != null) {            
                expandTask.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
