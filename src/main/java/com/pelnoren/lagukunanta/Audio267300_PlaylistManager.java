/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread. Each
 * request starts from an intent, and each result goes back through in-process local broadcasts.
 * Loading reads a saved playlist file and keeps it only if it is young enough. Expanding builds a
 * new playlist from the current one's id, title and metadata plus four string-array resources, and
 * saving writes the current playlist to a file. Results are shared through the static current
 * playlist, and each step stores its status in shared preferences so static helpers can read it
 * from any context.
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

/**
 * IntentService passes each queued intent to onHandleIntent on a single worker thread, so loads,
 * expansions and saves never overlap; onStartCommand and onDestroy run on the main thread and
 * touch the volatile fields at the same time.
 */
public class Audio267300_PlaylistManager extends IntentService
{
	/**
	 * In-memory copy of the last status given to setStatus; broadcasts and onDestroy read it,
	 * while other components read the stored copy through loadStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced by each load and each save, so after a save it refers to the saving loader;
	 * onStartCommand and onDestroy cancel through it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never cleared in this instance, so later loads, and expansions
	 * that have a current playlist, report as cancelled.
	 */
	private volatile boolean cancelled;
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Shared by all instances: set by setCurrentPlaylist or by a successful load or expansion, and
	 * used as the expansion template and the source for ACTION_SAVE.
	 */
	private static Playlist currentPlaylist;

	private static final String ACTION_PREFIX = "com.pelnoren.lagukunanta.Audio267300.PlaylistManager.";
	private static final String ACTION_LOAD = "com.pelnoren.lagukunanta.Audio267300.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.pelnoren.lagukunanta.Audio267300.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.pelnoren.lagukunanta.Audio267300.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.pelnoren.lagukunanta.Audio267300.PlaylistManager.action.CANCEL";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.pelnoren.lagukunanta.Audio267300.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = "com.pelnoren.lagukunanta.Audio267300.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.pelnoren.lagukunanta.Audio267300.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.pelnoren.lagukunanta.Audio267300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.pelnoren.lagukunanta.Audio267300.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * These extra keys use a different prefix from the action names, so they do not begin with
	 * ACTION_PREFIX.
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

	/**
	 * The status is stored under PREF_STATUS as the enum constant's name.
	 */
	private static final String PREFS_NAME = "com.pelnoren.lagukunanta.Audio267300.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	public Audio267300_PlaylistManager( )
	{
		super( "Audio267300_PlaylistManager" );
	}

	/**
	 * Without the max-age extra, onHandleIntent would apply a one-day limit, so the 0 set here is
	 * what forces a reload.
	 */
	static Intent createLoadIntent( final Context context, final String filename )
	{
		final Intent intent = new Intent( ACTION_LOAD, null, context, Audio267300_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0l );	// always load (even if it hasn't exceeded max age)

		return intent;
	}

	/**
	 * Returns null when the file is missing, stale, unreadable, or the load was cancelled
	 * or failed. That case leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis )
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader( );

		if ( loader != null )
		{	
			try
			{
				// The time is taken before the file is read, so the read itself does not count
				// toward the age.
				long now = System.currentTimeMillis( );
				
				loader.load( this, filename );
				
				if ( false == loader.isCancelled( ) && false == loader.isFailed( ) )
				{
					// With maxAgeMillis of one day (86,400,000) and a file stamped 90,000,000 ms
					// before now, the age exceeds the limit and the status becomes STALE; a
					// timestamp later than now gives a negative age and is also STALE.
					long ageMillis = now - loader.timestamp;
					
					if ( maxAgeMillis <= 0l || ( ageMillis >= 0l && ageMillis <= maxAgeMillis ) )
					{
						playlist = loader.getPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
						
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded( playlist );
					}
					else
					{
						setStatus( PlaylistStatus.STALE );
					}
				}
			}
			catch ( FileNotFoundException fnfe )
			{
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException ioe )
			{
				ioe.printStackTrace( );
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		
		return playlist;
	}

	/**
	 * With no stored value it returns UNKNOWN, and a stored name matching no constant makes
	 * valueOf throw IllegalArgumentException. The value outlives the service, so a status left by
	 * an earlier run is returned as is.
	 */
	static PlaylistStatus loadStatus( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences settings = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if ( null != settings )
		{
			if ( settings.contains( PREF_STATUS ) )
			{
				final String temp = settings.getString( PREF_STATUS, PlaylistStatus.UNKNOWN.name( ) );
				status = PlaylistStatus.valueOf( temp );
			}
		}
		
		return status;
	}

