/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. onHandleIntent branches on
 * the action. LOAD reads a file through a PlaylistLoader and checks its age. EXPAND rebuilds the
 * loaded playlist from four string-array resources with a PlaylistExpander and may then save it.
 * SAVE writes the loaded playlist. The static loadedPlaylist carries one request's result to the
 * next, and every status change is also committed to private shared preferences so the static
 * getStatus helpers can read it from elsewhere. CANCEL is acted on in onStartCommand, on the main
 * thread, while a request may still be running.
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

public class Audio267309_PlaylistManager extends IntentService {
	
	private static final String PACKAGE_PREF = 
			"com.pelnoren.lagukunanta.Audio267309.PlaylistManager.";
	private static final String EXTRA_PREF = 
			"com.pelnoren.lagukunanta.PlaylistManager.extra.";
	private static final String ACTION_LOAD = 
			PACKAGE_PREF + "action.LOAD";
	private static final String ACTION_SAVE = 
			PACKAGE_PREF + "action.SAVE";
	private static final String ACTION_EXPAND = 
			PACKAGE_PREF + "action.EXPAND";
	private static final String ACTION_CANCEL = 
			PACKAGE_PREF + "action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_PREF + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = 
			EXTRA_PREF + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
			EXTRA_PREF + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			EXTRA_PREF + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			EXTRA_PREF + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			EXTRA_PREF + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREF + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			EXTRA_PREF + "MAX_AGE_MILLISECS";
	/**
	 * Receivers register for these through LocalBroadcastManager, so only receivers in this
	 * process see them.
	 */
	public static final String BROADCAST_PREF = 
			PACKAGE_PREF + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = 
			BROADCAST_PREF + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			BROADCAST_PREF + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = BROADCAST_PREF + "ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = 
			BROADCAST_PREF + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			BROADCAST_PREF + "PLAYLIST_EXPANDED";
	private static final String PREF_FILE_NAME = 
			"com.pelnoren.lagukunanta.Audio267309.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREF + "PLAYLIST_ID";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read in onDestroy and broadcastError, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never reset, so it stays true for the rest of this service
	 * instance's life.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives the service instance and is shared with getLoadedPlaylist and
	 * setLoadedPlaylist callers.
	 */
	private static Playlist loadedPlaylist;

    public Audio267309_PlaylistManager() {
        super("Audio267309_PlaylistManager");
    }

	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, 
				Audio267309_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a file of any age; if the extra is left out,
		// onHandleIntent uses one day instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the loader is cancelled or failed (status left as LOADING), or when the
	 * file is stale, missing or unreadable. Age is the load start minus the file's timestamp. With
	 * maxAge 86,400,000 and a file saved two hours earlier, age is 7,200,000 and the playlist is
	 * FRESH. A timestamp later than start gives a negative age, which counts as STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed())
					return playlist;
				long age = start - loader.timestamp;
				// A non-positive maximum age accepts a file of any age
				if (maxAge <= 0 || (0 <= age && age <= maxAge)) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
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
	 * Returns UNKNOWN when nothing has been stored yet. A stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = c.getSharedPreferences(PREF_FILE_NAME, 
        		MODE_PRIVATE);
        if (pref != null && pref.contains(PREF_STATUS)) {
        	String s = pref.getString(PREF_STATUS, 
        			PlaylistStatus.UNKNOWN.name());
        	status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

	public static String getPackagePrefix() {
		return PACKAGE_PREF;
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio267309_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write and falls through to
	 * ERROR_SAVING, as does an IOException. Only a successful save sends PLAYLIST_SAVED, with the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
        SharedPreferences pref = 
        		getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        if (pref != null) {
	        SharedPreferences.Editor editor = pref.edit();
	        if (editor != null) {
	        	editor.putString(PREF_STATUS, status.name());
	        	// commit writes synchronously, so the status is stored before any broadcast that
	        	// follows, and a receiver calling getStatus sees the new value.
	        	editor.commit();
	        }
        }
	}

	/**
	 * Carries the current status name so receivers can tell which stage failed. Filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not flagged cancelled while the status is SAVING, so a save in progress runs
		// to the end. Pending or running loads and expansions are stopped.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() ||
				loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the intent has no max-age extra.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A load counts as cancelled if the global flag is set or either worker was
					// flagged. Such a load is reported as CANCELLED_LOADING, even when a playlist
					// was read.
					if (!cancelled && 
							(loader == null || !loader.isCancelled()) && 
							(expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so a receiver calling
								// getLoadedPlaylist gets this playlist.
								loadedPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, 
										playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							// The status extra tells why nothing was loaded, such as STALE,
							// NOT_FOUND or ERROR_LOADING, or LOADING when the loader reported
							// failure.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so a concurrent setLoadedPlaylist cannot change the source
				// midway through expansion.
				final Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					final String id = playlist.id;
					// Each id must name a string-array resource. An absent extra gives 0, which
					// getStringArray rejects with Resources.NotFoundException.
					final int filesId = 
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = 
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = 
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = 
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = 
							intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename passes this test, but
					// savePlaylist then rejects it, ending in ERROR_SAVING.
					final boolean saveFile = "".equals(filename) ? false : 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									playlist.id, 
									playlist.title);
							if (expander != null) {
								final String[] files = 
										res.getStringArray(filesId);
								final String[] titles = 
										res.getStringArray(titlesId);
								final String[] descriptions = 
										res.getStringArray(descriptionsId);
								final String[] trackTypes = 
										res.getStringArray(trackTypesId);
								// These fields are copied from the source playlist so the expanded
								// playlist keeps its metadata.
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expandedPlaylist = expander.expand(
										files, titles, descriptions, 
										trackTypes).build();
							}
						} 
					} 
					// Cancellation is checked first, so a cancelled expansion is reported as
					// cancelled even if expand produced a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before loadedPlaylist is replaced and the broadcast
						// is sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, 
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving after expansion moves the status from EXPANDED on to SAVING and
						// then SAVED or ERROR_SAVING.
						if (saveFile)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE writes the static loadedPlaylist. The intent supplies only the filename.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
			final String action = intent.getAction();
    		// Runs on the main thread, so it can flag a loader or expander that the worker is
    		// using right now. The CANCEL intent is still passed to super and queued, and
    		// onHandleIntent then ignores it.
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if (loader != null)
    				loader.state = 
    					Playlist.PlaylistLoader.LoadState.CANCELLED;
    			if (expander != null)
    				expander.cancel();
    			stopSelf();
    		}
    	}
		return super.onStartCommand(intent, flags, startId);
	}
}
