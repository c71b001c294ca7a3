/*
 * Runs playlist work on an IntentService worker thread and reports each outcome through local
 * broadcasts. A LOAD reads a playlist file and checks its age. An EXPAND builds a fuller playlist
 * from four string-array resources, can then save it, and uses whatever playlist the last LOAD or
 * setSharedPlaylist left in the static sharedPlaylist. A SAVE writes that same shared playlist. A
 * CANCEL is acted on in onStartCommand on the main thread by setting flags that the worker checks
 * after loading or expanding. Each status change is also committed to shared preferences, so the
 * static is* helpers can query it from any context.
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

public class Audio267244_PlaylistManager extends IntentService {

	/**
	 * Action names that onHandleIntent dispatches on; all of them start with the prefix returned
	 * by getActionPrefix.
	 */
	private static final String LOAD = "com.pelnoren.lagukunanta.Audio267244.PlaylistManager.action.LOAD";
	private static final String EXPAND = "com.pelnoren.lagukunanta.Audio267244.PlaylistManager.action.EXPAND";
	private static final String SAVE = "com.pelnoren.lagukunanta.Audio267244.PlaylistManager.action.SAVE";
	private static final String CANCEL = "com.pelnoren.lagukunanta.Audio267244.PlaylistManager.action.CANCEL";
	/**
	 * Result broadcasts go through LocalBroadcastManager, so only receivers in this process get
	 * them.
	 */
	private static final String PLAYLIST_LOADED = "com.pelnoren.lagukunanta.Audio267244.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.pelnoren.lagukunanta.Audio267244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.pelnoren.lagukunanta.Audio267244.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "com.pelnoren.lagukunanta.Audio267244.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR = "com.pelnoren.lagukunanta.Audio267244.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys are used both in request intents and in result broadcasts; EXTRA_STATUS always
	 * carries a PlaylistStatus name.
	 */
	private static final String EXTRA_FILENAME = "com.pelnoren.lagukunanta.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelnoren.lagukunanta.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.pelnoren.lagukunanta.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.pelnoren.lagukunanta.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.pelnoren.lagukunanta.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.pelnoren.lagukunanta.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelnoren.lagukunanta.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelnoren.lagukunanta.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelnoren.lagukunanta.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREF_STATUS = "STATUS";
	private static final String SHARED_PREFERENCES_FILENAME = "com.pelnoren.lagukunanta.Audio267244.PlaylistManager";

	/**
	 * Set on the main thread by onStartCommand and read by the worker. Nothing resets it, so after
	 * one CANCEL every later LOAD or EXPAND handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last setStatus value; broadcastError and PLAYLIST_NOT_LOADED read it
	 * as the reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	// Shared across both threads (Service thread and work thread), so make 'volatile'
	// to ensure both threads see changes when made
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Hands the current playlist from LOAD to EXPAND and SAVE across separate intents; each
	 * successful load or expand replaces it.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * Returns UNKNOWN when no status was ever stored. The stored string only ever comes from
	 * setStatus writing name(), so valueOf gets a valid constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		SharedPreferences sp = cw.getSharedPreferences(SHARED_PREFERENCES_FILENAME, MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if (sp != null && sp.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.pelnoren.lagukunanta.Audio267244.PlaylistManager.";
	}

	// Intent that loads the given file regardless of its age
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD, null, context, Audio267244_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Passing 0 makes the maxAgeMillis > 0 test in loadPlaylist false, which skips the
		// staleness check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio267244_PlaylistManager() {
		super("Audio267244_PlaylistManager");	// arg is for debugging (Worker thread name)
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, because every result and error path sends through
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that exists during SAVING is the save wrapper from savePlaylist, so it is not
		// marked cancelled; the expander is cancelled in any state.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel can arrive while loading runs, so all three signals are checked
					// after it returns; a late cancel becomes CANCELLED_LOADING and the loaded
					// playlist is dropped.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						// Broadcast the results
						if (playlist != null) {
							if (playlist != null) {
								Intent resultIntent = new Intent();
								resultIntent.setAction(PLAYLIST_LOADED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before broadcasting so a receiver handling
								// PLAYLIST_LOADED can fetch it with getSharedPlaylist.
								sharedPlaylist = playlist;
								resultIntent.putExtra(EXTRA_FILENAME, filename);
								resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(resultIntent);
							}
						}
						else {
							// loadPlaylist returns null for stale, not-found or unreadable files,
							// so the status extra lets a receiver tell STALE from NOT_FOUND.
							Intent resultIntent = new Intent();
							resultIntent.setAction(PLAYLIST_NOT_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// If didn't get the list and some error occurred, give status so can display error reason
							resultIntent.putExtra(EXTRA_STATUS, status.name());
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(resultIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist expandedPlaylist = null;
				String basicPlaylistId = null;
				// With no shared playlist there is nothing to expand, and the error is broadcast
				// with neither a filename nor an id.
				Playlist basicPlaylist = sharedPlaylist;
				
				if (basicPlaylist != null) {
					basicPlaylistId = basicPlaylist.id;

					// A missing extra gives 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must supply all four ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test; a requested save then fails in
					// savePlaylist with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basicPlaylist.id);
						return;
					}
					else {
						if (basicPlaylist != null) {
							// Expand the playlist
							Resources res = getResources();
							if (res != null) {
								// Kept in the field before expanding so onStartCommand or
								// onDestroy can cancel it mid-run.
								expander = new Playlist.PlaylistExpander(basicPlaylist.id, basicPlaylist.title);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// Cancellation takes priority: an expanded playlist built despite a cancel is
					// discarded and never shared.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basicPlaylistId);
					}
					else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before sharedPlaylist is replaced and before
							// the broadcast is sent.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							
							if (expandedPlaylist != null) {
								Intent resultIntent = new Intent();
								resultIntent.setAction(PLAYLIST_EXPANDED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								sharedPlaylist = expandedPlaylist;
								resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(resultIntent);
							}

							// savePlaylist moves the status on to SAVED or ERROR_SAVING, so after
							// expand-and-save the stored status is no longer EXPANDED.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, basicPlaylistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever is shared at this moment. A null playlist or a null or empty
				// filename ends in ERROR_SAVING.
				Playlist playlist = sharedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			}
			else if (CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while the worker may still be busy, so the flags reach running
		// work without waiting in the queue. super is still called, so the CANCEL intent is queued
		// too and reaches the empty branch.
		if (intent != null && CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service runs onDestroy, which cancels the loader and expander again.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Stored in the field before load so a cancel can mark it while it runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			Playlist playlist = null;
			try {
				// Taken before loading, so time spent in load does not count toward the playlist's
				// age.
				long nowMillis = System.currentTimeMillis();

				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					return null;
				}
				long age = nowMillis - loader.timestamp;
				// A negative age means the timestamp is later than now, and that is treated as
				// stale. Example: maxAgeMillis 86,400,000 and age 90,000,000 gives STALE.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					// Playlist isn't stale, so build it.
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
			return playlist;
		}
		
		return null;
	}

	/**
	 * Success returns right after the PLAYLIST_SAVED broadcast. A null playlist, a bad filename or
	 * an IOException all fall through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
		
			// Replaces the loader field with a wrapper around the playlist, which is why onDestroy
			// leaves the loader alone during SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent resultIntent = new Intent();
				resultIntent.setAction(PLAYLIST_SAVED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(resultIntent);
				
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// Counts EXPANDING as loading as well.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// commit writes synchronously, so the static readers see the new status as soon as this
		// returns.
		SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_FILENAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reports the current status field as the reason, so callers set the status first; each caller
	 * here does.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			resultIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(resultIntent);
	}
}
