/*
 * Activity that lists the tracks of one playlist, plays them through a bound AudioService and
 * downloads or deletes cached copies through a bound AudioCacheService. It also sets a track as
 * ringtone, notification or alarm sound and shares what is playing. The playlist is either built
 * at once from resource arrays or, when Playlist.isExpandable says so, loaded or expanded by
 * Audio267293_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * saves the playlist, cancels the cache pass, unbinds and unregisters, so service calls are
 * guarded by null checks on audioService and cacheService. Player events reach
 * AudioServiceReceiver and refreshPlaybackUi, which drive the seek bar, time texts, title and
 * play/pause buttons. Shuffle and repeat choices are stored in shared preferences and pushed to
 * both the local and the service playlist.
 */
package com.pelnoren.lagukunanta;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Besides view clicks, the activity takes row clicks and row context menus from AudioListAdapter,
 * which gets this activity as its listener in refreshTrackList.
 */
public class Audio267293 extends AndromoActivity
                        implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener
{
    
    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it once from
     * AppInfo and the share fallback text uses it.
     */
    int appNameId = -1;
    
    /**
     * The pending request code (1 to 3) and track index survive the rationale dialog, the system
     * permission prompt and the write settings screen, so the later callbacks know what to set. -1
     * in either means nothing is pending.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;

    // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
    private void requestStoragePermission(int requestCode, int trackIndex)
    {
    	// Stored before the permission check because onRequestPermissionsResult reads the index
    	// back from these fields rather than from its arguments.
    	pendingPermissionCode = requestCode;
    	pendingTrackIndex = trackIndex;
    	
    	// With WRITE_EXTERNAL_STORAGE already granted the sound is set at once and the pending
    	// values are dropped; without it, a rationale dialog or the system prompt follows and the
    	// values stay set.
    	if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    			== PackageManager.PERMISSION_GRANTED)
    	{
    		int ringtoneType;
    		// A code outside 1 to 3 sets nothing, yet the pending values are still cleared below.
    		switch (requestCode)
    		{
    			case 1:
    				ringtoneType = RingtoneManager.TYPE_RINGTONE;
    				setAsSound(trackIndex, ringtoneType);
    				break;
    			
    			case 2:
    				ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
    				setAsSound(trackIndex, ringtoneType);
    				break;
    				
    			case 3:
    				ringtoneType = RingtoneManager.TYPE_ALARM;
    				setAsSound(trackIndex, ringtoneType);
    				break;
    		}
    		pendingPermissionCode = -1;
        	pendingTrackIndex = -1;
    	}
    	else
    	{ 
	    	// shouldShowRequestPermissionRationale is true after the user has denied the
	    	// permission once, so a second attempt first explains why the file must be written.
	    	if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
	    	{
	    		String message = getString(R.string.file_save_permission_request);
	    		
	    		// showConfirmDialog attaches this one listener to both buttons, so the switch on
	    		// which tells "try again" from "cancel".
	    		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
	    		{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
				    	switch (which)
				    	{
				    		case DialogInterface.BUTTON_POSITIVE:	// Try Again
				    			// The request code reaches onRequestPermissionsResult, which reads
				    			// the track index back from pendingTrackIndex.
				    			ActivityCompat.requestPermissions(Audio267293.this, new String[]
				    						{
				    							Manifest.permission.WRITE_EXTERNAL_STORAGE
				    						},
				    						pendingPermissionCode);
				    			break;
				    			
				    		// The default case falls into the negative branch, so any button other
				    		// than the positive one drops the pending request.
				    		default:
				    		case DialogInterface.BUTTON_NEGATIVE:	// Cancel or user cancellation.    			
				    			pendingPermissionCode = -1;
				    			pendingTrackIndex = -1;
				    			break;
				    	}
					}
	    		};
	    		
	    		// Back or a tap outside the dialog cancels it without a button, so the pending
	    		// values are cleared here as well.
	    		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
	    		{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionCode = -1;
		    			pendingTrackIndex = -1;
					}
	    			
	    		};
	    		
	    		showConfirmDialog(message, clickListener, cancelListener);
	    		
	    	}
	    	else
	    		ActivityCompat.requestPermissions(this, new String[]
	    				{
	    					Manifest.permission.WRITE_EXTERNAL_STORAGE
	    				},
	    				requestCode);
    	}
    }
    
	/**
	 * Starts Audio267293_PlaylistManager with a LOAD action, the playlist file name and maxAge;
	 * onCreate passes a day in milliseconds, or 0 while track info is up, and onRestart passes a
	 * day. The outcome is handled by PlaylistManagerReceiver as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFile(long maxAge)
	{
		Intent intent = new Intent("com.pelnoren.lagukunanta.Audio267293.PlaylistManager.action.LOAD", null,
									Audio267293.this, Audio267293_PlaylistManager.class);
		intent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.FILENAME", "Audio267293_playlist.json");
		intent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * The trackInfo fields hold the text dialog 2 shows; onSaveInstanceState saves them and
	 * onCreate restores them, so the dialog comes back after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the track info scroll view: reset to 0 for new info, captured in
	 * onSaveInstanceState and reapplied by onPrepareDialog.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * True while dialog 2 is showing; its OK button and cancel clear it, and onCreate reads the
	 * restored value to choose the playlist load age.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched. Non-null means dialog 3 is in progress; it is saved as a
	 * parcelable so a restored activity reopens the lookup.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running info fetch, kept so dialog 3's cancel and onDestroy can cancel it.
	 */
	MetadataTask pendingInfoTask;
	/**
	 * Uri of the last remote info fetch that reported an error through onError; isNewHtml skips a
	 * new fetch for that same uri. volatile makes a write from another thread visible to the UI
	 * thread.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Fills the title, stream and description fields from the item and optional stream info. With
	 * stream info and a song title, the title becomes the item title, two line separators and the
	 * song, e.g. "Radio" + "\n\n" + "Song".
	 */
	private void showTrackInfo(AudioItem item, StreamInfo info)
	{
		String shoutcastText;
		// The empty test compares by reference with the object StreamInfo.empty() returns.
		if (info != null && info != StreamInfo.empty())
		{
			String newline = System.getProperty("line.separator");
			
			if (info.getSongTitle().length() > 0)
				trackInfoTitle = item.title + newline + newline + info.getSongTitle();
			else
				trackInfoTitle = item.title;
			StringBuilder shoutcastSb = new StringBuilder(getString(
												info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online));
			shoutcastSb.append(newline);
			shoutcastSb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
			shoutcastSb.append(newline);
			shoutcastSb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
			shoutcastSb.append(newline);
			shoutcastSb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
			shoutcastSb.append(newline);
			shoutcastSb.append(getString(R.string.metadata_bitrate, info.bitrate));
			shoutcastText = shoutcastSb.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		
		trackInfoShoutcast = shoutcastText;
		// Stream and file metadata fill the title, the stream block and the description. The
		// artist, album and year rows stay hidden unless a file's tags fill them afterwards.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		
		trackInfoDescription = item.description;
	}
    
    /**
     * The list this activity shows. onCreate builds it, the playlist broadcasts replace it with
     * the manager's copy, and on service connect it is replaced by the service's object when both
     * are the same playlist.
     */
    private Playlist playlist;
	
	private AudioCacheController cacheController;
	
	/**
	 * Whether the track arrays must be expanded through the playlist manager; it decides the load
	 * path in onCreate, the reload in onRestart and the save in onStop, and it is kept across
	 * recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * True on a fresh launch that did not come from a notification. It asks for track 0 to start
	 * once both the service and the playlist are ready, and is cleared after that one attempt.
	 */
	private boolean startPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView trackList;
	protected LinearLayoutManager trackLayoutManager;

	/**
	 * The refresh menu entry whose action view is expanded as a progress indicator; null when the
	 * menu has no refresh entry.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh entry in the options menu; set when the playlist is expandable and saved
	 * across recreation.
	 */
	private boolean needsRefresh;
	
	/**
	 * Maps a RingtoneManager type to its label for toasts; any other value throws
	 * IllegalArgumentException, so callers pass only the three types.
	 */
	private String getSoundTypeLabel(int soundType)
	{
		int extraTextId;
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				extraTextId = R.string.ringtone;
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				extraTextId = R.string.notification_sound;
				break;
				
			case RingtoneManager.TYPE_ALARM:
				extraTextId = R.string.alarm_sound;
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		
		return getString(extraTextId);
	}
	
	@Override
	public void onTrackClick(int index)
	{
		// A negative index such as RecyclerView.NO_POSITION (-1), which a click during a list
		// change can yield, is ignored.
		if (index >= 0)
		{
			playTrack(index);
		}
	}

	/**
	 * Marks the index as current, hands the playlist to the service and sends a play command
	 * carrying the track index. The service is bound if needed; otherwise the controls are
	 * refreshed at once.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		
		AudioItem item = null;
		// If the adapter or its item is missing nothing is played, although the local current
		// index has already moved.
		AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
		if (adapter != null)
		{
			item = adapter.getItem(index);
		}
		
		if (item != null && audioService != null)
		{
	    	audioService.setPlaylist(playlist);
	    	audioService.startIndex = 0;
	    	audioService.setAutoStart(false);
	    	Intent audioIntent = new Intent(audioService.getPlayAction(),
    									null,
    									Audio267293.this,
    									audioService.getClass());
	    	audioIntent.putExtra("com.pelnoren.lagukunanta.extra.TRACK_INDEX", index);
    		// The play request goes through startService as a command, so it is delivered even
    		// while the bind below is still in flight.
    		startService(audioIntent);
	    	
	    	// Set this to null so the newly-loaded title will be requested.
	    	titleView = null;
	    	
	    	// serviceBinding marks a bind in progress so onStart does not bind a second time;
	    	// playerConnection refreshes the controls once it connects.
	    	if (!serviceBound)
	    	{
	    		serviceBinding = true;
	    		bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
	    	}
	    	else
	    		refreshPlaybackUi();
		}
	}
	
	/**
	 * Creates the adapter on first use or swaps in the new playlist, starts a cache pass, scrolls
	 * to the saved row and then makes at most one automatic start.
	 */
	private void refreshTrackList()
	{
		if (trackList == null)
			return;
		
    	if (trackList.getAdapter() == null)
		{
			trackList.setAdapter(new AudioListAdapter(Audio267293.this, Audio267293.this, Audio267293.this,
												playlist, R.layout.audio_list_row_audio267293));
		}
    	else
    	{
    		AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
    		if (adapter != null)
    		{
    			adapter.setPlaylist(playlist);
    		}
    	}
    	syncCache();
    	
    	SharedPreferences prefs;
		prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// listIndex is the first fully visible row that savePlaybackState wrote to the
			// activity's own preferences; 0 on first run.
			int savedListIndex = prefs.getInt("listIndex", 0);
			if (trackLayoutManager != null)
				trackLayoutManager.scrollToPosition(savedListIndex);
		}
		
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// A track is started only if the service is stopped, or if it is paused on a
				// different playlist. A pause on this same playlist is left alone, so the user's
				// pause is kept.
				boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
				if (mayStart)
					playTrack(autoPlayTrack);
				// Cleared even when nothing started, so later playlist broadcasts, which call this
				// method again, do not start the track.
				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending start the method returns here and startPending stays false.
				if (!startPending)
					return;
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
				if (mayStart)
					playTrack(0);
			}
			// Reached only after an auto start was tried, so the launch start happens at most
			// once.
			startPending = false;
		}
	}
	
	/**
	 * App-wide preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from
	 * getPreferences, which holds the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.pelnoren.lagukunanta.AudioActivity", MODE_PRIVATE);
		
	}
	
	/**
	 * Reads the stored repeat mode name, OFF when none is stored, and converts it with valueOf.
	 */
	private Playlist.RepeatMode getRepeatMode()
    {
    	Playlist.RepeatMode mode = null;
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null)
    	{
    		Playlist.RepeatMode defaultMode = Playlist.RepeatMode.OFF;
    		String savedMode = prefs.getString("REPEAT_MODE", defaultMode.name());
    		mode = Playlist.RepeatMode.valueOf(savedMode);
    	}
    	
    	// The fallback chain (playlist, then service, then OFF) runs only when getPrefs returned
    	// null.
    	if (mode == null)
    	{
    		if (playlist != null)
    			mode = playlist.repeatMode;
    		else if (audioService != null)
    			mode = audioService.getRepeatMode();
    		else
    			mode = Playlist.RepeatMode.OFF;
    	}
    	
    	return mode;
    }
    
    /**
     * Same as getRepeatMode for the shuffle mode, stored under PLAYLIST_MODE with SEQUENTIAL as
     * default.
     */
    private Playlist.PlaybackMode getShuffleMode()
    {
    	Playlist.PlaybackMode mode = null;
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null)
    	{
    		Playlist.PlaybackMode defaultMode = Playlist.PlaybackMode.SEQUENTIAL;
    		String savedMode = prefs.getString("PLAYLIST_MODE", defaultMode.name());
    		mode = Playlist.PlaybackMode.valueOf(savedMode);
    	}
    	
    	if (mode == null)
    	{
    		if (playlist != null)
    			mode = playlist.playbackMode;
    		else if (audioService != null)
    			mode = audioService.getPlaybackMode();
    		else
    			mode = Playlist.PlaybackMode.SEQUENTIAL;
    	}
    	
    	return mode;
    }
   
	/**
	 * Called from onPause and before a refresh. Stores the first fully visible row, the playlist's
	 * playback state name and its current index; commit writes synchronously.
	 */
	private void savePlaybackState()
	{
	    SharedPreferences prefs;
	    // Check to see if the list object has been set up yet.
	    if (trackLayoutManager == null)
	    {
	    	return;
	    }
	    int firstCompletelyVisibleItem = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
	    // NO_POSITION comes back when no row is fully visible, for example on an empty list, and
	    // is stored as row 0.
	    if (firstCompletelyVisibleItem == RecyclerView.NO_POSITION)
	    	firstCompletelyVisibleItem = 0;

	    prefs = getPreferences(MODE_PRIVATE);
	    if (prefs != null)
	    {
	    	SharedPreferences.Editor edit = prefs.edit();
	    	if (edit != null)
	    	{
		    	edit.putInt("listIndex", firstCompletelyVisibleItem);
		    	
		    	if (playlist != null)
		    	{
		    		edit.putString("playerState", playlist.playbackState.name());
		    		edit.putInt("currentTrack", playlist.getCurrentIndex());
		    	}
		    	
		    	edit.commit();
	    	}
	    }
	}
    
    /**
     * True only when both the service and the playlist exist and isSamePlaylist matches the
     * service's playlist; service commands and the UI refresh key off this.
     */
    private boolean isPlayingThisPlaylist()
    {
    	if (audioService != null && playlist != null)
    	{
    		return playlist.isSamePlaylist(audioService.getPlaylist());
    	}
    	
    	return false;
    }
    
    /**
     * Needs a bound cache service and a non-empty path; the path is mapped through getCachePath
     * before the file check.
     */
    private boolean cacheFileExists(String path)
    {
    	return cacheService != null && path != null && path.length() > 0
    			&& new File(cacheService.getCachePath(path)).exists();
    }
    
    /**
     * Hands newPlaylist to the service while keeping the service's current track and playback
     * state in it. When the service holds a different playlist from newPlaylist, and not one equal
     * to the field playlist, it returns and the service keeps its list.
     */
    private void syncPlaylistToService(Playlist newPlaylist)
    {
    	if (audioService != null && newPlaylist != null)
    	{
    		Playlist servicePlaylist = audioService.getPlaylist();
    		if (servicePlaylist != null)
    		{
    			if (!servicePlaylist.isEqualTo(playlist))
    			{
    				if (!servicePlaylist.isSamePlaylist(newPlaylist))
    					return;
    				
    				// Keep the track the service is on selected in the new playlist.
    				int index = servicePlaylist.getCurrentIndex();
    				// The service's own index is trusted only if it points at the item being played
    				// in the new list too. Otherwise the item is searched for in the new list, first
    				// as an item and then by its uri. -1 means not found.
    				if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
    				{
    					AudioItem current = audioService.getCurrentItem();
    					if (current != null)
    					{
    						// Worked case: the service plays the item with uri U at index 4 and
    						// the reloaded list has U at index 2. Index 4 fails areSame, indexOf
    						// or indexOfUri finds 2, and 2 becomes current.
    						index = newPlaylist.indexOf(current);
    						if (index == -1)
    							index = newPlaylist.indexOfUri(current.uri);
    					}
    					else
    						index = -1;
    				}
    				
    				// A search that found nothing (-1) or an out-of-range index leaves the new
    				// playlist's current index as it was.
    				if (newPlaylist.isValidIndex(index))
    					newPlaylist.setCurrentIndex(index);
    			}
    			// The service's state is copied whenever it has a playlist, including when the two
    			// lists were already equal.
    			newPlaylist.playbackState = audioService.getState();
    		}
    		
    		// Reached also when the service had no playlist yet, so a fresh service receives this
    		// list.
    		audioService.setPlaylist(newPlaylist);
    		audioService.startIndex = 0;
    	}
    }
    
    /**
     * Redraws both mode buttons from the stored preferences.
     */
    private void updateModeIcons()
    {
    	updateShuffleIcon(getShuffleMode());
    	updateRepeatIcon(getRepeatMode());
    }
	
	/**
	 * Reacts to playlist manager broadcasts: a loaded or expanded playlist replaces the current
	 * one, a failed load starts an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.pelnoren.lagukunanta.Audio267293.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced: true when the service has no
				// playlist or holds the same playlist as the old one.
				boolean isPlayingThisPlaylist = audioService != null && 
												(audioService.getPlaylist() == null ||
												audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackMode playbackMode = getShuffleMode();
		    	
		    	// This may not exist.  
		    	Playlist filePlaylist = Audio267293_PlaylistManager.getCurrentPlaylist();
				if (filePlaylist != null)
		    	{
		    		playlist = filePlaylist;
		    		playlist.repeatMode = repeatMode;	// User settings override these.
		    		playlist.playbackMode = playbackMode;
		    		syncPlaylistToService(playlist);
		    		
		    		refreshTrackList();
		    		updateModeIcons();
		    		
		    		// Saving right after a load writes the file back with the user's repeat and
		    		// shuffle modes applied.
		    		savePlaylist();
		    		
			    	// Hands the new object to the service even when syncPlaylistToService returned
			    	// early, as long as the old playlist was the service's.
			    	if (isPlayingThisPlaylist)
			    	{
			    		audioService.setPlaylist(playlist);
			    		audioService.startIndex = 0;
			    	}
		    	
			    	refreshPlaybackUi();
					
					// A track paused on this playlist keeps its time display blinking after the
					// reload.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startTimeBlink();
					}
		    	}
			}
			else if ("com.pelnoren.lagukunanta.Audio267293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable playlist file, so the list is expanded from the resource arrays;
				// expandPlaylist also shows the spinner.
				expandPlaylist();
			}
			else if ("com.pelnoren.lagukunanta.Audio267293.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do once saved.
			}
			else if ("com.pelnoren.lagukunanta.Audio267293.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Handles an expansion like a load, except that no save is sent here, since
				// expandPlaylist asked the manager to save after expanding, and the spinner is
				// hidden.
				boolean isPlayingThisPlaylist = audioService != null && 
												(audioService.getPlaylist() == null ||
												audioService.getPlaylist().isSamePlaylist(playlist));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackMode playbackMode = getShuffleMode();
		    	
		    	// This may not exist.  
		    	Playlist filePlaylist = Audio267293_PlaylistManager.getCurrentPlaylist();
				if (filePlaylist != null)
		    	{
		    		playlist = filePlaylist;
		    		playlist.repeatMode = repeatMode;	// User settings override these.
		    		playlist.playbackMode = playbackMode;
		    		syncPlaylistToService(playlist);
		    		
		    		refreshTrackList();
		    		updateModeIcons();
			    	
			    	if (isPlayingThisPlaylist)
			    	{
			    		audioService.setPlaylist(playlist);
			    		audioService.startIndex = 0;
			    	}
		    	}
		    	
		    	// Hidden even when the manager has no playlist, so the spinner does not stay up.
		    	hideRefreshProgress();
			}
			else if ("com.pelnoren.lagukunanta.Audio267293.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// STATUS holds a PlaylistStatus name. A missing status is ignored, and of the
				// three errors only ERROR_EXPANDING changes the UI.
				String status = intent.getStringExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus err = PlaylistStatus.valueOf(status);
					switch (err)
					{
						case ERROR_LOADING:
							break;
							
						case ERROR_SAVING:
							break;
							
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if ("com.pelnoren.lagukunanta.SetRingtoneService.RINGTONE_SET".equals(intentAction))
			{
			}
			else if ("com.pelnoren.lagukunanta.SetRingtoneService.ERROR".equals(intentAction))
			{
			}
		}
		
	}
	
	/**
	 * Used when the app may not change system settings (API 23 and up). Records the pending
	 * request, asks the user, and on "try again" opens the system write settings screen;
	 * onActivityResult then continues with the storage permission step.
	 */
	private void requestWriteSettingsAndSet(int requestCode, int trackIndex)
	{
		pendingPermissionCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		String message = getString(R.string.write_settings_permission_request);
		
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
		    	switch (which)
		    	{
		    		case DialogInterface.BUTTON_POSITIVE:	// Try Again
		    	    	Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		    	    	// The package: uri opens this app's own entry on the settings screen.
		    	    	intent.setData(Uri.parse("package:com.pelnoren.lagukunanta"));
		    	    	// Request code 50 is what onActivityResult matches to resume the pending
		    	    	// request.
		    	    	startActivityForResult(intent, 50);
		    			
		    			break;
		    			
		    		default:
		    		case DialogInterface.BUTTON_NEGATIVE:	// Cancel or user cancellation.
		    			pendingPermissionCode = -1;
		    			pendingTrackIndex = -1;
		    			break;
		    	}
			}
		};
		
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionCode = -1;
    			pendingTrackIndex = -1;
			}
		};
		
		showConfirmDialog(message, clickListener, cancelListener);
	}
	
	/**
	 * Sets the track as a system sound through SetRingtoneService, which gets the item, the
	 * playlist folder and the type. Each failure gets its own toast: no external storage, no
	 * playlist, no item at the index, a live stream, or a ringtone on a device without phone
	 * service.
	 */
	private void setAsSound(int index, int soundType)
	{
		// First, check if external storage is accessible.
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				
				if (item != null)
				{
					if (item.source.isLive())
					{
						String typeName = getSoundTypeLabel(soundType);
						Toast.makeText(Audio267293.this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
					}
					else
					{	
				    	// Only the ringtone needs phone service; notification and alarm sounds go
				    	// ahead on devices without telephony.
				    	if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
			    		{
			    			Toast.makeText(Audio267293.this,
							    				R.string.unable_to_set_ringtone_on_wifi,
						    					Toast.LENGTH_LONG).show();
			    			return;
			    		}
				    	else
				    	{
					    	Intent intent = new Intent(Audio267293.this, SetRingtoneService.class);
					    	intent.putExtra("com.pelnoren.lagukunanta.SetRingtoneService.AUDIO_ITEM", item);
					    	intent.putExtra("com.pelnoren.lagukunanta.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					    	intent.putExtra("com.pelnoren.lagukunanta.SetRingtoneService.RINGTONE_TYPE", soundType);
					    	startService(intent);
					    	
					    	return;
				    	}
					}
				}
				else
				{
					Toast.makeText(Audio267293.this, 
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio267293.this, 
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// External storage is not mounted, so the toast names the sound type that could not be
			// set.
			String typeName = getSoundTypeLabel(soundType);
			Toast.makeText(Audio267293.this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Before API 23 (M) there is no per-app write settings permission, so writing counts as
	 * allowed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}
	
	/**
	 * A missing TelephonyManager counts as having phone service; only a reported PHONE_TYPE_NONE
	 * returns false.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Request 50 returns from the write settings screen. Once the grant is there, the stored
	 * request continues to the storage permission step; otherwise it is dropped. Every result also
	 * goes to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the system's write settings screen.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// Both values must still be set, since a cancel in between clears them to -1.
				if (pendingPermissionCode != -1 && pendingTrackIndex != -1)
					requestStoragePermission(pendingPermissionCode, pendingTrackIndex);
			}
			else
			{
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int selectedTrack)
	{
		// Menu items are added only for a valid index. The item id holds that index so
		// onContextItemSelected can recover it. Group 6 is track info, and groups 1 to 4 and 11 to
		// 19 match the switch there.
		if (playlist != null && playlist.isValidIndex(selectedTrack))
		{
			AudioItem item = playlist.getItem(selectedTrack);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, selectedTrack, 0, R.string.audio_context_menu_track_info);
				// Another row can be played; the player's current track resumed or paused,
				// stopped and rewound.
				if (isPlayingThisPlaylist() && audioService.hasTrack() && playlist.isCurrentIndex(selectedTrack))
				{
					if (audioService.isPaused())
						menu.add(15, selectedTrack, 0, R.string.audio_context_menu_resume);
					else
						menu.add(16, selectedTrack, 0, R.string.audio_context_menu_pause);
					menu.add(17, selectedTrack, 0, R.string.audio_context_menu_stop);
					menu.add(18, selectedTrack, 0, R.string.audio_context_menu_rewind);
				}
				else
					menu.add(14, selectedTrack, 0, R.string.audio_context_menu_play);
				// A remote file can be downloaded (and played) while the cache has no copy,
				// cancelled while it is fetched, and its copy deleted.
				if (item.isCacheable() && !item.source.isLive())
				{
					// Without a bound cache service, CacheItem.empty() is read, so the menu can
					// still be built.
					CacheItem cached = cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
					if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING)
						menu.add(13, selectedTrack, 0, R.string.audio_context_menu_cancel_download);
					else if (cached.pinned)
						menu.add(19, selectedTrack, 0, R.string.audio_context_menu_delete_download);
					else
					{
						menu.add(11, selectedTrack, 0, R.string.audio_context_menu_download_play);
						menu.add(12, selectedTrack, 0, R.string.audio_context_menu_download);
					}
				}
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			// The ringtone entry also needs phone service, matching the check in setAsSound.
			if (ringtoneMenuEnabled && hasPhoneService())
				menu.add(1, selectedTrack, 0, R.string.audio_context_menu_ringtone);
			
			if (notificationMenuEnabled)
				menu.add(2, selectedTrack, 0, R.string.audio_context_menu_notification_sound);
			
			if (alarmMenuEnabled)
				menu.add(3, selectedTrack, 0, R.string.audio_context_menu_alarm_sound);
			
			if (shareMenuEnabled)
				menu.add(4, selectedTrack, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Handles the control bar. Play hands the playlist to the service and plays its current index;
	 * prev and next go to the service only when it plays this playlist, and otherwise just move
	 * the local index and redraw the rows. Shuffle toggles, and repeat cycles through three modes.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int vId = v.getId();

			if (vId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent audioIntent = new Intent(audioService.getPlayAction(),
												null,
												Audio267293.this,
												audioService.getClass());
					// Without a playlist track 0 is requested.
					int restoredTrack = 0;
					if (playlist != null)
						restoredTrack = playlist.getCurrentIndex();
					audioIntent.putExtra("com.pelnoren.lagukunanta.extra.TRACK_INDEX", restoredTrack);
					audioIntent.putExtra("com.pelnoren.lagukunanta.extra.PLAYER_TYPE", 0);
			    	startService(audioIntent);		
				}
			}
			else if (vId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent audioIntent = new Intent(audioService.getPauseAction(),
									null,
									Audio267293.this,
									audioService.getClass());
				
					startService(audioIntent);
				}
			}
			else if (vId == R.id.stop)
			{
		    	if (audioService != null)
		    	{
					Intent audioIntent = new Intent(audioService.getStopAction(),
													 null,
													 Audio267293.this,
													 audioService.getClass());
					startService(audioIntent);
		    	}
			}

			else if (vId == R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
					Intent audioIntent = new Intent(audioService.getPreviousAction(), null, Audio267293.this, audioService.getClass());
					startService(audioIntent);
				}
				else if (playlist != null)
				{
					// Nothing is played here; only the highlighted row changes until play is
					// pressed.
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(Audio267293.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (vId == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent audioIntent = new Intent(audioService.getNextAction(), null, Audio267293.this, audioService.getClass());
					startService(audioIntent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(Audio267293.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (vId == R.id.indicator_shuffle)
			{
				Playlist.PlaybackMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.PlaybackMode.SEQUENTIAL)
				{
					shuffleMode = Playlist.PlaybackMode.SHUFFLE;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					shuffleMode = Playlist.PlaybackMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (vId == R.id.indicator_repeat)
			{
				// Cycle: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
				// OFF, each with its own toast.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;

					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
						
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;
						
					default:
						break;
				}
			}
		}
	}

	/**
	 * Dispatches the track context menu. The group id picks the action and the item id is the
	 * track index set in onCreateTrackContextMenu; unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex, itemId;
		
		itemId = item.getItemId();
		
		// An id of -1 cannot be a track index from onCreateTrackContextMenu, so the item goes to
		// the superclass.
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}
		
		trackIndex = itemId;	// The menu item id carries the track index.
		
		AudioItem audioItem = null;
		
		int groupId = item.getGroupId();
		
		switch (groupId)
		{
			// Live and file items take the same path: the item is stored and dialog 3 opens, and
			// onPrepareDialog picks the fetch by source.
			case 6:	// Track info
				if (playlist != null)
				{
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						if (audioItem.source.isLive())
						{
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
						else
						{
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
				}
				break;
			
			// When settings are writable the flow goes straight to the storage permission;
			// otherwise the write settings request comes first. Both carry code 1 and the index,
			// and the same pattern repeats for notification (2) and alarm (3).
			case 1:	// Ringtone
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(1, trackIndex);
					}
					else
						requestWriteSettingsAndSet(1, trackIndex);
				}
				break;
				
			case 2:	// Notification sound
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(2, trackIndex);
					}
					else
						requestWriteSettingsAndSet(2, trackIndex);
				}
				break;
				
			case 3:	// Alarm sound
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(3, trackIndex);
					}
					else
						requestWriteSettingsAndSet(3, trackIndex);
				}
				break;

			// Shares buildNowPlayingText of the chosen item as plain text; a toast replaces the
			// share when the item or playlist is missing.
			case 4:	// Share
				if (shareMenuEnabled)
				{
					Intent intent;
					intent = null;
					if (playlist != null)
					{
						audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							String titleText = buildNowPlayingText(audioItem);
							
					    	if (titleText.length() == 0)
					    		titleText = getString(R.string.listening_to, AppInfo.getName(Audio267293.this, appNameId));
							
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, titleText);
						}
						else
						{
							Toast.makeText(Audio267293.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(Audio267293.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (intent != null)
						startActivity(intent);
				}
				break;
				
			case 11:	// Download and play
	            if (playlist != null)
	            {
	            	audioItem = playlist.getItem(trackIndex);
	            	if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
	            	{
	            		// Each PendingIntent gets a fresh request code. A PendingIntent
	            		// that matches an earlier one is returned with the earlier extras,
	            		// which would play the earlier track.
	            		int requestId = NotificationIds.nextId();
    		    		
                		String trackTitle = audioItem.title;
                		// This play intent is wrapped in a PendingIntent and handed with the
                		// download, so AudioService can be started for this track later without
                		// this activity.
                		Intent playIntent = new Intent("com.pelnoren.lagukunanta.audio.action.PLAY",
                											null,
                											Audio267293.this,
                											AudioService.class);
                		playIntent.putExtra("com.pelnoren.lagukunanta.extra.TRACK_INDEX", trackIndex);
                		playIntent.putExtra("com.pelnoren.lagukunanta.extra.PLAYER_TYPE", 0);
                		
                		if (playlist != null)
                			playIntent.putExtra("com.pelnoren.lagukunanta.extra.PLAYLIST_ID", playlist.id);
                		// The intent carries the playlist id, the manager's action prefix, the
                		// title when it is non-empty and a PendingIntent for the manager's load
                		// intent; that inner PendingIntent gets its own request code for the
                		// reason above.
                		playIntent.putExtra("com.pelnoren.lagukunanta.extra.PLAYLIST_MANAGER_PREFIX", Audio267293_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty())
							playIntent.putExtra("com.pelnoren.lagukunanta.extra.TITLE", trackTitle);
						// Put the PendingIntent used to load the playlist.
						Intent loadIntent = Audio267293_PlaylistManager.createLoadIntent(Audio267293.this, "Audio267293_playlist.json");
		        		playIntent.putExtra("com.pelnoren.lagukunanta.extra.PLAYLIST_LOAD_INTENT",
		        				PendingIntent.getService(Audio267293.this, NotificationIds.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
	                	PendingIntent autoplayIntent = PendingIntent.getService(Audio267293.this, requestId, playIntent, PendingIntent.FLAG_IMMUTABLE);
						
						if (autoplayIntent == null)
						{
							Toast.makeText(Audio267293.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
						else
						{
							// A bound cache service is called directly; otherwise an equivalent
							// DOWNLOAD intent with the uri, autoplay flag and PendingIntent is
							// sent to AudioCacheService.
							if (cacheService != null)
							{
								cacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.pelnoren.lagukunanta.AudioCache.action.DOWNLOAD", null,
																 getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.pelnoren.lagukunanta.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.pelnoren.lagukunanta.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.pelnoren.lagukunanta.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}
						}
	            	}
				}
				break;
				
			case 12:	// Download
	            if (playlist != null)
	            {
		            audioItem = playlist.getItem(trackIndex);
		            if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
		            {
		            	if (cacheService != null)
		            	{
		            		cacheService.download(audioItem.uri);
		            	}
		            	else
		            	{
		        			Intent downloadIntent = new Intent("com.pelnoren.lagukunanta.AudioCache.action.DOWNLOAD", null,
															 getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.pelnoren.lagukunanta.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.pelnoren.lagukunanta.extra.AUTOPLAY", false);
							startService(downloadIntent);
		            	}
		            }
	            }
				break;
				
			case 13:	// Cancel download
	            if (playlist != null && cacheService != null)
	            {
		            audioItem = playlist.getItem(trackIndex);
		            if (audioItem != null)
		            {
		            	cacheService.cancelDownload(audioItem.uri);
		            }
	            }
				break;
				
			// Play (14) and resume (15) both go through playTrack with the row's index.
			case 14:
			case 15:	// Play
				playTrack(trackIndex);
				break;
				
			// Pause and stop act only when the service plays this playlist and the chosen row is
			// its current track, the same condition under which the menu offered them.
			case 16:	// Pause
			    if (audioService != null && playlist != null
			    		&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
	            {
	            	audioService.startIndex = 0;
	            	audioService.setAutoStart(false);

			    	Intent audioIntent = new Intent(audioService.getPauseAction(),
									null, Audio267293.this, audioService.getClass());
				
					startService(audioIntent);
	            }
			    break;
			    
			case 17:	// Stop
			    if (audioService != null && playlist != null
			    		&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
	            {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					
			    	Intent audioIntent = new Intent(audioService.getStopAction(),
									null,
									Audio267293.this,
									audioService.getClass());
			    	startService(audioIntent);
	            }
			    break;

			// The current track is seeked to 0 and its saved progress cleared; for another track
			// only the saved progress in the cache is cleared, which needs the cache service. The
			// rows are redrawn when something was reset.
			case 18:	// Reset position
			    if (audioService != null && playlist != null)
	            {
					boolean reset = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
		    	    	
						reset = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
		    	    	
						reset = true;
					}
			    
				    if (reset)
				    {
				    	RecyclerView.Adapter playlistAdapter = trackList.getAdapter();
				    	if (playlistAdapter != null)
				    		playlistAdapter.notifyDataSetChanged();
				    }
	            }
			    break;
				
			// Deletes the cached copy directly or, with no bound cache service, through a DELETE
			// intent to AudioCacheService.
			case 19:	// Delete cached file
	            if (playlist != null)
	            {
	            	audioItem = playlist.getItem(trackIndex);
	            	if (audioItem != null)
	            	{
	            		if (cacheService != null)
		        		{
	            			cacheService.deleteCached(audioItem.uri);
		        		}
	            		else
	            		{
		        			Intent deleteIntent = new Intent("com.pelnoren.lagukunanta.AudioCache.action.DELETE", null,
																 getApplicationContext(), AudioCacheService.class);
		        	    	deleteIntent.putExtra("com.pelnoren.lagukunanta.extra.FROM_URI", audioItem.uri);
		        			startService(deleteIntent);
	            		}
	            	}
	            }
				break;
				
			default:
				// Call superclass for option not processed here.
				return super.onContextItemSelected(item);
		}
		
		return true;
	} 
	
	/**
	 * Track the launching intent asks to play ("AutoPlayTrack"); -1 means none. It is used once,
	 * either in refreshTrackList or on service connect, and then reset.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Sets up the control bar and track list, restores the saved dialog and refresh state, reads
	 * the launch intent and then either starts a playlist load or builds the playlist at once.
	 * Binding the services waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
    	super.onCreate(savedInstanceState);
    	
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    	
		setToolbarTitle(R.string.Audio267293_activity_title);
		
		// The control bar is inflated from its stub; with NO_ID as the inflated id the inflated
		// root keeps its own id from the layout.
		ViewStub buttons = (ViewStub)findViewById(R.id.music_controls);
		if (buttons != null)
		{
			buttons.setLayoutResource(R.layout.music_controls);
			buttons.setInflatedId(View.NO_ID);
			View v = buttons.inflate();
			if (v == null)
				buttons.setVisibility(View.GONE);
		}
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
    	if (playButton != null)
    		playButton.setOnClickListener(this);
    	
    	if (pauseButton == null)
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	if (pauseButton != null)
    		pauseButton.setOnClickListener(this);
    	
    	ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    	if (prevButton != null)
    		prevButton.setOnClickListener(this);
    	
    	ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    	if (nextButton != null)
    		nextButton.setOnClickListener(this);
    	
    	ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
    	if (shuffle != null)
    	{
    		shuffle.setOnClickListener(this);
    	}
    	
    	ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
    	if (repeat != null)
    	{
    		repeat.setOnClickListener(this);
    	}
    	
    	trackList = (RecyclerView)findViewById(R.id.recycler);
    	
		trackList.setHasFixedSize(true);
		trackLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackLayoutManager);
        
    	if (appNameId == -1)
    		appNameId = AppInfo.getAppNameId(this);

    	boolean showInfo;
        // Restores the fields that onSaveInstanceState wrote under the same keys.
        if (savedInstanceState != null)
        {
        	showInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	showingTrackInfo = showInfo;
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
        	// An interrupted info lookup counts as showing info, which sets the load age below to
        	// 0.
        	if (pendingTrackInfoItem != null)
        		showInfo = true;
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTitleText(statusText);
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        	showInfo = false;
        
        Intent data = getIntent();
        boolean fromNotification;
        if (data != null)
        {
			autoPlayTrack = data.getIntExtra("AutoPlayTrack", -1);
        	fromNotification = data.getBooleanExtra("fromNotification", false);
        }
        else
        	fromNotification = false;
        
        // Only a fresh launch that did not come from a notification starts track 0 automatically.
        startPending = (savedInstanceState == null) && !fromNotification;
    	
        // If the manager is already loading, for example after a rotation, no new load starts; the
        // result still arrives by broadcast.
        if (!Audio267293_PlaylistManager.isLoading(this))
		{
    		playlistExpandable = Playlist.isExpandable(this, R.array.Audio267293_track_types, R.array.Audio267293_track_files);
    		
    		if (playlistExpandable)
    		{
    			needsRefresh = true;
    			
    			// Otherwise the limit is DateUtils.DAY_IN_MILLIS, 86,400,000 ms.
    			long maxAge;
    			// The limit is 0 while track info is showing or being fetched.
    			if (!showingTrackInfo && !showInfo)
    				maxAge = DateUtils.DAY_IN_MILLIS;
    			else
    				maxAge = 0;
    			
    			loadPlaylistFile(maxAge);
			}
    		else
    		{
    			// A list that needs no expansion is built directly from the four resource arrays
    			// and shown.
    			Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        		builder.key = "Audio267293/playlist_749967_495624_267293";
        		builder.withResources(this, R.array.Audio267293_track_files, R.array.Audio267293_track_titles, R.array.Audio267293_track_descriptions, R.array.Audio267293_track_types);
        		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        		
        		// Always start out with the current shuffle/repeat status.
        		builder.playbackMode = getShuffleMode();
        		builder.repeatMode = getRepeatMode();
        		
        		builder.ownerClassName = getClass().getName();
        		
        		playlist = builder.build();
        		
        		refreshTrackList();
    		}
		}
    	else
    	{
			// A fresh start during a load recomputes the expand flags; after recreation the
			// restored values are kept.
			if (savedInstanceState == null)
				needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio267293_track_types, R.array.Audio267293_track_files);
			
			// An expansion still running shows the spinner again, or marks it to start once the
			// menu exists.
			if (Audio267293_PlaylistManager.isExpanding(this))
				showRefreshProgress();
    	}

		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adView);
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		
		applyColors(-1);
	}
	
	/**
	 * Dialog 2 shows the track info and dialog 3 is the progress shown while it is fetched; other
	 * ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dlg = null;
		
    	switch (id)
    	{
	    	case 2:	// Track info
	    		LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
	    		
	    		dlg = new AlertDialog.Builder(this)
	    				.a()
	    				.setView(trackInfoView)
	    				.setPositiveButton(new DialogInterface.OnClickListener()
	    				{
							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
								showingTrackInfo = false;
							}
	    					
	    				})
	    				.setOnCancelListener(new DialogInterface.OnCancelListener()
	    				{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
	    					
	    				}).create();
	    		break;

	    	case 3:	// Getting track info
	    		ProgressDialog progress = new ProgressDialog(this);
	    		progress.setMessage(getString(R.string.getting_track_info));
	    		progress.setIndeterminate(true);
	    		progress.setOnCancelListener(new DialogInterface.OnCancelListener()
	    		{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// With no recorded task, cancelling only dismisses the dialog. Otherwise
						// the task is cancelled and the dialog removed, so the next showDialog(3)
						// builds it again and onPrepareDialog starts a new fetch.
						if (pendingInfoTask != null)
						{
							pendingInfoTask.cancel(true);
							pendingInfoTask = null;
							pendingTrackInfoItem = null;
				    		removeDialog(3);
						}
					}
	    		});
				dlg = progress;
	    		break;
	    		
    		default:
    			dlg = super.onCreateDialog(id);
    			break;
    	}
    	
    	return dlg;
	}
	
	/**
	 * Keeps the share action visible with its icon when enabled, and keeps the refresh entry only
	 * while a refresh is possible. A spinner deferred by showRefreshProgress starts once the entry
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.audio_list_options_menu, menu);

    	if (shareActionEnabled)
    	{
	    	MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
    	}
    	else
    		menu.removeItem(R.id.share);
    	
    	if (needsRefresh)
    	{
			refreshMenuItem = menu.findItem(R.id.refresh);
	    	if (startProgressWhenReady)
	    		showRefreshProgress();
    	}
    	else
    	{
    		refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
    	}
    	
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Handles the options menu. Repeat entries need a playlist; shuffle entries set the mode but
	 * report unhandled, so the superclass sees them too.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Playlist.PlaybackMode playbackMode;
		Playlist.RepeatMode repeatMode;
		boolean handled;
		
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(Audio267293.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
				
			case R.id.refresh:
				// The list position is saved before the list is rebuilt, so refreshTrackList can
				// scroll back to it afterwards.
				savePlaybackState();
				expandPlaylist();
				handled = true;
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
					break;
				}
				handled = false;
				break;
				
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
					break;
				}
				handled = false;
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
					break;
				}
				handled = false;
				break;
				
			case R.id.share:
			{
				String titleText = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					// The service text is used unless it is the no_track placeholder; e.g. "Song"
					// becomes the listening_to text for "Song", followed by a space and the
					// current item's uri when it has one.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						titleText = getString(R.string.listening_to, title);
					
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.hasUri())
					{
						if (titleText.length() > 0)
							titleText = titleText + " ";
						titleText = titleText + current.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					titleText = buildNowPlayingText(playlist.getCurrentItem());
				}
				
				// When neither the service nor the playlist gave any text, the app name fills the
				// listening_to text.
				String shareText = titleText.length() == 0
						? getString(R.string.listening_to, AppInfo.getName(Audio267293.this, appNameId)) : titleText;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
				
			case R.id.shuffle_mode_off:
				playbackMode = Playlist.PlaybackMode.SEQUENTIAL;
				setShuffleMode(playbackMode, null);
				handled = false;
				break;
				
			case R.id.shuffle_mode_on:
				playbackMode = Playlist.PlaybackMode.SHUFFLE;
				setShuffleMode(playbackMode, null);
				handled = false;
				break;
				
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, Audio267293.this, audioService.getClass()));
				}
				handled = true;
				break;
				
			default:
				handled = false;
				break;
		}
		
		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	/**
	 * Cancels a running info fetch and drops the item and service references before the activity
	 * is destroyed.
	 */
	@Override
	protected void onDestroy()
	{
		if (pendingInfoTask != null)
		{
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Completion point of every info fetch. Pending state is cleared at once, then on the UI
	 * thread the progress dialog is removed, the fields filled and dialog 2 shown.
	 */
	private void onTrackInfoReady(final AudioItem item, final StreamInfo info, final TrackInfo tags)
	{
		pendingInfoTask = null;
		pendingTrackInfoItem = null;
		
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
		    		removeDialog(3);
		    		showTrackInfo(item, info);
		    		// The tags go in after showTrackInfo, which blanks artist, album and year; in
		    		// the reverse order the tags would be wiped.
		    		if (tags != null)
		    		{
		    			trackInfoArtist = tags.artist;
		    			trackInfoAlbum = tags.album;
		    			trackInfoYear = tags.year;
		    		}
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}
	
	/**
	 * SEQUENTIAL and any other mode set the shuffle drawable in the inactive color; SHUFFLE only
	 * tints the current drawable with the active color.
	 */
	private void updateShuffleIcon(Playlist.PlaybackMode playbackMode)
	{
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			switch (playbackMode)
    		{
    			case SEQUENTIAL:	// off
    				shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    				shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    				break;
    				
    			case SHUFFLE:	// on
    				shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    				break;
    				
    			default:	// off
    				shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    				shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    				break;
    		}
		}
	}
	
	/**
	 * Sets the mode on the local playlist, shuffling it when the mode is SHUFFLE, then on the
	 * service's playlist, then redraws the icon, stores the name under PLAYLIST_MODE and shows the
	 * message.
	 */
	private void setShuffleMode(Playlist.PlaybackMode playbackMode, String message)
	{
		Playlist currentPlaylist = playlist;
		if (currentPlaylist != null)
		{
			currentPlaylist.playbackMode = playbackMode;
			if (playbackMode == Playlist.PlaybackMode.SHUFFLE)
				currentPlaylist.shuffle();
		}
		
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			servicePlaylist.playbackMode = playbackMode;
	
			if (playbackMode == Playlist.PlaybackMode.SHUFFLE)
			{
				boolean shuffle;
				// The service list is shuffled only when there is no local list or its order
				// differs from the local one after the local shuffle.
				if (currentPlaylist == null)
					shuffle = true;
				else
					shuffle = !servicePlaylist.hasSameOrder(currentPlaylist);
				if (shuffle)
					servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIcon(playbackMode);
		
    	// Save the new mode.
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null)
    	{
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null)
    		{
    			String savedMode = playbackMode.name();
	    		editor.putString("PLAYLIST_MODE", savedMode);
	    		editor.commit();
    		}
    	}
    	
    	if (message != null && message.length() > 0)
    		showToast(message);
	}
	
	/**
	 * OFF and unknown modes show the plain repeat icon in the inactive color, ONE_TRACK the
	 * repeat-one icon in the active color and ALL_TRACKS the plain icon in the active color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
        	switch (repeatMode)
        	{
        		default:
        		case OFF:
        			repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        			break;
        			
        		case ONE_TRACK:
        			repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        			repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        			break;
        			
        		case ALL_TRACKS:
        			repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        			repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        			break;
        	}
		}
		
	}
	
	/**
	 * Applies the mode to the service and the local playlist, redraws the icon and stores the name
	 * under REPEAT_MODE; a null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		
		updateRepeatIcon(repeatMode);
		
    	// Save the new mode.
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null)
    	{
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null)
    		{
    			String savedMode = repeatMode.name();
	    		editor.putString("REPEAT_MODE", savedMode);
	    		editor.commit();
    		}
    	}
    	
    	
    	if (message != null && message.length() > 0)
    		showToast(message);
	}
	
	/**
	 * One Toast is kept and reused, so quick toggles replace its text instead of queuing toasts.
	 */
	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}
	
	/**
	 * The accept listener is set on both buttons, so it has to switch on which button was pressed;
	 * cancel covers dismissal without a button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener accept, DialogInterface.OnCancelListener cancel)
    {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(accept)
			.setNegativeButton(accept)
			.setOnCancelListener(cancel)
			.create().show();
    }
	
	/**
	 * Dialog 2 gets the stored texts, with each section's heading, line and text hidden when its
	 * text is empty or null. Dialog 3 starts the fetch that suits the pending item's source.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
    	switch (id)
    	{
	    	case 2:	// Track info
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView trackText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (trackText != null)
					{
						String title;
						// An empty or missing title shows the track_has_no_title text instead.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							title = trackInfoTitle;
						else
							title = getString(R.string.track_has_no_title);
						trackText.setText(title);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}
					
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}
					
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}
					
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}
					
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							
							// The scroll is posted so it runs after the dialog's views are laid
							// out and the saved offset can be reached.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
								    public void run()
								    {
								        scrollView.scrollTo(0, trackInfoScrollY);
								    }
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
	    		break;
	    		
	    	case 3:	// Getting track info
	    	{
	    		// Without a pending item, as when dialog 3 comes back after its fetch ended, the
	    		// progress dialog is removed through a post.
	    		final AudioItem item = pendingTrackInfoItem;
	    		if (item != null)
	    		{
	    			if (item.source.isLive())
	    			{
	    				// A remote fetch starts only when the uri differs from lastBadHtml. A null
	    				// uri never counts as new. Otherwise the dialog opens with empty stream
	    				// info.
	    				if (isNewHtml(item.uri))
	    				{
	    					pendingTrackInfoItem = item;
	    					RemoteInfoTask.Listener streamCallback = new RemoteInfoTask.Listener()
	    					{
	    						@Override
	    						public void onResult(StreamInfo result)
	    						{
	    							// A failed fetch arrives as empty info and is shown as such
	    							// rather than dropped.
	    							onTrackInfoReady(item, result, null);
	    						}
	    						
	    						@Override
	    						public void onError(String url, int code)
	    						{
	    							// The failing uri is kept, so the next lookup for the same
	    							// stream skips the remote fetch and shows empty stream info.
	    							lastBadHtml = url;
	    						}
	    					};
	    					RemoteInfoTask remoteTask = new RemoteInfoTask(streamCallback);
	    					pendingInfoTask = remoteTask;
	    					remoteTask.execute(new String[] { item.uri });
	    					return;
	    				}
	    				
	    				onTrackInfoReady(item, StreamInfo.empty(), null);
	    				return;
	    			}
	    			
	    			pendingTrackInfoItem = item;
	    			TrackInfoCallback fileCallback = new TrackInfoCallback()
	    			{
	    				@Override
	    				public void onTrackInfo(TrackInfo info)
	    				{
	    					onTrackInfoReady(item, StreamInfo.empty(), info);
	    				}
	    			};
	    			
	    			// Asset items are opened from the app's assets and read by AssetInfoTask;
	    			// other files go to LocalInfoTask by uri.
	    			if (item.isAsset())
	    			{
	    				AssetInfoTask assetTask = new AssetInfoTask(fileCallback);
	    				pendingInfoTask = assetTask;
	    				try
	    				{
	    					String uri = item.uri;
	    					// A lookup restored before the list is back has no folder, and the
	    					// asset then fails to open like any unreadable one.
	    					String folder = playlist != null ? playlist.folder : null;
	    					// Worked case: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a
	    					// null or empty folder leaves the uri alone.
	    					String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
	    					assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
	    					return;
	    				}
	    				catch (IOException e)
	    				{
	    					e.printStackTrace();
	    					pendingInfoTask = null;
	    					pendingTrackInfoItem = null;
	    					if (uiHandler != null)
	    					{
	    						uiHandler.post(new Runnable()
	    						{
	    							@Override
	    							public void run()
	    							{
	    								onTrackInfoReady(item, StreamInfo.empty(), null);
	    							}
	    						});
	    					}
	    					return;
	    				}
	    			}
	    			
	    			LocalInfoTask localTask = new LocalInfoTask(fileCallback);
	    			pendingInfoTask = localTask;
	    			localTask.execute(new String[] { item.uri });
	    			return;
	    		}
	    		
	    		if (uiHandler != null)
	    		{
	    			uiHandler.post(new Runnable()
	    			{
	    				@Override
	    				public void run()
	    				{
	    					removeDialog(3);
	    				}
	    			});
	    		}
	    		break;
	    	}
    	}
	}
	
	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes before the menu is
	 * shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null)
			{
				Playlist.PlaybackMode shuffleMode = getShuffleMode();
				MenuItem shuffle = shuffleSubMenu.findItem(shuffleMode == Playlist.PlaybackMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffle != null)
					shuffle.setChecked(true);
			}
		}
		
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					default:
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
				}
				MenuItem repeat = repeatSubMenu.findItem(id);
				if (repeat != null)
					repeat.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Codes 1 to 3 come from requestStoragePermission. On a grant the sound is set for the stored
	 * track index; a denial, or the empty results of an interrupted request, set nothing. Pending
	 * values are cleared for every code, including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults)
	{
    	switch (requestCode)
    	{
    		case 1:
    		{
    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    			{
    				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
    			}
    			break;
    		}

    		case 2:
    		{
    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    			{
    				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
    			}
    			break;
    		}
    		
    		case 3:
    		{
    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    			{
    				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
    			}
    			break;
    		}
    		
    		default:
    			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    			break;
    	}

		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Created with the activity on the main thread, so posted runnables run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	private int displayRotation = -1;
	
	/**
	 * On connect, refreshes the controls, restarts the blink for a paused track of this playlist
	 * and reconciles the playlists. Then it makes the one automatic start for this launch, if any.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioService = (AudioService)((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			
			refreshPlaybackUi();
    	
			if (audioService != null && 
					isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startTimeBlink();
			}
			
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// When the service holds a non-empty list of a different playlist, it is left
				// alone; only a missing or empty service list is replaced with this activity's.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Adopting the service's object makes the rows show the state the service
						// keeps changing.
						playlist = servicePlaylist;
				    	audioService.startIndex = 0;
				    	audioService.setAutoStart(false);
		
				    	AudioListAdapter playlistAdapter = (AudioListAdapter)trackList.getAdapter();
				    	if (playlistAdapter != null)
				    		playlistAdapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
			    	audioService.startIndex = 0;
			    	audioService.setAutoStart(false);
				}
			
		    	// An explicit AutoPlayTrack from the launching intent wins over the default start
		    	// at track 0. Both flags are cleared so only one start happens per launch. As in
		    	// refreshTrackList, a track is started only if the service is stopped, or paused on a
		    	// different playlist.
		    	boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
		    	if (autoPlayTrack >= 0)
		    	{
					if (mayStart)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPending = false;
		    	}
				else if (startPending)
		    	{
					if (mayStart)
						playTrack(0);
					startPending = false;
		    	}
			}
			
			updateModeIcons();
		}
    	
		@Override
    	public void onServiceDisconnected(ComponentName name)
		{
    		// Only the flag changes; audioService keeps its last reference until onDestroy clears
    		// it.
    		serviceBound = false;
		}
	};

	/**
	 * On connect, sets the cache record file name, merges in the activity-named file through
	 * mergeAndDelete and starts a cache pass now that the service is there.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio267293_cache.dat");
			syncCache();
		}
    	
		@Override
    	public void onServiceDisconnected(ComponentName name)
		{
    		cacheBound = false;
    		cacheController = null;
		}
	};
	
	/**
	 * Builds the share text for an item. Title "Song" with artist "A" and album "B" gives "Song
	 * (A, B)"; with only an album it is "Song (B)"; the uri follows after a space when present.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String titleText = "";
		
		if (item != null)
		{
			String text = item.title;
			if (text != null && text.length() > 0)
			{
		    	String titleArtist = item.artist;
		    	String titleAlbum = item.album;
		    	String titleYear = item.year;
		    	boolean hasArtist = titleArtist != null && titleArtist.length() > 0;
		    	boolean hasAlbum = titleAlbum != null && titleAlbum.length() > 0;
		    	boolean hasYear = titleYear != null && titleYear.length() > 0;
		    	if (hasArtist || hasAlbum || hasYear)
		    	{
		    		String details = text + " (";
		    		
		    		if (hasArtist)
		    		{
		    			details += titleArtist;
		    			
		    			if (hasAlbum)
			    		{
			    			details += ", " + titleAlbum;
			    		}
		    			
		    			if (hasYear)
			    		{
			    			details += ", " + titleYear;
			    		}
		    		}
		    		else if (hasAlbum)
		    		{
		    			details += titleAlbum;
		    			
		    			if (hasYear)
			    		{
			    			details += ", " + titleYear;
			    		}
		    		}
		    		else if (hasYear)
		    		{
		    			details += titleYear;
		    		}
		    		
		    		text = details + ")";
		    	}
		    	
		    	titleText = text;
		    	if (item.hasUri())
				{
			    	if (titleText.length() > 0)
			    		titleText += " ";
			    	titleText +=  item.uri;
				}
			}
			else
			{
				// Without a title the uri alone is used; with neither, the listening_to text gets
				// an empty string.
				text = item.uri;
				if (text != null && text.length() > 0)
				{
					titleText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, titleText);
	}
	
	/**
	 * serviceBound is set by onServiceConnected; serviceBinding covers the time between
	 * bindService and the connection, and onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Feature switches for the context menu entries and the share action; they start true and are
	 * checked before each entry is added or handled.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private LocalBroadcastManager broadcastManager;
	private Toast toast = null;
	private int mPrimarySwatch;

	/**
	 * Background pass that brings the cache records of the playlist's items in line with the files
	 * on disk and with the player's state. It returns whether any record changed, so onPostExecute
	 * redraws only then. Each loop checks isCancelled, so syncCache can replace a running pass.
	 */
	final class CacheUpdateTask extends AsyncTask<Void, AudioItem, Boolean>
	{
		Audio267293 activity;

		@Override
		protected void onCancelled()
		{
		}
		
		@Override
		protected Boolean doInBackground(Void... params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean modified = false;
			if (currentPlaylist != null && activity.cacheService != null)
			{
				boolean cachingEnabled = CachePolicy.isCachingEnabled();
				boolean autoCacheEnabled = CachePolicy.isAutoDownloadEnabled();
				
				if (activity.audioService != null)
				{
					boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() is compared instead of
					// the service's current item.
					AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
			
					int count = activity.playlist.size();
				    for (int index = 0; index < count && !isCancelled(); index++)
				    {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.matches(currentItem);
							
							if (activity.cacheService.isTracked(uri))
							{
				    			CacheItem data = activity.cacheService.getCacheItem(uri);
								if (data.pinned)
								{
									// With caching turned off a pinned file counts as missing and
									// is unpinned; a DOWNLOADED record is pinned when its file
									// exists and reset to NONE when it does not.
									boolean exists = cachingEnabled && activity.cacheFileExists(data.fileName);
			    					if (!exists)
			    					{
			    						activity.cacheService.setPinned(uri, false);
			    						modified = true;
			    					}
								}
								else if (data.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean exists = cachingEnabled && activity.cacheFileExists(data.fileName);
			    					if (exists)
			    					{
			    						activity.cacheService.setPinned(uri, true);
			    					}
			    					else
			    						activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
			    					modified = true;
								}
								
								// The state read here is the one fetched at the start of this
								// item, before the changes just made.
								CacheItem.CacheState status = data.state;
								if (autoCacheEnabled && status == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.source.isLive())
										activity.cacheService.download(item.uri);
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playlistPlaying || !isCurrent))
								{
									// This item is marked as playing, but is no longer the current one.
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
							
							// The current item gets STREAMING, PLAYING or PAUSED from the player;
							// when stopped, continue leaves its record untouched.
							if (playlistPlaying && isCurrent)
							{
								CacheItem.CacheState status;
								if (activity.audioService.isPlaying())
								{
									status = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING; 
								}
								else if (activity.audioService.isPaused())
									status = CacheItem.CacheState.PAUSED;
								else
									continue;

								activity.cacheService.setStatus(uri, status);
								modified = true;
							}
						}
				    }
				}
				else
				{
					// Without a service only the file checks run, and a pinned record with its
					// file present is skipped.
					int count = activity.playlist.size();
				    for (int index = 0; index < count && !isCancelled(); index++)
				    {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String uri = item.uri;
							
							if (activity.cacheService.isTracked(uri))
							{
								CacheItem data = activity.cacheService.getCacheItem(uri);
								if (data.pinned)
								{
									boolean exists = cachingEnabled && activity.cacheFileExists(data.fileName);
			    					if (!exists)
			    					{
			    						activity.cacheService.setPinned(uri, false);
			    						modified = true;
			    					}
			    					else
			    						continue;
								}
								else if (data.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean exists = cachingEnabled && activity.cacheFileExists(data.fileName);
			    					if (exists)
			    					{
			    						activity.cacheService.setPinned(uri, true);
			    					}
			    					else
			    						activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
			    					modified = true;
								}
							}
						}
				    }
				}
			}
			
			return new Boolean(modified);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// The rows are redrawn only when the pass finished, changed something and the list
			// still exists.
			if (!isCancelled() && result && activity.trackList != null)
			{
	    		RecyclerView.Adapter playlistAdapter = activity.trackList.getAdapter();
	    		if (playlistAdapter != null)
	    			playlistAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * At most one cache pass runs; syncCache cancels the previous one and onStop cancels the last.
	 */
	private CacheUpdateTask cacheTask;
	
	// Reconciles the cache records once both the cache and the playlist are there.
	private void syncCache()
	{
		if (cacheService != null && playlist != null)
		{
			// Works only when both the cache service and the playlist are there, so it is called
			// from both refreshTrackList and the cache connection, and whichever comes second
			// starts the pass.
			if (cacheTask != null)
				cacheTask.cancel(true);
			cacheTask = new CacheUpdateTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio267293_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Parent navigation uses the shared navHelper with the "material" key.
		return navHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onDelayedAdLoad()
	{
		// The content ad is loaded again into the same layout once the superclass signals a
		// delayed load.
		super.onDelayedAdLoad();

		LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adView);
	}
	
	private boolean isNewHtml(String newHtml)
	{
		// Worked case: after onError stored uri U, isNewHtml(U) is false and any other non-null
		// uri is true.
		return newHtml != null && !newHtml.equals(lastBadHtml);
	}
	
	private static AndromoActivity.ActivityHelper navHelper = new AndromoActivity.ActivityHelper();
	private static boolean enabledByDefault = true;

	@Override
	protected void onPause()
	{
		// Saves the list position and playback state each time the activity leaves the foreground.
		super.onPause();
		
		savePlaybackState();
		
		retainingInstance = false;
	}

	@Override
	protected void onRestart()
	{
    	super.onRestart();

    	// Only expandable playlists reload on restart: an EXPANDED status expands again, SAVED
    	// reloads the file with a one-day limit, and any other status does nothing.
    	if (playlistExpandable)
		{
			AdHelper.onActivityRestart();
			
			PlaylistStatus status = Audio267293_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the dialog and refresh state under the keys onCreate reads; the dialog's scroll
	 * position is read only while dialog 2 is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    	savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
    	savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, binds AudioService with the START action unless a bind exists or is
	 * in flight, binds the cache service, registers each receiver once and refreshes the controls.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
    	
		playerType = PodcastPreferences.getPlayerType(Audio267293.this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
	 		Intent serviceIntent = new Intent("com.pelnoren.lagukunanta.audio.action.START", null, this, AudioService.class);
    		serviceIntent.putExtra("com.pelnoren.lagukunanta.extra.PLAYER_TYPE", 0);
    		bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		// A null receiver field means nothing is registered, since onStop unregisters each one and
		// clears its field.
		if (audioReceiver == null)
		{
			IntentFilter intentFilter;
			intentFilter = new IntentFilter("com.pelnoren.lagukunanta.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.pelnoren.lagukunanta.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.pelnoren.lagukunanta.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.pelnoren.lagukunanta.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.pelnoren.lagukunanta.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter;
			intentFilter = new IntentFilter("com.pelnoren.lagukunanta.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.pelnoren.lagukunanta.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter;
			intentFilter = new IntentFilter("com.pelnoren.lagukunanta.Audio267293.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.pelnoren.lagukunanta.Audio267293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.pelnoren.lagukunanta.Audio267293.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.pelnoren.lagukunanta.Audio267293.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.pelnoren.lagukunanta.Audio267293.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		refreshPlaybackUi();
	}
	
	/**
	 * Updates the seek bar and current time, then posts itself again after 1000 ms while the
	 * service is playing. A missing seek bar, as after onStop, ends the chain.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
	    	{
	    		if (seekBar != null)
	    		{
					int currentTime = audioService.getPosition();
					if (currentTime != -1)
					{
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.format(currentTime));
					}
					else
					{
						// A position of -1 shows 0:00.
						seekBar.setProgress(currentTime);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
	    		}
	    	}
		}
	};
	
	/**
	 * Puts a playlist built with the key, modes and owner, but no resource arrays, into the
	 * manager as its current one, then sends EXPAND with the resource array ids and file name and
	 * asks for a save afterwards. The outcome arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.pelnoren.lagukunanta.Audio267293.PlaylistManager.action.EXPAND",
											null,
											getApplicationContext(),
											Audio267293_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Audio267293/playlist_749967_495624_267293";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.playbackMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio267293_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.FILES_RES_ID", R.array.Audio267293_track_files);
		expandIntent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio267293_track_titles);
		expandIntent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio267293_track_descriptions);
		expandIntent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio267293_track_types);
		expandIntent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.FILENAME", "Audio267293_playlist.json");
		expandIntent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshProgress();
	}
	
	/**
	 * The manager reads the playlist from its static current playlist and the intent carries only
	 * the file name, so setCurrentPlaylist must come before startService.
	 */
	private void savePlaylist()
	{
		Intent savePlaylistIntent = new Intent("com.pelnoren.lagukunanta.Audio267293.PlaylistManager.action.SAVE",
												null,
												Audio267293.this,
												Audio267293_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.FILENAME", "Audio267293_playlist.json");
		Audio267293_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable list is saved on stop unless the manager is already saving.
		if (playlistExpandable)
		{
	    	if (!Audio267293_PlaylistManager.isSaving(this))
	    	{
		    	savePlaylist();
	    	}
		}
		
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The connection is unbound also while a bind is still in flight, because bindService
		// already registered it.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Views are looked up again on the next start; the null seekBar also stops progressUpdater
		// from posting itself again.
		titleView = null;
		seekBar = null;
		
		hideRefreshProgress();
	}
	
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	
	/**
	 * statusText keeps the shown title for saving, and other code compares it with the no_track
	 * text.
	 */
	private void setTitleText(String title)
	{
		statusText = title;
		
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}
	
	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}
	
	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}
	
	private void resetPosition()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Pause shows only while playing and the service plays this playlist; play shows in every
	 * other case.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean thisPlaylist = playing && isPlayingThisPlaylist();
		
    	if (playButton == null)
    		playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (thisPlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (thisPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
    public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
    	
    }
	
    private AudioServiceReceiver audioReceiver;
	/**
	 * Every player broadcast is ignored unless the service plays this playlist. State changes
	 * update the buttons, time, blink and rows; position, now-playing text and error messages
	 * update the seek bar and title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;

			if ("com.pelnoren.lagukunanta.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.pelnoren.lagukunanta.extra.STATE");
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
				switch (playerState)
				{
					case Preparing:
					{
						if (audioService != null)
							setTitleText(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);
						stopTimeBlink();
						
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
				        break;
					}
					case Stopped:
					{
						resetPosition();
						
						updatePlayPauseButtons(false);
						stopTimeBlink();
						
						// On stop the title is cleared unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTitleText("");
				        
                        break;
					}
					case Playing:
					{
						refreshPlaybackUi();
						
			        	updatePlayPauseButtons(true);
			        	stopTimeBlink();
						
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						startTimeBlink();
						
						break;
					}
					default:
						break;
				}
				
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.pelnoren.lagukunanta.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int progress = intent.getIntExtra("com.pelnoren.lagukunanta.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}
			else if ("com.pelnoren.lagukunanta.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.pelnoren.lagukunanta.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; while stopped and showing something other than
				// no_track, the title is set to empty instead of the new text.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null)
				{
					if (audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				setTitleText(text);
			}
			else if ("com.pelnoren.lagukunanta.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.pelnoren.lagukunanta.broadcast.ERROR".equals(action))
			{
				String text = intent.getStringExtra("com.pelnoren.lagukunanta.extra.ERROR_MESSAGE");
				if (text != null)
				{
					setTitleText(text);
				}
			}
		}

	}
	
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * -1 means no toolbar color; otherwise the control bar takes it as its background. The icon
	 * color goes to applyColors, where -1 falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int iconColor)
	{
		if (toolbarColor != -1)
		{
			mPrimarySwatch = toolbarColor;
			
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(mPrimarySwatch);
			}
		}
		
		applyColors(iconColor);
	}


	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	
	@Override
	protected void onUserLeaveHint()
	{
		// Intentionally does not call the superclass method.
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Finds the active color, from the argument or the toolbar theme when the argument is -1, and
	 * derives the inactive color from it. Controls and times get the active color, while shuffle
	 * and repeat start inactive until updateModeIcons sets them.
	 */
	private void applyColors(int color)
	{
		if (color == -1)
		{
			int themeId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
			// Without a toolbar theme attribute, activeColor keeps its earlier value.
			if (themeId != 0)
			{
	    		color = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, themeId));
	    		activeColor = color;
			}
		}
		else
		{
			activeColor = color;
		}

		inactiveColor = activeColor;
		int themeId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}
    	
    	ImageView view;
    	
		view = (ImageView)findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		view = (ImageView)findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null)
			titleText.setTextColor(activeColor);
		
		TextView timeText = (TextView)findViewById(R.id.time_current);
		if (timeText != null)
			timeText.setTextColor(activeColor);
		
		view = (ImageView)findViewById(R.id.prev);
		if (view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		view = (ImageView)findViewById(R.id.next);
		if (view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		view = (ImageView)findViewById(R.id.indicator_shuffle);
    	if (view != null)
    		view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		view = (ImageView)findViewById(R.id.indicator_repeat);
    	if (view != null)
    		view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    	
		timeText = (TextView)findViewById(R.id.time_total);
		if (timeText != null)
			timeText.setTextColor(activeColor);
	}
	
	/**
	 * Without a menu item yet, startProgressWhenReady records that the spinner is wanted.
	 * onCreateOptionsMenu starts it later, and the flag is saved across restarts.
	 */
	private void showRefreshProgress()
	{
		boolean startLater = true;
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startLater = false;
		}
			
		startProgressWhenReady = startLater;
	}
	
	/**
	 * Collapses the spinner if the menu entry exists and drops any deferred start.
	 */
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		startProgressWhenReady = false;
	}

	/**
	 * Redraws the control bar from the service. When it does not play this playlist, everything is
	 * reset to the no_track state; otherwise the seek bar gets the duration and position, the
	 * updater is scheduled while playing and user drags seek the player.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || !isPlayingThisPlaylist())     
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				
				updatePlayPauseButtons(false);
				
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				
				setTitleText(getString(R.string.no_track));
			    stopTimeBlink();
				
			    RecyclerView.Adapter adapter = trackList.getAdapter();
			    if (adapter != null)
			    	adapter.notifyDataSetChanged();
			}
			else
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The service's title is set only when no title view is cached yet, no title
					// is shown or the title is the no_track text.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTitleText(audioService.getNowPlayingText());
					
					int currentTime = audioService.getPosition();
					if (currentTime != -1)
					{
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.format(currentTime));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalTime = audioService.getDuration();
					setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
	
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}
	
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								// A drag moves the player only while it plays this playlist; the
								// time text follows the drag in either case.
								if (isPlayingThisPlaylist())
									audioService.seekTo(progress);
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
		
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}
	
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
					
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	// Stops blinking the current time and leaves it visible.
	private void stopTimeBlink()
	{
		// currentTimeView is found lazily by setCurrentTimeText, so before that nothing is stopped
		// here.
		if (timeBlinker != null && currentTimeView != null)
        {
            timeBlinker.stop();
    		currentTimeView.setVisibility(View.VISIBLE);
        }
	}
	
	private void startTimeBlink()
	{
		if (timeBlinker != null)
			timeBlinker.start();
	}
	
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
    
	/**
	 * Set in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Each run of the timer flips the current time between visible and invisible.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
		
	});
	
	/**
	 * Visibility the next blink step applies; it flips after each step.
	 */
	private boolean blinkVisible = false;
}
