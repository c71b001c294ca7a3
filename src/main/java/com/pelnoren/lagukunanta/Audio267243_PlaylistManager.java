/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and writes a status into SharedPreferences that other
 * components can read through readStatus and the is* helpers. A load reads a file through
 * PlaylistLoader, rejects it when too old, and keeps the result in the static lastPlaylist. An
 * expand builds a new playlist from lastPlaylist and four string-array resources, then replaces
 * lastPlaylist and can save it. A save writes lastPlaylist, so expand and save rely on an earlier
 * load or on setLastPlaylist. Cancel requests are acted on in onStartCommand on the main thread,
 * which flags the worker and cancels the current loader or expander.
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
 * An {@link IntentService} subclass for handling playlist tasks on a background
 * thread via method - {@link #onHandleIntent}.
 */
public class Audio267243_PlaylistManager extends IntentService {
	/**
	 * Preferences file and key holding the last status name, shared between this service and the
	 * static status readers.
	 */
	private static final String PREFS_NAME = "com.pelnoren.lagukunanta.Audio267243.PlaylistManager";
	private static final String STATUS = "STATUS";
	private static final String EMPTY = "";

	private static final String ACTION_LOAD = "com.pelnoren.lagukunanta.Audio267243.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.pelnoren.lagukunanta.Audio267243.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.pelnoren.lagukunanta.Audio267243.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.pelnoren.lagukunanta.Audio267243.PlaylistManager.action.CANCEL";

	private static final String PLAYLIST_LOADED = "com.pelnoren.lagukunanta.Audio267243.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.pelnoren.lagukunanta.Audio267243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.pelnoren.lagukunanta.Audio267243.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "com.pelnoren.lagukunanta.Audio267243.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR = "com.pelnoren.lagukunanta.Audio267243.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.pelnoren.lagukunanta.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelnoren.lagukunanta.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.pelnoren.lagukunanta.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.pelnoren.lagukunanta.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.pelnoren.lagukunanta.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.pelnoren.lagukunanta.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelnoren.lagukunanta.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelnoren.lagukunanta.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelnoren.lagukunanta.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	// The playlist most recently loaded or expanded.
	private static Playlist lastPlaylist;

	/**
	 * Builds an explicit load intent for this service. Without the max-age extra, onHandleIntent
	 * would fall back to one day.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio267243_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 disables the age check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The name given to super names the IntentService worker thread.
	 */
	public Audio267243_PlaylistManager() {
		super("Audio267243_PlaylistManager");
	}

	/**
	 * Returns the loaded playlist, or null when the file is stale, missing, unreadable, cancelled
	 * or failed; a cancelled or failed load sets no new status, so LOADING remains. Example: with
	 * maxAgeInMillis 86,400,000 and a file stamped 90,000,000 ms before the load began, the age
	 * exceeds the limit, so the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist ret = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {  
				long loadStartedAt = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Age is measured from when the load started, so time spent reading does not
					// count against the file.
					long ageInMillis = loadStartedAt - loader.timestamp;
					// Reject playlists that are older than allowed or dated in the future.
					if (maxAgeInMillis > 0L && ((ageInMillis < 0L) || (ageInMillis > maxAgeInMillis))) {
						setStatus(PlaylistStatus.STALE);
						return ret;
					}
					ret = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// The service is told about the playlist before onHandleIntent stores it in
					// lastPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(ret);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;  
	}

	/**
	 * Returns UNKNOWN when no status has been written yet; setStatus stores enum names, which
	 * valueOf can parse back.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN; 
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				ret = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ret;
	}
	
	/**
	 * Matches the prefix of PREFS_NAME, the action names and the broadcast names, but not the
	 * extra keys, which use a shorter prefix.
	 */
	public static String getPrefix() {
		return "com.pelnoren.lagukunanta.Audio267243.PlaylistManager.";
	}
	
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and goes straight to
	 * ERROR_SAVING and an error broadcast. Success broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !EMPTY.equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Storing the saving loader in the field lets onDestroy see it; the SAVING status
			// keeps onDestroy from cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent localIntent = new Intent();
				localIntent.setAction(PLAYLIST_SAVED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(localIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the in-memory copy for broadcasts and commits synchronously, so a reader calling
	 * readStatus right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus stat) {
		this.status = stat;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(STATUS, stat.name());
				edit.commit();
			}
		}
	}

	/**
	 * Carries the current status so receivers can tell which step failed, for example
	 * CANCELLED_LOADING versus ERROR_LOADING.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(localIntent);
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus stat = readStatus(ctx);
		return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus stat = readStatus(ctx);
		return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast path depends on it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop unfinished work, but let a save in progress complete.
		if (this.status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			// Sets the loader state directly; the loader exposes no cancel method in this code.
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a 
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * 
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A one-day limit applies only when the caller omits the extra; createLoadIntent
				// always sends 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !EMPTY.equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any cancel signal overrides what loadPlaylist produced and reports
					// CANCELLED_LOADING, even if a playlist was returned.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent localIntent = new Intent();
								localIntent.setAction(PLAYLIST_LOADED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// lastPlaylist is set before the broadcast, so a receiver calling
								// getLastPlaylist already sees the new playlist.
								lastPlaylist = playlist;
								localIntent.putExtra(EXTRA_FILENAME, filename);
								localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(localIntent);
							}
						} else {
							// The status extra explains the failure: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING when the loader failed without throwing.
							Intent localIntent = new Intent();
							localIntent.setAction(PLAYLIST_NOT_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							localIntent.putExtra(EXTRA_STATUS, status.name());
							localIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(localIntent);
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
				Playlist playlist = lastPlaylist;
				Playlist expandedPlaylist = null;
				String expandedPlaylistId = null;
				if (playlist != null) {
					expandedPlaylistId = playlist.id;
					// Each of the four resource ids defaults to 0, so the caller must supply all
					// of them for getStringArray to find real arrays.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean save = !EMPTY.equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Cancelling before expansion starts reports the source playlist's id.
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Publishing the expander in the field lets onStartCommand and
							// onDestroy cancel it while expand runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Author and category are copied from the source playlist; the id
								// and title go through the constructor.
								expander.author = playlist.author;
								expander.category = playlist.category;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked first, so a cancelled expand reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing lastPlaylist means a later ACTION_SAVE writes the expanded
							// playlist, not the loaded one.
							lastPlaylist = expandedPlaylist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
						// The save runs after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
				} else {
					// No playlist has been loaded or set yet, so the error carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is recorded before savePlaylist validates the filename; savePlaylist then
				// overwrites it with the outcome.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while the worker may be busy, so the flags set here reach the
		// running load or expand.
		boolean cancelling = intent != null && ACTION_CANCEL.equals(intent.getAction());
		if (cancelling) {
			// Cancel immediately instead of queueing behind the running request.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, and when its turn comes onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