	/**
	 * Each action and broadcast name above begins with this prefix.
	 */
	public static String getActionPrefix( )
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist( final Playlist playlist )
	{
		currentPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; if either is missing, or writing throws
	 * IOException, it records ERROR_SAVING and broadcasts an error with the filename. On success
	 * it records SAVED and returns early, skipping the error path.
	 */
	private void savePlaylist( final Playlist playlist, String filename )
	{
		final String savingFilename;
		if ( null != playlist && null != filename && false == "".equals( filename ) )
		{
			savingFilename = filename;

			setStatus( PlaylistStatus.SAVING );
			
			// Storing the saving loader in the field lets a cancel intent reach it; onDestroy
			// skips the loader while the status is SAVING.
			loader = new Playlist.PlaylistLoader( playlist );
			
			if ( null != loader )
			{	
				try
				{
					loader.save( this, savingFilename );

					setStatus( PlaylistStatus.SAVED );
					
					final Intent broadcastIntent = new Intent( );
					broadcastIntent.setAction( ACTION_BROADCAST_PLAYLIST_SAVED );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					broadcastIntent.putExtra( EXTRA_FILENAME, savingFilename );
					broadcaster.sendBroadcast( broadcastIntent );

					return;
				}
				catch ( IOException ioe )
				{
					ioe.printStackTrace( );
				}
			}
		}
		
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}
	
	/**
	 * Updates the field first, then writes the name with commit, which blocks until the value is
	 * written so a following loadStatus sees it.
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;

		final SharedPreferences settings = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if ( null != settings )
		{
			final SharedPreferences.Editor editor = settings.edit( );
	        if ( null != editor )
	        {
				editor.putString( PREF_STATUS, status.name( ) );
				editor.commit( );
	        }
		}
	}
	
	/**
	 * The status extra comes from the field, so callers set the failure status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError( final String filename, final String playlistId )
	{
		final Intent broadcastIntent = new Intent( );
		broadcastIntent.setAction( ACTION_BROADCAST_ERROR );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( EXTRA_STATUS, status.name( ) );
		if ( null != filename )
			broadcastIntent.putExtra( EXTRA_FILENAME, filename );
		if ( null != playlistId )
			broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
			
		broadcaster.sendBroadcast( broadcastIntent );
	}

	static Playlist getCurrentPlaylist( )
	{
		return currentPlaylist;
	}

	/**
	 * These helpers read the stored status rather than the field, so other components can call
	 * them without an instance.
	 */
	static boolean isExpanding( ContextWrapper context )
	{
		return loadStatus( context ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = loadStatus( context );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = loadStatus( context );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	
	@Override
	public void onCreate( )
	{
		super.onCreate( );

		// Created here so it exists before any intent reaches onHandleIntent.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy( )
	{
		// stop loading and expanding playlist
		if ( status != PlaylistStatus.SAVING )
			if ( null != loader && ( loader.isPending( ) || loader.isRunning( ) ) )
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if ( null != expander && ( expander.isPending( ) || expander.isRunning( ) ) )
			this.expander.cancel( );
		
		super.onDestroy( );
	}

	@Override
	protected void onHandleIntent( final Intent intent )
	{
		if ( null != intent )
		{
			final String action = intent.getAction( );

			if ( ACTION_LOAD.equals( action ) )
			{
				// LOADING is stored before the filename is checked, so a missing or empty name
				// moves the status from LOADING straight to ERROR_LOADING.
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// With no extra the age limit defaults to one day.
				final long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS );
				
				if ( null == filename || "".equals( filename ) )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
				else
				{
					final Playlist playlist = loadPlaylist( filename, maxAgeMillis );
					
					// Cancellation is tested before the result, so a cancel arriving after the
					// file was read still reports CANCELLED_LOADING, after loadPlaylist has
					// already set FRESH and notified AudioService.
					if ( cancelled || ( null != this.loader && this.loader.isCancelled( ) ) || ( null != this.expander && this.expander.isCancelled( ) ) )
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else if ( null != playlist )
					{
						// loaded successfully
						if ( playlist != null )
						{
							final Intent broadcastIntent = new Intent( );
							broadcastIntent.setAction( ACTION_BROADCAST_PLAYLIST_LOADED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// currentPlaylist is replaced only here on success, so an unsuccessful
							// load keeps the previous one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra( EXTRA_FILENAME, filename );
							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
							broadcaster.sendBroadcast( broadcastIntent );
						}
					}
					else
					{
						final Intent broadcastIntent = new Intent( );
						broadcastIntent.setAction( ACTION_BROADCAST_PLAYLIST_NOT_LOADED );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
						// if the load was cancelled or failed.
						broadcastIntent.putExtra( EXTRA_STATUS, status.name( ) );
						broadcastIntent.putExtra( EXTRA_FILENAME, filename );
						broadcaster.sendBroadcast( broadcastIntent );
					}
				}
			}
			else if ( ACTION_EXPAND.equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );
				// The template is read once into a local, so a later setCurrentPlaylist call does
				// not change it during this expansion.
				final Playlist templatePlaylist = currentPlaylist;
				
				if ( null != templatePlaylist )
				{
					final String templatePlaylistId = templatePlaylist.id;
					
					Playlist playlist = null;
	
					// Each id defaults to 0 when its extra is absent; all four go to
					// getStringArray below.
					final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					final String filename = intent.getStringExtra( EXTRA_FILENAME );
					
					// A null filename passes this test, since "".equals(null) is false;
					// savePlaylist then records ERROR_SAVING.
					final boolean saveAfterExpanding = false == "".equals( filename ) &&
							intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
						
					if ( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, templatePlaylist.id );
						return;
					}
					else if ( null != templatePlaylist )
					{
						final Resources resources = getResources( );
						if ( null != resources )
						{
							expander = new Playlist.PlaylistExpander( templatePlaylist.id, templatePlaylist.title );
							
							if ( null != expander )
							{
								// build lists of playlist items from data stored as resources
								final String[] files = resources.getStringArray( filesResId );
								final String[] titles = resources.getStringArray( titlesResId );
								final String[] descriptions = resources.getStringArray( descriptionsResId );
								final String[] trackTypes = resources.getStringArray( trackTypesResId );
								
								// This local names the same object as the volatile field, read
								// once.
								Playlist.PlaylistExpander expander = this.expander;
								expander.description = templatePlaylist.description;
								expander.author = templatePlaylist.author;
								expander.category = templatePlaylist.category;
								expander.imageUrl = templatePlaylist.imageUrl;
								playlist = expander.expand( files, titles, descriptions, trackTypes
																).build( );	// expand!
							}
						}
					}
					
					// A cancelled expander's result is dropped: it is not made current and not
					// broadcast.
					if ( expander != null && expander.isCancelled( ) )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, templatePlaylistId );
					}
					else if ( null != playlist )
					{
						// On success the order is EXPANDED status, AudioService notified,
						// currentPlaylist replaced and broadcast, then the optional save, which
						// moves the status through SAVING to SAVED or ERROR_SAVING.
						setStatus( PlaylistStatus.EXPANDED );
						
						AudioService.onPlaylistExpanded( playlist );
						
						// expanded successfully
						if ( playlist != null )
						{
							final Intent broadcastIntent = new Intent( );
							broadcastIntent.setAction( ACTION_BROADCAST_PLAYLIST_EXPANDED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							currentPlaylist = playlist;
							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
							broadcaster.sendBroadcast( broadcastIntent );
						}
		
						if ( saveAfterExpanding )
							savePlaylist( playlist, filename );
					}
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, templatePlaylistId );
					}
				}
				else
				{
					// With no current playlist there is no template, so the error carries no
					// playlist id.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if ( ACTION_SAVE.equals( action ) )
			{
				// savePlaylist sets SAVING again only when its checks pass; setting it here
				// records SAVING even when they fail just before ERROR_SAVING.
				setStatus( PlaylistStatus.SAVING );
				
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				savePlaylist( currentPlaylist, filename );
			}
			else if ( ACTION_CANCEL.equals( action ) )
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand( final Intent intent, final int flags, final int startId )
	{
		if ( intent != null )
		{
			// Runs on the main thread before the intent is queued, so a cancel takes effect while
			// the worker is still busy; the CANCEL intent still goes to super and later reaches
			// onHandleIntent, which ignores it.
			if ( ACTION_CANCEL.equals( intent.getAction( ) ) )
			{
				cancelled = true;
				if ( null != loader )
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if ( null != expander )
					this.expander.cancel( );
				stopSelf( );
			}
		}
		
		return super.onStartCommand( intent, flags, startId );
	}

}
