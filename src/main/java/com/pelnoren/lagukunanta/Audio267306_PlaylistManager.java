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
 * Runs LOAD, EXPAND and SAVE one intent at a time on a single worker thread. CANCEL is handled in
 * onStartCommand on the main thread so it can reach a job already running. Each status change is
 * written to shared preferences so activities can read it through the static getters.
 */
public class Audio267306_PlaylistManager extends IntentService {

	// The playlist, saved in a static variable so it doesn't need to be
	// re-loaded if the activity is re-created.
	private static Playlist currentPlaylist = null;

	// The unique string prefixed to all the broadcasts and actions for this
	// application.
	private static final String ACTION_PREFIX = getActionPrefix();

	// The preferences key and extras keys used to store the status of the
	// PlaylistManager.
	private static final String PREFERENCES = "com.pelnoren.lagukunanta.Audio267306.PlaylistManager";
	/**
	 * Holds PlaylistStatus.name(), so renaming an enum constant leaves stored values that valueOf
	 * cannot read.
	 */
	private static final String STATUS = "STATUS";
	private static final String EXTRA_FILENAME = "com.pelnoren.lagukunanta.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelnoren.lagukunanta.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.pelnoren.lagukunanta.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.pelnoren.lagukunanta.PlaylistManager.extra.STATUS";

	// The Intent extras keys for expand and save.
	private static final String EXTRA_FILES_RES_ID = "com.pelnoren.lagukunanta.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.pelnoren.lagukunanta.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelnoren.lagukunanta.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelnoren.lagukunanta.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelnoren.lagukunanta.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// The Intent actions supported by this IntentService.
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// The Intent actions for broadcasts back to the Activity.
	public static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Reads and writes the playlist file.
	volatile private Playlist.PlaylistLoader loader;

	// Expands the playlist with the track data from the resources.
	volatile private Playlist.PlaylistExpander expander;

	// Whether this service has been cancelled (and thus should not
	// continue loading).
	volatile private boolean cancelled = false;

	private LocalBroadcastManager broadcaster;
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns a literal and reads no other static field, so it can be called during static
	 * initialization. ACTION_PREFIX must stay declared above the constants that concatenate it.
	 */
	public static String getActionPrefix() {
		return "com.pelnoren.lagukunanta.Audio267306.PlaylistManager.";
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent localIntent = new Intent(ACTION_LOAD, null, context, Audio267306_PlaylistManager.class);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 means no age limit in loadPlaylist. Without this extra, onHandleIntent
		// uses its one-day default.
		localIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return localIntent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the current status stored in preferences. See PlaylistStatus for
	 * the different values that this can be set to.
	 * 
	 * @param context
	 *            ContextWrapper or Activity (extension of ContextWrapper) whose
	 *            status is to be read.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				// valueOf throws IllegalArgumentException if the stored string is not a current
				// constant name.
				currentStatus = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return currentStatus;
	}

	/**
	 * Returns true if the PlaylistManager is currently expanding a playlist in
	 * the background.
	 * 
	 * @param context
	 *            ContextWrapper or Activity (extension of ContextWrapper) who
	 *            will be checked for an expanding status.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the PlaylistManager is currently loading a playlist, or
	 * if it is currently in the process of expanding the loaded playlist.
	 * Returns false if no playlist is being loaded.
	 * 
	 * @param context
	 *            ContextWrapper or Activity (extension of ContextWrapper) who
	 *            will be checked for its loading status.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the status is PlaylistStatus.SAVING or
	 * PlaylistStatus.EXPANDING.
	 * 
	 * @param context
	 *            ContextWrapper or Activity (extension of ContextWrapper) who
	 *            will be checked for its saving status.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		// EXPANDING counts as saving because an expand can end by writing the file.
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Creates the IntentService with the name of its worker thread.
	 */
	public Audio267306_PlaylistManager() {
		super("Audio267306_PlaylistManager");
	}

	/**
	 * Loads the playlist from a file.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		// Kept in a volatile field so onStartCommand and onDestroy, on the main thread, can mark
		// it cancelled while the file is read here.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Gets the current system time in milliseconds
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: with a max age of 86,400,000 ms, a file 90,000,000 ms old is STALE.
					// A negative age (timestamp in the future) is also STALE unless the max age is
					// 0 or less.
					long age = currentTime - loader.timestamp;
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						// File is not too old. Load it.
						playlist = loader.getPlaylist(this);
						// FRESH is recorded even if a cancel arrives afterwards; onHandleIntent
						// then reports CANCELLED_LOADING instead.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// File is too old.
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// NOT_FOUND and STALE return null, which onHandleIntent reports as
				// BROADCAST_NOT_LOADED carrying this status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; onDestroy leaves it alone while status is SAVING, so an
			// in-progress write is not cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_SAVED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Puts the filename into the Intent's extended data.
					localIntent.putExtra(EXTRA_FILENAME, filename);
					// Broadcasts the Intent.
					broadcaster.sendBroadcast(localIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		// Reached on invalid input or when save threw IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, value.name());
				// commit() writes synchronously, so a receiver calling getStatus on the following
				// broadcast sees this value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so callers must call setStatus before
		// broadcastError.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * Gets the broadcaster used to send Intents to receivers in this
	 * application.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels the running loader and expander when the PlaylistManager is
	 * destroyed.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles the Intents to load, expand and save the playlist.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel takes precedence over a successful read, and currentPlaylist is
					// then left unchanged.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers can fetch it with
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(localIntent);
						}
					} else {
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(localIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Status is set before the null check; a missing playlist ends in ERROR_EXPANDING
				// with no id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					String playlistId = oldPlaylist.id;

					// 0 is not a valid resource id, so getStringArray fails unless every one of
					// these extras is supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveToFile = (!"".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Held in a volatile field so a CANCEL can reach it during expand
							// and build.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Id and title go to the constructor and the rest is copied here,
								// so the expanded playlist keeps the loaded playlist's identity.
								expander.author = oldPlaylist.author;
								expander.description = oldPlaylist.description;
								expander.imageUrl = oldPlaylist.imageUrl;
								playlist = expander.expand(files,
										titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancelled expander is reported as cancelled even if build returned a
					// playlist, and currentPlaylist is left unchanged.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(localIntent);
						}

						// Saving comes after the EXPANDED broadcast, so the status moves EXPANDED,
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveToFile) {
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

				// A null current playlist ends in ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Standard onStartCommand, which handles only the Cancel Intent action.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If the Intent is the Cancel action, marks this PlaylistManager as
		// being cancelled. If its loader is currently running, stops it.
		if (intent != null) {
			final String action = intent.getAction();
			// The cancelled flag is never reset, so any later intent handled by this same instance
			// also reports as cancelled.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				// If its PlaylistExpander is currently running, tells the
				// PlaylistExpander to cancel.
				if (expander != null) {
					expander.cancel();
				}

				// Stops this service, now that the cancellation has been
				// handled.
				stopSelf();
			}
		}
		// CANCEL is still queued by super and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
