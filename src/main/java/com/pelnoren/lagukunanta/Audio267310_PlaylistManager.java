/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * while cancel requests take effect at once on the main thread in onStartCommand. Each request
 * moves a PlaylistStatus through setStatus, which keeps it in a field and writes it to shared
 * preferences, so static helpers such as isLoadingOrExpanding can read it from any context.
 * Results go out as local broadcasts carrying the filename, playlist id or status. The latest
 * loaded or expanded playlist is held in a static field that save requests write out. The loader,
 * the expander and the cancel flag are volatile because both threads touch them.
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
 * Intent-driven service to load, expand and save playlists, reporting progress
 * through local broadcasts and a status kept in shared preferences.
 */
public class Audio267310_PlaylistManager extends IntentService
{
    /**
     * Replaced on every load and save; onDestroy and onStartCommand read it from the main thread
     * to cancel whatever it is doing.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    // Set by a cancel request
    private volatile boolean cancelled;

    /**
     * Static, so it outlives this service instance; set by successful load and expand requests or
     * by setCurrentPlaylist, and read by save and expand requests.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last value passed to setStatus; the error and not-loaded broadcasts send it, and
     * onDestroy checks it to leave a save running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only valid after onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;

    // Unique actions and extras
    private static final String ACTION_PREFIX = "com.pelnoren.lagukunanta.Audio267310.PlaylistManager.action.";
    public static String getPrefix() { return PREFIX; }
    /**
     * With its trailing dot removed, this is also the name of the shared preferences file that
     * holds the status.
     */
    private static final String PREFIX = "com.pelnoren.lagukunanta.Audio267310.PlaylistManager.";
    private static final String BROADCAST_ACTION_PREFIX = PREFIX + "broadcast.";

    private static final String ACTION_LOAD =
        ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE =
        ACTION_PREFIX + "SAVE";
    private static final String ACTION_EXPAND =
        ACTION_PREFIX + "EXPAND";
    private static final String ACTION_CANCEL =
        ACTION_PREFIX + "CANCEL";

    private static final String EXTRA_PREFIX = "com.pelnoren.lagukunanta.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Carries a PlaylistStatus name, as produced by Enum.name().
     */
    private static final String EXTRA_STATUS =
        EXTRA_PREFIX + "STATUS";

    // Max age of a playlist to be loaded as fresh
    private static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    private static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR =
        BROADCAST_ACTION_PREFIX + "ERROR";

    public Audio267310_PlaylistManager()
    {
        // The name is given to the IntentService worker thread.
        super("Audio267310_PlaylistManager");
    }

    // Use in calls to startService() to load a playlist whatever its age
    static Intent createLoadIntent(final Context context, final String filename)
    {
        // The action selects the branch in onHandleIntent, and the explicit class routes the
        // intent to this service.
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Audio267310_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the freshness check; intents without this extra
        // get DEFAULT_MAX_AGE_MILLISECS instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    // Load a playlist, marking it stale when older than the given max age
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        // Stays null unless the playlist loads and passes the freshness check, so a stale,
        // cancelled or failed load and an IOException all return null.
        Playlist playlist = null;

        // Only read on the exception paths, after a catch block has overwritten it.
        PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before loading, so the age is measured from when the request began, not
                // from when loading finished.
                final long loadStartedMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancellation or failure the status is left as the caller set it, LOADING from
                // onHandleIntent, and null is returned; onHandleIntent then chooses between a
                // cancel error and a not-loaded broadcast.
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    // Decide whether the loaded playlist is fresh enough to use
                    final long ageMillis = loadStartedMillis - loader.timestamp;
                    // A max age of 0 or less skips the freshness check. With loadStartedMillis
                    // 100000 and a timestamp of 40000 the age is 60000, which is within the one-day
                    // default, so the playlist is fresh. A negative age (timestamp after the start)
                    // always counts as stale unless the check is skipped.
                    if (maxAgeMillisecs <= 0 ||
                        (ageMillis >= 0 && ageMillis <= maxAgeMillisecs))
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Hands the fresh playlist to AudioService right away, before
                        // onHandleIntent checks for cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        // Needs update
                        setStatus(PlaylistStatus.STALE);
                    }

