/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * handles cancel requests on the main thread. The loaded or expanded playlist is kept in a static
 * field that other requests read. Each step's progress is stored in SharedPreferences, so the
 * static helpers can answer from any context. Results are reported to AudioService and through
 * local broadcasts. A SAVE, or an EXPAND with saving turned on, works on whatever a LOAD or EXPAND
 * last stored.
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
 * The volatile fields are written on the worker thread in onHandleIntent and read on the main
 * thread in onStartCommand and onDestroy, so changes made by one thread are visible to the other.
 */
public class Audio267302_PlaylistManager extends IntentService {
	
	// Status of PlaylistManager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Current playlist
	private static Playlist currentPlaylist;
	
	// Broadcast manager
	private LocalBroadcastManager bm;
	
	// Loader
	private volatile Playlist.PlaylistLoader loader;
	
	// Expander
	private volatile Playlist.PlaylistExpander expander;
	
	// Cancelled
	private volatile boolean cancelled;
	
	public Audio267302_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio267302_PlaylistManager");
	}

	/**
	 * Creates an intent that loads the given playlist file without an age limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// This action string must match the LOAD branch in onHandleIntent.
		Intent intent = new Intent("com.pelnoren.lagukunanta.Audio267302.PlaylistManager.action.LOAD", 
				null, context, Audio267302_PlaylistManager.class);
		
		intent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.FILENAME", filename);
		// A value of 0 turns off the age check, because loadPlaylist only checks age when the
		// limit is above 0. Without this extra, onHandleIntent would use a one-day limit instead.
		intent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	/**
	 * Loads the playlist from the given file. Returns null if it is stale, missing or unreadable.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		// The loader is kept in a field so that onStartCommand and onDestroy can mark it cancelled
		// while load is still running.
		loader = new Playlist.PlaylistLoader();
		
		if (loader == null) {
			return playlist;
		}
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
				
		try {						
			// The time is taken before loading, so age is the file timestamp's distance from the
			// start of the request.
			long timeBefore = System.currentTimeMillis();
			
			loader.load(this, filename);
						
			// A cancelled or failed load returns null without calling setStatus, so the stored
			// status stays at the value the caller set, LOADING.
			if (loader.isCancelled() || loader.isFailed()) {				
				return playlist;
			}
						
			// Example: if timeBefore is 5000, the timestamp is 3000 and the limit is 1000, then
			// age is 2000, which is above 1000, so the result is STALE. A timestamp later than
			// timeBefore gives a negative age, which also counts as stale.
			long age = timeBefore - loader.timestamp;
			
			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
				status = PlaylistStatus.STALE;
				// A stale file returns here and skips the shared setStatus call further down.
				setStatus(status);
				return playlist;
			}
			
			playlist = loader.getPlaylist(this);
			status = PlaylistStatus.FRESH;
		} catch (FileNotFoundException e) {
			// A missing file gives NOT_FOUND, and any other I/O failure gives ERROR_LOADING. In
			// both cases playlist stays null.
			status = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
		}
		
		setStatus(status);
		
		// Only a fresh load is passed to AudioService. Stale, missing and error results are not.
		if (status == PlaylistStatus.FRESH) {			
			AudioService.onPlaylistLoaded(playlist);
		}
		
		return playlist;
	}
	
	/**
	 * Reads the same preferences file and key that setStatus writes, so it works from any context.
	 * It gives UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus r = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = cw.getSharedPreferences(
				"com.pelnoren.lagukunanta.Audio267302.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			r = PlaylistStatus.valueOf(prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return r;
	}
	
	/**
	 * Every action and broadcast string used in this class begins with this prefix.
	 */
	public static String getActionPrefix() {
		return "com.pelnoren.lagukunanta.Audio267302.PlaylistManager.";
	}

	/**
	 * The field is static, so the value is shared by every instance in the process. EXPAND and
	 * SAVE read it as their input.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast, and
	 * nothing is written.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {			
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Reuses the loader field for saving. onDestroy does not cancel the loader while the
		// status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
				
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			
			// SAVED is only reached when save returns normally. Any IOException from it gives
			// ERROR_SAVING instead.
			setStatus(PlaylistStatus.SAVED);
			
			Intent intent = new Intent();
			intent.setAction("com.pelnoren.lagukunanta.Audio267302.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);		
			intent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.FILENAME", filename);
			bm.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Keeps the status field used by onDestroy and broadcastError in step with the stored status.
	 * commit writes synchronously, so readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(
				"com.pelnoren.lagukunanta.Audio267302.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {		
		Intent intent = new Intent();
		intent.setAction("com.pelnoren.lagukunanta.Audio267302.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the current status name, so receivers can tell which step failed.
		// The filename and playlist ID are added only when they are not null.
		intent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}		
		bm.sendBroadcast(intent);
	}	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {		
		super.onCreate();
		
		// onCreate runs before onStartCommand and onHandleIntent, so bm is set before any
		// broadcast is sent.
		bm = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel the loader if still running, unless saving
		if (status != PlaylistStatus.SAVING
			&& loader != null && (loader.isPending() || loader.isRunning())) {
			// The loader is stopped by setting its state directly, while the expander has a cancel
			// method.
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		// Cancel the expander if still running
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();			
		}
				
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save requests.
	 * @param intent Intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {						
					
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		
		if ("com.pelnoren.lagukunanta.Audio267302.PlaylistManager.action.LOAD".equals(action)) {
			// We're starting to load the playlist
			setStatus(PlaylistStatus.LOADING);				
			
			// Get filename
			String filename = intent.getStringExtra(
					"com.pelnoren.lagukunanta.PlaylistManager.extra.FILENAME");
			
			// If the extra is missing, the limit defaults to 24 hours.
			long maxAgeMillisecs = intent.getLongExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					DateUtils.DAY_IN_MILLIS);
			
			// No filename given
			if (filename == null || "".equals(filename)) {
				// A missing filename is reported as ERROR_LOADING without trying to load.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// Load the playlist
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);		
			
			// Stop if loading was cancelled
			if (cancelled
				|| (loader != null && loader.isCancelled())
				|| (expander != null && expander.isCancelled())) {
				
				// Cancellation can come from the flag set in onStartCommand, from the loader's
				// state, or from the expander kept in its field by an earlier EXPAND.
				// CANCELLED_LOADING replaces any status loadPlaylist set.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
						
			if (playlist == null) {								
				// The broadcast carries the status loadPlaylist left, such as STALE, NOT_FOUND or
				// ERROR_LOADING, so receivers can tell why nothing was loaded.
				Intent intentPlaylistNotLoaded = new Intent();
				intentPlaylistNotLoaded.setAction("com.pelnoren.lagukunanta.Audio267302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				intentPlaylistNotLoaded.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.STATUS", status.name());
				intentPlaylistNotLoaded.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.FILENAME", filename);
				bm.sendBroadcast(intentPlaylistNotLoaded);	
			} else {
				// A playlist was loaded
				if (playlist != null) {
					Intent intentPlaylistLoaded = new Intent();
					intentPlaylistLoaded.setAction("com.pelnoren.lagukunanta.Audio267302.PlaylistManager.broadcast.PLAYLIST_LOADED");
					intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);					
					// currentPlaylist is replaced only after a successful load, so a failed load
					// keeps the previous playlist.
					currentPlaylist = playlist;					
					intentPlaylistLoaded.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.FILENAME", filename);
					intentPlaylistLoaded.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					bm.sendBroadcast(intentPlaylistLoaded);
				}	
			}
			
			return;
		} else if ("com.pelnoren.lagukunanta.Audio267302.PlaylistManager.action.EXPAND".equals(action)) {
			// Expanding a playlist
			setStatus(PlaylistStatus.EXPANDING);		
			
			Playlist playlist = null;
						
			// Get the playlist
			Playlist unexpandedPlaylist = currentPlaylist;  
			
			// Nothing to expand
			if (unexpandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// The source ID is kept in a local so that the cancellation and error broadcasts below
			// can name the playlist that was being expanded.
			String unexpandedPlaylistId = unexpandedPlaylist.id;
			
			// Variables for outer scope
			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;
			String filename = null;
			boolean saveAfterExpanding = false;
			
			playlist = null;	
			
			// Expand the playlist unless cancelled
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedPlaylist.id);
				return;
			} else if (unexpandedPlaylist != null) {
				// Get resources for expanding
				Resources resources = this.getResources();
				if (resources != null) {					
					// Get the resource IDs
					filesResId = intent.getIntExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.FILES_RES_ID", 0); 
					titlesResId = intent.getIntExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					trackTypesResId = intent.getIntExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					filename = intent.getStringExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.FILENAME");
					// Saving after expansion needs both a filename that is not empty and the flag
					// set to true. The flag defaults to false.
					saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);
					
					// Create the expander object
					expander = new Playlist.PlaylistExpander(
							unexpandedPlaylist.id,
							unexpandedPlaylist.title);
					
					if (expander == null) {
						// Couldn't create the expander object
						playlist = null;
					} else {
						// Get string lists from resources
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						
						// Get unexpanded settings
						expander.playbackMode = unexpandedPlaylist.playbackMode;
						expander.repeatMode = unexpandedPlaylist.repeatMode;
						
						// Do the actual expanding here
						playlist = expander.expand(files,
								titles,
								descriptions,
								trackTypes).build();
					}
				}
			}
			
			// Return if cancelled
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedPlaylistId);
				return;
			}			
			
			if (playlist != null) { // Expanded playlist created OK
				// Set and broadcast status
				setStatus(PlaylistStatus.EXPANDED);					
				
				// AudioService is notified before currentPlaylist is replaced and before the
				// broadcast is sent.
				AudioService.onPlaylistExpanded(playlist);
				
				// Broadcast that the playlist was expanded
				if (playlist != null) { // Playlist expanded OK
					// Create the intent
					Intent intentPlaylistExpanded = new Intent();
					intentPlaylistExpanded.setAction("com.pelnoren.lagukunanta.Audio267302.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Set current playlist
					currentPlaylist = playlist;					
					
					// Add the playlist ID
					intentPlaylistExpanded.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					
					// Broadcast the Intent
					bm.sendBroadcast(intentPlaylistExpanded);
				}
				
				// Saving goes through savePlaylist, so the status moves from EXPANDED to SAVING
				// and then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					// Save the playlist
					savePlaylist(playlist, filename);
				}
			} else { // Expanded playlist could not be created
				// Broadcast the error status message
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// This is reached when the resources are null or the expander is null. In both
				// cases playlist is still null.
				broadcastError(null, unexpandedPlaylistId);
			}
			return;
		} else if ("com.pelnoren.lagukunanta.Audio267302.PlaylistManager.action.SAVE".equals(action)) {
			// Saves whatever currentPlaylist holds when this request is handled. A null playlist
			// becomes ERROR_SAVING inside savePlaylist.
			setStatus(PlaylistStatus.SAVING);
			
			// Get the current playlist for saving			
			Playlist playlist = currentPlaylist;
			
			// Get filename
			String filename = intent.getStringExtra(
					"com.pelnoren.lagukunanta.PlaylistManager.extra.FILENAME");
			
			// Save the playlist			
			savePlaylist(playlist, filename);
		} else if ("com.pelnoren.lagukunanta.Audio267302.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}
		
	/**
	 * Handles cancel requests right away, before they are queued for the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so a cancel takes effect while the worker thread
		// is still busy with an earlier request.
		if (intent != null && "com.pelnoren.lagukunanta.Audio267302.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// Nothing in this class sets the flag back to false. While this instance lives, the
			// LOAD and EXPAND checks treat later requests as cancelled.
			cancelled = true;
						
			// Cancel the loader if still running			
			if (loader != null) {				
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			
			// Cancel the expander if still running
			if (expander != null) {
				expander.cancel();
			}
			
			// stopSelf triggers onDestroy, which checks the loader and expander again.
			stopSelf();
		}
		
		// Calling super also queues the CANCEL intent, but the CANCEL branch in onHandleIntent
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
