/*
 * Runs as a queued background service that loads, expands and saves one shared playlist, reporting
 * each outcome through local broadcasts. onHandleIntent handles LOAD, EXPAND and SAVE intents one
 * at a time on a worker thread. CANCEL is acted on in onStartCommand on the main thread, so it can
 * mark a running loader or expander cancelled without waiting in the queue. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, which the static status
 * helpers read. A loaded or expanded playlist becomes the static current playlist, which EXPAND
 * and SAVE take as input, so EXPAND needs a prior load or setCurrentPlaylist.
 */
package com.pelnoren.lagukunanta;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio267308_PlaylistManager extends IntentService {

	protected static final String PACKAGE_NAME = "com.pelnoren.lagukunanta";
	protected static final String SERVICE_NAME = "Audio267308_PlaylistManager";	

	/**
	 * Shared preferences file holding the single "STATUS" key that setStatus writes and getStatus
	 * reads.
	 */
	private static final String PREFS_NAME = PACKAGE_NAME + ".Audio267308.PlaylistManager";

	/**
	 * Each action starts with the getActionPrefix string, as do the outgoing "broadcast." actions
	 * built later.
	 */
	static final String ACTION_LOAD = PACKAGE_NAME + ".Audio267308.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = PACKAGE_NAME + ".Audio267308.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = PACKAGE_NAME + ".Audio267308.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = PACKAGE_NAME + ".Audio267308.PlaylistManager.action.CANCEL";

	/**
	 * Extras use a shorter prefix without the Audio267308 segment, so they do not start with
	 * getActionPrefix.
	 */
	static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Static, so the playlist outlives the service instance; a later intent may run on a new
	 * instance yet still see it.
	 */
	private static	Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy read them on the main thread
	 * while onHandleIntent writes them on the worker thread.
	 */
	private volatile  Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio267308_PlaylistManager() {
		super(SERVICE_NAME);
		
	}
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when the
	 * limit is above 0.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio267308_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the loader reports cancelled or failed, when the file is stale, not
	 * found or unreadable; only a built playlist sets FRESH.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
	    Playlist p = null;
		long now;			
		// The loader goes into the field before loading so a CANCEL arriving meanwhile can mark it
		// cancelled.
		loader = new Playlist.PlaylistLoader();		
		if (loader != null)	 {
			try {
				// now is read before the load, so time spent loading is not added to the age.
				now = System.currentTimeMillis();
				loader.load(this, filename);
			    // Returns without changing the status, which stays LOADING; onHandleIntent then
			    // tests the cancel flags itself.
			    if (loader.isCancelled() || loader.isFailed() ) return p;
			    long age = (now - loader.timestamp);
			    // A negative age (saved time later than now) counts as stale, as does any age
			    // over the limit. With a limit of 86,400,000 ms, an age of 90,000,000 is STALE.
			    if (maxAgeMillisecs > 0L && (age < 0 || age > maxAgeMillisecs)) {
			    	setStatus(PlaylistStatus.STALE);
			    	return null;
			    }		    
				p = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist before onHandleIntent sends the
				// PLAYLIST_LOADED broadcast.
				AudioService.onPlaylistLoaded(p);
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}		
			catch (IOException e) {
				e.printStackTrace();	
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
 		}
		return p;
	}
	
	/**
	 * Reads only the persisted value, so it works from any context and still reports the last
	 * status after the service has stopped; it gives UNKNOWN when nothing was stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs;
		prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) 
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
		
	}

	public static String getActionPrefix() {
		return PACKAGE_NAME + ".Audio267308.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Wraps the playlist in a new loader to write it. On success it broadcasts PLAYLIST_SAVED with
	 * the file name; an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This replaces the loader field, so a later CANCEL targets this save loader; onDestroy
		// leaves it alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return ;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Notify the world...
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() +"broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
			return;
		}
		catch (IOException e) {
			e.printStackTrace();
		}		
		setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);

	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persist the status so that getStatus() can read it
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call made right afterwards sees the
				// new value.
				editor.commit();
			}				
		}
	}

	/**
	 * The status extra carries the current field value, so each caller sets the failure status
	 * before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() +"broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) 
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) 
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);	
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcasts go through this manager, so they reach only receivers registered inside
		// this app.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);	
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// The flag stays set for the life of this instance, so LOAD and EXPAND intents
				// still queued behind it report a cancelled status.
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null) expander.cancel();
				// stopSelf leads to onDestroy, which cancels any loader or expander still pending
				// or running.
				stopSelf();				
			}
		}
		// super queues the intent, so CANCEL also reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a load is cancelled here.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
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
				// The one-day default applies only when the extra is absent;
				// createLoadIntent always sets it to 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist p = null;
				if (filename != null && !"".equals(filename) ) 
					p = loadPlaylist(filename, maxAge);
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The expander check covers one left from an earlier EXPAND on this instance.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null playlist covers stale, not found and read errors; the status extra tells
				// receivers which one occurred.
				if (p == null) {
					// Not found or error
	 				// Notify listeners...
					Intent newIntent = new Intent();
					newIntent.setAction(getActionPrefix() +"broadcast.PLAYLIST_NOT_LOADED");
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent.putExtra(EXTRA_STATUS,  status.name());
					newIntent.putExtra(EXTRA_FILENAME,	 filename);
					broadcastManager.sendBroadcast(newIntent);
				}
				else {		
					if (p != null) {
						// Notify listeners...
						final Intent newIntent = new Intent();
						newIntent.setAction(getActionPrefix() +"broadcast.PLAYLIST_LOADED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before its id is read for the broadcast.
						currentPlaylist = p;
						newIntent.putExtra(EXTRA_FILENAME, filename);
						newIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
						broadcastManager.sendBroadcast(newIntent);	
					}
				}
	
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot, so setCurrentPlaylist from another thread cannot swap the
				// playlist mid-expand.
				final Playlist current = currentPlaylist;
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String filename = null;
				Playlist p = null;
				String playlistId = current.id;

				// Each of the four ids must name a string array resource; 0, the default, is not a
				// valid resource id.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				boolean save = false;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename is null, which passes this test; savePlaylist then reports
				// ERROR_SAVING.
				if (!"".equals(filename) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ) {
					save = true; 
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				}
				else {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(current.id,current.title);
						if (expander != null) {
							final String[]files = resources.getStringArray(filesResId);
							final String[]titles = resources.getStringArray(titlesResId);
							final String[]descriptions = resources.getStringArray(descriptionsResId);
							final String[]trackTypes = resources.getStringArray(trackTypesResId);
							// The expanded playlist keeps the image, description and category of
							// the current one.
							expander.imageUrl = current.imageUrl;
							expander.description = current.description;
							expander.category = current.category;
							p = expander
								.expand(files, titles, descriptions, trackTypes)
								.build();
						}
					}
				}	
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}				
				if (p != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(p);
					if (p != null) {
						// Notify listeners...
						final Intent newIntent = new Intent();
						newIntent.setAction(getActionPrefix() +"broadcast.PLAYLIST_EXPANDED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = p;
						newIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
						broadcastManager.sendBroadcast(newIntent);	
					}
					// Saving comes after the EXPANDED broadcast, so listeners hear of the
					// expansion before PLAYLIST_SAVED or a save error.
					if (save) savePlaylist(p, filename); 
					return;				
				}				
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, playlistId);
        		return;		
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again; with no current playlist or no file name it
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME)); 
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Like the other helpers, this reads the persisted status rather than a running instance.
	 */
	static  boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static  boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

}