                    return playlist;
                }

                return playlist;
            }

            catch (FileNotFoundException exc)
            {
                // FileNotFoundException is an IOException, so it must be caught first to report
                // NOT_FOUND rather than ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException exc)
            {
                exc.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(errorStatus);
        }

        return playlist;
    }

    // Read the status saved in shared preferences
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        // Returned when the preferences hold no status yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The preferences file name is PREFIX without its trailing dot,
        // "com.pelnoren.lagukunanta.Audio267310.PlaylistManager". setStatus must use the same name.
        SharedPreferences prefs =
            contextWrapper.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1),
                Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
            {
                // The stored value is a PlaylistStatus name written by setStatus, so valueOf maps
                // it back to the constant.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Lets other code provide the playlist that later save and expand requests act on.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // A null playlist, a null filename or an empty filename skips saving and falls through to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // When called after expanding, this replaces EXPANDED, so isSavingOrExpanding reports
            // true during the write.
            setStatus(PlaylistStatus.SAVING);

            // Replaces any loader from an earlier request; onDestroy will not cancel it while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }

            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);

                return;
            }

            catch (IOException exc)
            {
                exc.printStackTrace();
            }
        }

        // Reached both for rejected arguments and when save throws IOException, since the success
        // path returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Remember the status and save it in shared preferences
    private void setStatus(final PlaylistStatus newStatus)
    {
        // Set before the write so that broadcastError, which most callers invoke right after,
        // sends the new status.
        status = newStatus;

        SharedPreferences prefs =
            getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1),
                Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the status is stored before this method returns
                // and before any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Sends the status from the last setStatus call, so callers must update the status first; the
     * filename and id extras are only added when non-null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    // Returns whether the saved status says we're expanding
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        // Reads shared preferences rather than the field, so it works without a reference to the
        // running service.
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    // Returns whether the saved status says we're loading or expanding
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING);
    }

    // Returns whether the saved status says we're saving or expanding
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here because the broadcast methods run only after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread when the service stops, including after stopSelf from a cancel
     * request, and signals cancellation through the loader state and the expander.
     */
    @Override
    public void onDestroy()
    {
        // If we're not saving the current loaded playlist, request loader to cancel
        // Do not cancel a save
        if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.isRunning() || loader.isPending()))
        {
            // Sets the loader state directly; onHandleIntent detects it afterwards through
            // loader.isCancelled().
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // Request expander to cancel
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // IntentService can deliver a null intent, which is ignored here.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // Set first so isLoadingOrExpanding sees LOADING even before the filename is
                // checked.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the intent has no max age; createLoadIntent always
                // supplies 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS);
                Playlist loadedPlaylist;

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                // Any of the three cancel signals wins over the load result, so the playlist is
                // neither made current nor broadcast, though loadPlaylist may already have set
                // FRESH.
                if (cancelled ||
                    ((loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (loadedPlaylist == null)
                {
                    // Not loaded: an error or a stale playlist,
                    // not the same as cancellation

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart; after a failed
                    // but uncancelled load it is still LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);

                    return;
                }

                if (loadedPlaylist != null)
                {
                    // Send a broadcast to anyone concerned to update their UI
                    if (loadedPlaylist != null)
                    {
                        Intent broadcast = new Intent();

                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Only a fresh playlist becomes current; a stale one leaves the previous
                        // current playlist in place.
                        currentPlaylist = loadedPlaylist;

                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }

            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once so the whole expansion uses the same playlist even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist playlist = currentPlaylist;
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // Callers must supply all four array resource ids; a missing one reads as 0, for
                // which Resources.getStringArray throws Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A filename of "" gives false whatever the extra says, while a null filename
                // still uses the extra, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                    !"".equals(filename) ?
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                Playlist expandedPlaylist = null;
                // The flag stays set for the life of this service instance, so any expansion
                // queued after a cancel is refused before resources are read.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null)
                {
                    final Resources resources = getResources();
                    if (resources != null)
                    {
                        // Kept in the field so onDestroy and onStartCommand can cancel it from the
                        // main thread.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null)
                        {
                            String [] files =
                                resources.getStringArray(filesResId);

                            String [] titles =
                                resources.getStringArray(titlesResId);

                            String [] descriptions =
                                resources.getStringArray(descriptionsResId);

                            String [] trackTypes =
                                resources.getStringArray(trackTypesResId);

                            // If no expander or resources were obtained, this is skipped and the
                            // null result leads to ERROR_EXPANDING below.
                            expandedPlaylist = expander.expand(files, titles,
                                descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked before the result, so a cancel that lands during expansion reports
                // CANCELLED_EXPANDING even if a playlist was built.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast is sent and before currentPlaylist
                    // changes.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null)
                    {
                        // Send a broadcast to anyone concerned to update their UI
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist replaces the loaded one, so a later save request
                        // writes the expanded version.
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // Runs after the expanded broadcast, so the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }

            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist is current at this point; with none, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }

            else if (ACTION_CANCEL.equals(action))
            {
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread for every startService call, before the intent is queued, so a
     * cancel takes effect while another request is still running on the worker thread.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // Checked by onHandleIntent for later load and expand requests on this instance;
                // nothing resets it.
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which repeats the cancellation of the
                // loader and expander.
                stopSelf();
            }
        }

        // The superclass still queues the intent, so a cancel intent also reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
