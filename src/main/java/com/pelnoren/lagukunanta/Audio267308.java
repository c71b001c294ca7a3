/*
 * Drives the audio list screen. It shows the playlist in a RecyclerView, turns taps and menu
 * choices into intents started on a bound AudioService, and keeps the seek bar, times, title and
 * buttons in step with the service's local broadcasts. The playlist is built straight from
 * resource arrays, or, when it is expandable, it arrives through the playlist manager service,
 * whose LOADED and EXPANDED broadcasts replace the playlist field and pass it to the audio
 * service. A second bound AudioCacheService keeps download records, which CacheSyncTask checks
 * against files on disk and the playback state after each bind. Services and receivers are bound
 * and registered in onStart and released in onStop.
 */
package com.pelnoren.lagukunanta;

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

public class Audio267308 extends AndromoActivity
 implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
	private static boolean enabledByDefault=true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper parentChecker=new AndromoActivity.ActivityHelper();
	/**
	 * Background color from the toolbar swatch, applied to the music controls bar in
	 * onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * Stays -1 until onCreate looks up the app name id. The share actions use it for the fallback
	 * "listening to" text.
	 */
	int appNameId=-1;
	/**
	 * Mirrors the text last passed to setTrackTitle, even when the title view is missing. It is
	 * saved in the instance state, and it is compared with the no_track string to decide whether
	 * service text may overwrite it.
	 */
	private String statusText;
	private Playlist playlist;
	private AudioService audioService; // our service, if bound, otherwise null
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set and cleared only by cacheConnection; the cache service itself is used through the
	 * audioCacheService field.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService; // our service, if bound, otherwise null
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The reconcile task started on each cache-service connection. onStop cancels it and sets this
	 * to null.
	 */
	private CacheSyncTask cacheTask;
	private AudioCacheController cacheController;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Carries the requested sound type (1 ringtone, 2 notification, 3 alarm) across the permission
	 * prompt and the write-settings screen. -1 means nothing is pending.
	 */
	private int pendingRequestType=-1;
	/**
	 * The track index paired with pendingRequestType. Both are reset to -1 together whenever a
	 * request finishes or is abandoned.
	 */
	private int pendingTrackIndex=-1;
	/**
	 * Re-read from the preferences in every onStart.
	 */
	private PlayerType playerType=PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * One Toast instance is reused, so a new message replaces the text of the one on screen.
	 */
	private Toast toast=null;
	/**
	 * Color for the active controls and for an indicator whose mode is on. applyColorScheme
	 * replaces this starting value.
	 */
	private int accentColor=0xdfffffff;
	private int tintColor=0xdfffffff;
	private boolean serviceBound=false; // true if our service is bound, false otherwise
	/**
	 * True from the bindService call until onStop, so onStart does not bind twice while a
	 * connection is pending. onStop unbinds when either this flag or serviceBound is set.
	 */
	private boolean serviceBinding=false;
	private boolean ringtoneMenuEnabled=true;
	private boolean notificationMenuEnabled=true;
	private boolean alarmMenuEnabled=true;
	private boolean shareMenuEnabled=true;
	private boolean shareMenuVisible=true;
	/**
	 * Flipped on each blink tick. It decides whether the next tick shows or hides the current
	 * time.
	 */
	private boolean blinkVisible=false;
	/**
	 * Created on the thread that builds the activity, which is the main thread. Task callbacks
	 * post their dialog changes through it.
	 */
	private final Handler handler=new Handler();
	/**
	 * The display rotation read in onCreate.
	 */
	private int displayRotation=-1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action item. It is null until the options menu exists, or when the menu drops
	 * the item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh animation was asked for but could not be shown yet. onCreateOptionsMenu
	 * starts the animation once the item exists.
	 */
	private boolean progressRunning;
	/**
	 * Whether the options menu keeps the refresh item. It is set only for playlists that can be
	 * expanded.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether the track resources describe a playlist that the manager must expand. It decides
	 * between the manager path and building the playlist directly.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from the notification. Whichever autoplay
	 * check runs first clears it.
	 */
	private boolean autoPlayOnStart;
	private boolean retaining;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra. -1 means none; it is cleared after
	 * one autoplay check.
	 */
	private int autoPlayTrack=-1;
	/**
	 * The track-info fields hold what the info dialog shows. onPrepareDialog refills the views
	 * from them, and they are saved across recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Inflated once in onCreateDialog(2). onPrepareDialog fills it, and onSaveInstanceState reads
	 * its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The running metadata lookup. Cancelling the progress dialog or destroying the activity
	 * cancels it.
	 */
	MetadataTask metadataTask;
	/**
	 * The item whose info is being fetched. It is saved as a parcelable, so after recreation
	 * onCreate treats the lookup as pending.
	 */
	AudioItem pendingItem;
	/**
	 * Uri of the last live stream whose lookup returned StreamInfo.empty(). It is volatile, so a
	 * write made on another thread is visible to later reads.
	 */
	volatile String lastBadHtml;

	// Implementation of TrackClickListener interface
	@Override
	public final void onTrackClick(int index) {
		// Negative indexes, such as a row with no adapter position, are ignored.
		if(index<0) {
			return;
		}
		playTrack(index);
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu,int index) {
		// Without a playlist or with a bad index, the menu stays empty and gets no header.
		if(playlist==null||!playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item=playlist.getItem(index);
		if(item!=null) {
			menu.setHeaderTitle(item.title);
			// The group ids used here (6 info, 14 play, 15 resume, 16 pause, 17 stop, 18 rewind, 1
			// ringtone, 2 notification, 3 alarm, 4 share) are what onContextItemSelected switches
			// on. The item id carries the track index.
			menu.add(6,index,0,R.string.audio_context_menu_track_info);
			// Another row can be played; the player's current track resumed or paused, stopped
			// and rewound.
			if(isPlayingThisPlaylist()&&audioService.hasTrack()&&playlist.isCurrentIndex(index)) {
				if(audioService.isPaused()) {
					menu.add(15,index,0,R.string.audio_context_menu_resume);
				}
				else {
					menu.add(16,index,0,R.string.audio_context_menu_pause);
				}
				menu.add(17,index,0,R.string.audio_context_menu_stop);
				menu.add(18,index,0,R.string.audio_context_menu_rewind);
			}
			else {
				menu.add(14,index,0,R.string.audio_context_menu_play);
			}
		}
		else {
			// A null item still gets the sound and share entries below, keyed by the same index.
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry needs a phone radio, so it is hidden on devices whose phone type is
		// NONE.
		if(ringtoneMenuEnabled&&hasPhoneService()) {
			menu.add(1,index,0,R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2,index,0,R.string.audio_context_menu_notification_sound);
		}
		if(alarmMenuEnabled) {
			menu.add(3,index,0,R.string.audio_context_menu_alarm_sound);
		}
		if(shareMenuEnabled) {
			menu.add(4,index,0,R.string.audio_context_menu_share);
		}
		// The cache's groups for a remote file: 11 download and play and 12 download while the
		// cache has no copy, 13 cancel while it is fetched, 19 delete the copy.
		if(item!=null&&item.isCacheable()) {
			// With no bound cache service, CacheItem.empty() is used, and the branches below
			// choose entries from its state and pinned flag.
			CacheItem cached=audioCacheService!=null?audioCacheService.getCacheItem(item.uri):CacheItem.empty();
			if(cached.state==CacheItem.CacheState.QUEUED||cached.state==CacheItem.CacheState.DOWNLOADING) {
				menu.add(13,index,0,R.string.audio_context_menu_cancel_download);
			}
			else if(cached.pinned) {
				menu.add(19,index,0,R.string.audio_context_menu_delete_download);
			}
			else {
				menu.add(11,index,0,R.string.audio_context_menu_download_play);
				menu.add(12,index,0,R.string.audio_context_menu_download);
			}
		}
	}

	/**
	 * Walks every playlist item on a background thread and brings the cache service's records into
	 * line with the files on disk and, when a service is bound, with its playback state. The
	 * activity field must be set before execute(). onPostExecute redraws the list only when a
	 * record changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by cacheConnection just before execute(). Every field read in the background goes
		 * through it.
		 */
		Audio267308 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Becomes true whenever any record is changed, so onPostExecute knows to redraw the
			// rows.
			boolean refresh=false;
			Playlist pl=activity.playlist;
			// With no playlist or cache service there is nothing to reconcile, and the task
			// reports no change.
			if(pl==null||activity.audioCacheService==null) {
				return new Boolean(refresh);
			}
			// Both policies are read once per run. With caching disabled, haveFile is always
			// false, so each pinned record is unpinned.
			boolean enableCache=CachePolicy.isCachingEnabled();
			boolean autoDownload=CachePolicy.isAutoDownloadEnabled();
			if(activity.audioService!=null) {
				// The service's current item counts only when the service holds this same
				// playlist; otherwise AudioItem.empty() is matched against.
				boolean isThis=activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				AudioItem current=isThis ? activity.audioService.getCurrentItem():AudioItem.empty();
				int playlistLength=activity.playlist.size();
				// cancel(true) from onStop ends the loop at the next item.
				for(int i=0;i<playlistLength&&!isCancelled();++i) {
					AudioItem item=activity.playlist.getItem(i);
					if(item==null) {
						continue;
					}
					String itemUri=item.uri;
					boolean isCurrent = item.matches(current);
					if (activity.audioCacheService.isTracked(itemUri)) {
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
						// A pinned record whose file is gone, or whose name is empty, is unpinned
						// and the list is marked for redraw.
						if (cacheItem.pinned) { // if pinned
							boolean haveFile = enableCache &&
								activity.audioCacheService != null &&
								cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
								(new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();
							if (!haveFile) { // and no longer have a local copy
								activity.audioCacheService.setPinned(itemUri,false);
								refresh = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							// set pinned status to true if cache is enabled and we have a local copy
							boolean havePinnedFile = enableCache &&
								activity.audioCacheService != null &&
								cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
								(new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();
							if (havePinnedFile) {
								activity.audioCacheService.setPinned(itemUri, true);
							} else {
								// A DOWNLOADED record whose file no longer exists falls back to
								// NONE.
								activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
							}
							refresh = true;
						}
						// status is the state read before the updates above. A record just reset
						// to NONE is still judged here by its old state.
						CacheItem.CacheState status=cacheItem.state;
						// With auto-download on, a QUEUED record starts downloading, but only for
						// a cacheable item that is not a live stream.
						if(autoDownload&&status== CacheItem.CacheState.QUEUED) {
							if(item.isCacheable()&&!item.source.isLive()) {
								AudioCacheService service=activity.audioCacheService;
								service.download(item.uri);
							}
						}
						else if((status== CacheItem.CacheState.PLAYING||status== CacheItem.CacheState.STREAMING)&&
							(!isThis||!isCurrent)) {
							// A record marked PLAYING or STREAMING is stale unless it belongs to
							// the service's current track in this playlist, so it is set to
							// STOPPED.
							AudioCacheService service=activity.audioCacheService;
							service.setStatus(itemUri,CacheItem.CacheState.STOPPED);
							refresh=true;
						}
					}
					// the current track may be playing or paused
					if(isThis&&isCurrent) {
						// The current track's record follows the service: STREAMING or PLAYING
						// while it sounds, PAUSED while paused. A stopped current track is left as
						// it is.
						if(activity.audioService.isPlaying()) {
							AudioCacheService service;
							if(activity.audioService.isStreaming()) {
								service=activity.audioCacheService;
								service.setStatus(itemUri,CacheItem.CacheState.STREAMING);
							}
							else {
								service=activity.audioCacheService;
								service.setStatus(itemUri,CacheItem.CacheState.PLAYING);
							}
							refresh=true;
						}
						else if(activity.audioService.isPaused()) {
							AudioCacheService service=activity.audioCacheService;
							service.setStatus(itemUri,CacheItem.CacheState.PAUSED);
							refresh=true;
						}
					}
				}
			}
			else { // do most of the same, but ignore current playing track
				// The same pin and unpin checks run here. There is no auto-download and no
				// play-state update, because no service is bound.
				int playlistLength=activity.playlist.size();
				for(int i=0;i<playlistLength&&!isCancelled();++i) {
					AudioItem item=activity.playlist.getItem(i);
					if(item==null) {
						continue;
					}
					String itemUri=item.uri;
					if(activity.audioCacheService.isTracked(itemUri)) {
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
						if (cacheItem.pinned) {
							boolean haveFile = enableCache &&
								activity.audioCacheService != null &&
								cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
								(new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();
							if (!haveFile) { // and no longer have a local copy
								activity.audioCacheService.setPinned(itemUri, false);
								refresh = true;
							}
						}
						else {
							if(cacheItem.state== CacheItem.CacheState.DOWNLOADED) {
								boolean havePinnedFile=enableCache&&
									activity.audioCacheService!=null&&
									cacheItem.fileName!=null&&cacheItem.fileName.length()>0&&
									(new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();
								if(havePinnedFile) {
									activity.audioCacheService.setPinned(itemUri,true);
								}
								else {
									activity.audioCacheService.setStatus(itemUri,CacheItem.CacheState.NONE);
								}
								refresh=true;
							}
						}
					}
				}
			}
			return new Boolean(refresh);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// AsyncTask runs this on the main thread, and only for a task that was not cancelled.
			// The isCancelled test guards the redraw as well.
			Boolean changed=(Boolean)result;
			if(!isCancelled()&&changed) {
				// Redrawing every row lets each row pick up its new cache state.
				if(activity.recyclerView!=null) {
					RecyclerView.Adapter adapter=activity.recyclerView.getAdapter();
					if(adapter!=null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,Intent intent) {
		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions, and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,Intent intent) {
			String action=intent.getAction();
			if("com.pelnoren.lagukunanta.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if("com.pelnoren.lagukunanta.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// eavesdrop on playlist manager while app is running
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,Intent intent) {
			String action=intent.getAction();
			if("com.pelnoren.lagukunanta.Audio267308.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced below, because it compares against the old
				// list. A service with no playlist counts as playing this one.
				boolean audioServiceIsPlayingThisPlaylist=
					audioService!=null&&
					(audioService.getPlaylist()==null||
						audioService.getPlaylist().isSamePlaylist(playlist));
				// The stored modes are read first, so the loaded playlist takes the user's current
				// shuffle and repeat choice.
				Playlist.RepeatMode repeatMode=getRepeatMode();
				Playlist.PlaybackMode playbackMode=getShuffleMode();
				Playlist pl=Audio267308_PlaylistManager.getCurrentPlaylist();
				if(pl!=null) {
					playlist=pl;
					playlist.repeatMode=repeatMode;
					playlist.playbackMode=playbackMode;
					// The service gets the new list first, keeping its current track. The adapter
					// is then pointed at it and the indicators redrawn.
					syncServicePlaylist(playlist);
					setupAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Saving goes through the manager's current-playlist slot, which savePlaylist
					// sets.
					savePlaylist();
					// The service's list is replaced, and its startIndex reset, only if it was
					// playing the old version of this list or had none.
					if(audioServiceIsPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex=0;
					}
					refreshControls();
					// A paused service keeps the current time blinking after a reload.
					if(audioService!=null&&isPlayingThisPlaylist()) {
						if(audioService.getState()== AudioService.PlaybackState.Paused) {
							if(blinkTimer!=null) {
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.pelnoren.lagukunanta.Audio267308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved copy, the playlist is expanded from the resource arrays. The
				// refresh animation starts until EXPANDED or ERROR_EXPANDING arrives.
				expandPlaylist();
			}
			else if ("com.pelnoren.lagukunanta.Audio267308.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as for LOADED, but without saving or refreshControls. The refresh
				// animation stops even when the manager has no playlist.
				boolean audioServiceIsPlayingThisPlaylist=
					audioService!=null&&
					(audioService.getPlaylist()==null||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode=getRepeatMode();
				Playlist.PlaybackMode playbackMode=getShuffleMode();
				Playlist pl=Audio267308_PlaylistManager.getCurrentPlaylist();
				if(pl!=null) {
					playlist=pl;
					playlist.repeatMode=repeatMode;
					playlist.playbackMode=playbackMode;
					syncServicePlaylist(playlist);
					setupAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if(audioServiceIsPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex=0;
					}
				}
				stopRefreshAnimation();
			}
			else if("com.pelnoren.lagukunanta.Audio267308.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if("com.pelnoren.lagukunanta.Audio267308.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra holds a PlaylistStatus name. Enum.valueOf throws
				// IllegalArgumentException for a name it does not know.
				String s=intent.getStringExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.STATUS");
				if(s!=null) {
					// Only ERROR_EXPANDING needs a response here; it ends the refresh animation.
					PlaylistStatus status=PlaylistStatus.valueOf(s);
					switch(status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						default:
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,Intent intent) {
			String action=intent.getAction();
			// Broadcasts are ignored while the service plays another playlist, so that playback
			// never moves this screen's controls.
			if(!isPlayingThisPlaylist()) {
				return;
			}
			if("com.pelnoren.lagukunanta.broadcast.STATE_CHANGED".equals(action)) {
				String s=intent.getStringExtra("com.pelnoren.lagukunanta.extra.STATE");
				// The STATE extra must be a PlaybackState name; Enum.valueOf throws on null or on
				// an unknown name.
				AudioService.PlaybackState state=AudioService.PlaybackState.valueOf(s);
				switch (state) {
					case Playing:
						refreshControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused shows the play button and starts blinking the current time.
					case Paused:
						updatePlayPauseButtons(false);
						if(blinkTimer!=null) {
							blinkTimer.start();
						}
						break;
					// The seek bar is looked up if onStop cleared it, then rewound to zero.
					case Stopped:
						if(seekBar==null) {
							seekBar=findViewById(R.id.seekbar);
						}
						if(seekBar!=null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is blanked unless it already reads no_track.
						if(statusText!=null&&!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// While preparing, the pause button shows at once and the title takes the
					// service's text.
					case Preparing:
						if(audioService!=null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if(seekBar!=null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						break;
					default:
				}
				// Every state change redraws the rows, so the playing-track marker follows the
				// service.
				RecyclerView.Adapter adapter=recyclerView.getAdapter();
				if(adapter!=null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if("com.pelnoren.lagukunanta.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar!=null) {
					// The position is in the same unit as getDuration, which refreshControls sets
					// as the seek bar's max.
					int p=intent.getIntExtra("com.pelnoren.lagukunanta.extra.SEEK_POSITION",0);
					seekBar.setProgress(p);
					setTimeCurrent(TimeFormatter.format(p));
				}
				return;
			}
			if("com.pelnoren.lagukunanta.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText=intent.getStringExtra("com.pelnoren.lagukunanta.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text while stopped is blanked unless the
				// title is already no_track.
				if(nowPlayingText==null||nowPlayingText.length()==0) {
					nowPlayingText=getString(R.string.no_track);
				}
				else {
					if(audioService!=null) {
						AudioService.PlaybackState state=audioService.getState();
						if(state== AudioService.PlaybackState.Stopped) {
							if(statusText!=null&&!statusText.equals(getString(R.string.no_track))) {
								nowPlayingText="";
							}
						}
					}
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			// Track changes need no work here, because STATE_CHANGED and NOW_PLAYING_TEXT_CHANGED
			// refresh the display.
			if("com.pelnoren.lagukunanta.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}
			if("com.pelnoren.lagukunanta.broadcast.ERROR".equals(action)) {
				// A service error message takes the place of the track title.
				String msg=intent.getStringExtra("com.pelnoren.lagukunanta.extra.ERROR_MESSAGE");
				if(msg!=null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	/**
	 * Builds the share text as "title (artist, year, album) uri", dropping empty parts. For
	 * example, title "Song", no artist, year "1999", album "A" and a url gives "Song (1999, A)
	 * <uri>". An item without a title gives only its uri, and a null item gives an empty value.
	 * The result always passes through the listening_to format.
	 */
	private String describeItem(AudioItem item) {
		// build descriptive string for sharing
		String listeningToText="";
		if(item!=null) {
			String title=item.title;
			if(title!=null&&title.length()>0) {
				String artist=item.artist;
				String year=item.year;
				String album=item.album;
				boolean hasArtist=(artist!=null&&artist.length()>0);
				boolean hasYear=(year!=null&&year.length()>0);
				boolean hasAlbum=(album!=null&&album.length()>0);
				// For example, artist "A", no year and album "B" give "Song (A, B)". With only a
				// year, it gives "Song (1999)".
				if(hasArtist||hasYear||hasAlbum) {
					title+=" (";
					if(hasArtist) {
						title+=artist;
						if(hasYear) {
							title+=", "+year;
						}
						if(hasAlbum) {
							title+=", "+album;
						}
					}
					else {
						if(hasYear) {
							title+=year;
							if(hasAlbum) {
								title+=", "+album;
							}
						}
						else {
							if(hasAlbum) {
								title+=album;
							}
						}
					}
					title+=")";
				}
				listeningToText=title;
				// The uri is appended only when hasUri() is true, separated by one space.
				if(item.hasUri()) {
					if(listeningToText.length()>0) {
						listeningToText+=" ";
					}
					listeningToText+=item.uri;
				}
			}
			else {
				String uri=item.uri;
				if(uri!=null&&uri.length()>0) {
					listeningToText=item.uri;
				}
			}
		}
		return getString(R.string.listening_to,listeningToText);
	}

	/**
	 * Sets the track as a phone sound once write access to external storage is granted. Type 1 is
	 * ringtone, 2 notification and 3 alarm. Without the permission, the type doubles as the
	 * request code, so onRequestPermissionsResult can map it to the RingtoneManager type. A
	 * rationale dialog comes first when the platform asks for one.
	 */
	private void checkPermissionAndSetSound(int type,int index) {
		// Stored before the check because the dialog and the permission callback read them later.
		pendingRequestType=type;
		pendingTrackIndex=index;
		if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)!=
			PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog,int which) {
							switch(which) {
								case DialogInterface.BUTTON_POSITIVE: // OK
									// pendingRequestType still equals type here, so the request
									// code matches the one used in the direct request below.
									ActivityCompat.requestPermissions(Audio267308.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestType);
									break;
								case DialogInterface.BUTTON_NEGATIVE: // Cancel
									// Declining, or any other button, abandons the request.
									pendingRequestType=-1;
									pendingTrackIndex=-1;
									break;
								default:
									pendingRequestType=-1;
									pendingTrackIndex=-1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingRequestType=-1;
							pendingTrackIndex=-1;
						}
					}
				);
			}
			else {
				ActivityCompat.requestPermissions(this,new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},type);
			}
		}
		else {
			// The permission is already held. A type outside 1 to 3 sets nothing and only clears
			// the pending values.
			switch(type) {
				case 1:
					setTrackAsSound(index,RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsSound(index,RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsSound(index,RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestType=-1;
			pendingTrackIndex=-1;
		}
	}

	// Ask the playlist manager to load the saved playlist, unless it is older than the given age
	private void refreshPlaylist(long syncInterval) {
		Intent intent=new Intent("com.pelnoren.lagukunanta.Audio267308.PlaylistManager.action.LOAD",
			null,this,Audio267308_PlaylistManager.class);
		String filename="Audio267308_playlist.json";
		intent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.FILENAME",filename);
		// 0 is passed while a track dialog is being restored, and DateUtils.DAY_IN_MILLIS
		// (86,400,000 ms) otherwise.
		intent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.MAX_AGE_MILLISECS",syncInterval);
		startService(intent);
	}

	/**
	 * Fills the track-info fields from a live stream's lookup result and shows dialog 2. The work
	 * is posted through handler, so it runs on the main thread whichever thread delivers the
	 * result.
	 */
	private void showTrackInfo(final AudioItem item,final StreamInfo result) {
		metadataTask=null;
		pendingItem=null;
		if(handler!=null) {
			handler.post(
				new Runnable() {
					@Override
					public final void run() {
						// Removing the progress dialog, rather than just dismissing it, makes the
						// next showDialog(3) build it afresh.
						removeDialog(3);
						String shoutcastText="";
						// StreamInfo.empty() marks "no stream info"; then only the title and the
						// description are shown.
						boolean shoutcastMetadata= result != null&& result != StreamInfo.empty();
						String title="";
						if(shoutcastMetadata) {
							// The song title goes below the station title after a blank line. For
							// example, "Radio" and "Song" give "Radio", an empty line, then
							// "Song".
							String lineEnding=System.getProperty("line.separator");
							title=item.title;
							String songTitle=result.getSongTitle();
							if(songTitle.length()>0) {
								title+=lineEnding+lineEnding+songTitle;
							}
							// A status of 0 shows offline, and any other value shows online.
							shoutcastText+=getString(result.status==0 ?
								R.string.metadata_status_offline:R.string.metadata_status_online)+
									lineEnding;
							// Each stream statistic is on its own line, with the bitrate last and
							// no line break after it.
							shoutcastText+=getString(R.string.metadata_current_listeners,
								result.currentListeners,result.uniqueListeners)+lineEnding;
							shoutcastText+=getString(R.string.metadata_peak_listeners,
								result.peakListeners)+lineEnding;
							shoutcastText+=getString(R.string.metadata_max_listeners,
								result.maxListeners)+lineEnding;
							shoutcastText+=getString(R.string.metadata_bitrate,
								result.bitrate);
						}
						else {
							title=item.title;
						}
						trackInfoTitle=title;
						trackInfoShoutcast = shoutcastText;
						// Artist, album and year are blanked for streams, so onPrepareDialog hides
						// those sections.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo=true;
						// onPrepareDialog copies these fields into the dialog's views before it
						// appears.
						showDialog(2);
					}
				}
			);
		}
	}

	// helpers for updating shuffle mode indicator
	private void updateShuffleIndicator(Playlist.PlaybackMode mode) {
		// SEQUENTIAL draws the shuffle icon in tintColor. SHUFFLE keeps the icon and uses
		// accentColor. Any other mode falls back to the tinted icon.
		ImageButton shuffleButton=findViewById(R.id.indicator_shuffle);
		if(shuffleButton!=null) {
			int color;
			switch(mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color=tintColor;
					break;
				case SHUFFLE:
					color=accentColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor,android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color,android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The activity's list is set and, when shuffling, reshuffled first. The service's list is then
	 * compared against that new order. The mode is stored under PLAYLIST_MODE, where
	 * getShuffleMode reads it, and the toast is shown only if it is not empty.
	 */
	private void setShuffleMode(Playlist.PlaybackMode mode,String toast) {
		if(playlist!=null) {
			playlist.playbackMode=mode;
			if(playlist.playbackMode == Playlist.PlaybackMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist pl=null;
		if(audioService!=null) {
			pl=audioService.getPlaylist();
		}
		if(pl!=null) {
			pl.playbackMode=mode;
			// if mode is shuffle and playlist order is different from service, shuffle service
			if(mode == Playlist.PlaybackMode.SHUFFLE) {
				if(playlist!=null) {
					if(!pl.hasSameOrder(playlist)) {
						pl.shuffle();
					}
				}
				else {
					pl.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// commit() writes at once, so the next getShuffleMode call sees the new mode. name()
		// stores a value that valueOf can parse back.
		SharedPreferences prefs=getPrefs();
		if(prefs!=null) {
			SharedPreferences.Editor editor=prefs.edit();
			if(editor!=null) {
				editor.putString("PLAYLIST_MODE",mode.name());
				editor.commit();
			}
		}
		if(toast!=null&&toast.length()>0) {
			showToast(toast);
		}
	}

	// helpers for updating repeat mode indicator
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// OFF draws the plain repeat icon in tintColor. ONE_TRACK uses the repeat-one icon, and
		// ALL_TRACKS the plain icon, both in accentColor.
		ImageView repeatView=findViewById(R.id.indicator_repeat);
		if(repeatView!=null) {
			int color;
			switch(mode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color=tintColor;
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color=accentColor;
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color=accentColor;
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(tintColor,android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatView.setColorFilter(color,android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service, the local playlist, the indicator and the REPEAT_MODE preference all receive
	 * the new mode, so every reader agrees.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode,String toast) {
		if(audioService!=null) {
			audioService.setRepeatMode(mode);
		}
		if(playlist!=null) {
			playlist.repeatMode=mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs=getPrefs();
		if(prefs!=null) {
			SharedPreferences.Editor e=prefs.edit();
			if (e!=null) {
				e.putString("REPEAT_MODE",mode.name());
				e.commit();
			}
		}
		if(toast!=null&&toast.length()>0) {
			showToast(toast);
		}
	}

	/**
	 * The one click listener serves both buttons and tells them apart by the which argument. Back
	 * or a tap outside goes to cancelHandler.
	 */
	private void showConfirmDialog(String message,DialogInterface.OnClickListener okHandler,
									DialogInterface.OnCancelListener cancelHandler) {
		new android.support.v7.app.AlertDialog.Builder(this).
				setMessage(message).
				setPositiveButton(okHandler).
				setNegativeButton(okHandler).
				setOnCancelListener(cancelHandler).
				create().show();
	}

	// update visibility of play and pause buttons
	private void updatePlayPauseButtons(boolean playing) {
		// only show pause when this playlist is the one being played
		if (playing&&isPlayingThisPlaylist()==false) {
			playing=false; // that means the play button can be displayed
		}
		// show play button
		if(playButton==null) {
			// Both buttons are looked up once and cached. onStop does not clear them.
			playButton=findViewById(R.id.play);
		}
		if(playButton!=null) {
			if(playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		// show pause button
		if(pauseButton==null) {
			pauseButton=findViewById(R.id.pause);
		}
		if(pauseButton!=null) {
			if(playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Whether the url differs from the last one that gave no stream info
	private boolean isNewHtml(String html) {
		boolean changed=false;
		if(html!=null) {
			// A null url counts as not new, so a live item with no uri goes straight to empty info
			// without a lookup.
			changed=!html.equals(lastBadHtml);
		}
		return changed;
	}

	/**
	 * Parks the request, then offers the system write-settings screen for this package with
	 * request code 50. onActivityResult checks canWriteSettings again and, when granted, goes on
	 * to the storage-permission step with the parked values.
	 */
	private void requestWriteSettingsThenSet(int requestType,int trackIndex) {
		pendingRequestType=requestType;
		pendingTrackIndex=trackIndex;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog,int which) {
					switch(which) {
						case DialogInterface.BUTTON_POSITIVE: // OK
							Intent intent=new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// ACTION_MANAGE_WRITE_SETTINGS takes a "package:" uri that names the
							// app whose setting is shown.
							intent.setData(Uri.parse("package:com.pelnoren.lagukunanta"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE: // Cancel
							pendingRequestType=-1;
							pendingTrackIndex=-1;
							break;
						default:
							pendingRequestType=-1;
							pendingTrackIndex=-1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingRequestType=-1;
					pendingTrackIndex=-1;
				}
			}
		);
	}

	// Hand the loaded playlist to the audio service, keeping its current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens until both a service and a new list exist.
		if(audioService==null||newPlaylist==null) {
			return;
		}
		Playlist servicePlaylist=audioService.getPlaylist();
		if(servicePlaylist!=null) {
			// The comparison is with the old playlist field. A service list equal to it needs no
			// index fix-up. A service list that differs and is not the same playlist as the new
			// one belongs to other playback, and it is left alone.
			if(!servicePlaylist.isEqualTo(playlist)) {
				if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}
				int index=servicePlaylist.getCurrentIndex();
				// The service's index is used only while it points at the service's current item
				// in newPlaylist too. Otherwise the item is searched for in newPlaylist, first by
				// item and then by uri, and -1 results when nothing matches.
				if(index==-1||!AudioItem.areSame(newPlaylist.getItem(index),audioService.getCurrentItem())) {
					AudioItem current=audioService.getCurrentItem();
					if(current!=null) {
						index=newPlaylist.indexOf(current);
						if(index==-1) {
							index=newPlaylist.indexOfUri(current.uri);
						}
					}
					else {
						index=-1;
					}
				}
				if(newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			// The playback state is copied from the service whenever the service held a list, so
			// the rows show the live state.
			newPlaylist.playbackState=audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		// Every hand-over of a playlist to the service resets startIndex to 0.
		audioService.startIndex=0;
	}

	private void showToast(String message) {
		if(message!=null&&message.length()>0) {
			// The Toast is created once with empty text and refilled for each message.
			if(toast==null) {
				toast=Toast.makeText(this,"",Toast.LENGTH_SHORT);
			}
			if(toast!=null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The view is looked up lazily and cached until the activity is gone.
	 */
	private void setTimeTotal(String text) {
		if(timeTotalView==null) {
			timeTotalView=findViewById(R.id.time_total);
		}
		if(timeTotalView!=null) {
			timeTotalView.setText(text);
		}
	}

	// Update color scheme; -1 takes the color from the toolbar theme
	private void applyColorScheme(int color) {
		// -1 asks for the icon color of the toolbar theme. Without such a theme, the current
		// accentColor is kept.
		if(color==-1) {
			int toolbarTheme=ThemeUtils.getAttrResId(this,R.attr.toolbar_theme);
			if(toolbarTheme!=0) {
				accentColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			accentColor = color;
		}
		// tintColor equals accentColor unless a toolbar theme supplies an inactive shade derived
		// from it.
		tintColor=accentColor;
		int toolbarTheme=ThemeUtils.getAttrResId(this,R.attr.toolbar_theme);
		if(toolbarTheme!=0) {
			tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this,toolbarTheme),accentColor);
		}
		// These locals shadow the cached fields, so the fields are not filled here.
		ImageView playButton=findViewById(R.id.play);
		if(playButton!=null) {
			playButton.setColorFilter(accentColor,android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton=findViewById(R.id.pause);
		if(pauseButton!=null) {
			pauseButton.setColorFilter(accentColor,android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView=findViewById(R.id.track_title);
		if(trackTitleView!=null) {
			trackTitleView.setTextColor(accentColor);
		}
		TextView timeCurrentView=findViewById(R.id.time_current);
		if(timeCurrentView!=null) {
			timeCurrentView.setTextColor(accentColor);
		}
		ImageView prevButton=findViewById(R.id.prev);
		if(prevButton!=null) {
			prevButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton=findViewById(R.id.next);
		if(nextButton!=null) {
			nextButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView=findViewById(R.id.indicator_shuffle);
		if(shuffleView!=null) {
			shuffleView.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView=findViewById(R.id.indicator_repeat);
		if(repeatView!=null) {
			repeatView.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView=findViewById(R.id.time_total);
		if(totalTimeView!=null) {
			totalTimeView.setTextColor(accentColor);
		}
	}

	// Use service to set phone sound
	private void setTrackAsSound(int trackIndex,int type) {
		// type is a RingtoneManager type. The checks run in order:
		// storage mounted, playlist present, valid index, not a live stream, and a phone radio for
		// ringtones. Each failure shows a long toast and starts no service.
		String status=Environment.getExternalStorageState();
		if(!Environment.MEDIA_MOUNTED.equals(status)) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item=null;
		if(playlist!=null) {
			if(playlist.isValidIndex(trackIndex)) {
				item=playlist.getItem(trackIndex);
			}
			if(item!=null) {
				if(item.source.isLive()) { // livestream can't easily be saved
					Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(type)),Toast.LENGTH_LONG).show();
					return;
				}
				if(!hasPhoneService()&&type==RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
						R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
					return;
				}
				// The service receives the item, the playlist folder and the RingtoneManager type.
				// Its RINGTONE_SET and ERROR broadcasts go to SetRingtoneReceiver.
				Intent intent=new Intent(this,SetRingtoneService.class);
				intent.putExtra("com.pelnoren.lagukunanta.SetRingtoneService.AUDIO_ITEM",item);
				intent.putExtra("com.pelnoren.lagukunanta.SetRingtoneService.AUDIO_FOLDER",playlist.folder);
				intent.putExtra("com.pelnoren.lagukunanta.SetRingtoneService.RINGTONE_TYPE",type);
				startService(intent);
			}
			else {
				Toast.makeText(this,
					R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
		}
	}

	// Set controller and audioService content to playlist, tell audioService to play track index
	private void playTrack(int index) {
		// The index is set before the item is checked, so the list moves to this row even when
		// nothing plays.
		if(playlist!=null) {
			playlist.setCurrentIndex(index); // set playlist track index
		}
		// The item is read through the adapter. A missing item, or an unbound service, ends here
		// without starting playback.
		AudioListAdapter adapter=(AudioListAdapter)recyclerView.getAdapter();
		AudioItem item=null;
		if(adapter!=null) {
			item=adapter.getItem(index);
		}
		if(item==null) {
			return;
		}
		if(audioService==null) {
			return;
		}
		// The service is handed this list before the play intent, so TRACK_INDEX refers to these
		// rows.
		audioService.setPlaylist(playlist); // set audio service playlist
		audioService.startIndex=0; // reset playserial
		audioService.setAutoStart(false); // reset seek state
		// The intent uses the service's own play action and class. Started as a service, it keeps
		// playing after this activity unbinds.
		Intent i=new Intent(audioService.getPlayAction(),null,this,audioService.getClass()); // play intent
		i.putExtra("com.pelnoren.lagukunanta.extra.TRACK_INDEX",index);
		startService(i); // play
		// Clearing the cached view makes the next setTrackTitle look it up again.
		trackTitleView = null;
		// If not yet bound, the same intent binds, and onServiceConnected refreshes the controls.
		// If bound, the controls refresh now.
		if(!serviceBound) {
			serviceBinding=true;
			bindService(i,playerConnection,Context.BIND_AUTO_CREATE);
		}
		else {
			refreshControls();
		}
	}

	private void setTimeCurrent(String text) {
		if(timeCurrentView==null) {
			timeCurrentView=findViewById(R.id.time_current);
		}
		if(timeCurrentView!=null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int typeName;
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName=R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeName);
	}

	/**
	 * statusText is updated even when no title view exists, so the text survives into
	 * onSaveInstanceState.
	 */
	private void setTrackTitle(String text) {
		statusText=text;
		if(trackTitleView==null) {
			trackTitleView=findViewById(R.id.track_title);
		}
		if(trackTitleView!=null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Starts an EXPAND of the resource arrays in the playlist manager and shows the refresh
	 * animation.
	 */
	private void expandPlaylist() {
		Intent intent=new Intent("com.pelnoren.lagukunanta.Audio267308.PlaylistManager.action.EXPAND",
			null,getApplicationContext(),Audio267308_PlaylistManager.class);
		// The expander's playlist carries this key, the stored modes and the owning class. It
		// becomes the manager's current playlist before the service starts, and the EXPANDED
		// branch of PlaylistManagerReceiver reads that playlist back.
		Playlist.PlaylistExpander e=new Playlist.PlaylistExpander(this);
		e.key="Audio267308/playlist_749967_495624_267308";
		e.loadMode=Playlist.LoadMode.AUTOMATIC;
		e.playbackMode=getShuffleMode();
		e.repeatMode=getRepeatMode();
		e.ownerClassName=getClass().getName();
		Playlist p=e.build();
		Audio267308_PlaylistManager.setCurrentPlaylist(p);
		intent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.FILES_RES_ID",R.array.Audio267308_track_files);
		intent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.TITLES_RES_ID",R.array.Audio267308_track_titles);
		intent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Audio267308_track_descriptions);
		intent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Audio267308_track_types);
		intent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.FILENAME","Audio267308_playlist.json");
		intent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
		startService(intent);
		// The animation stops on PLAYLIST_EXPANDED or ERROR_EXPANDING, or in onStop.
		startRefreshAnimation();
	}

	// use playlist to set up the list (or refresh it if it's already connected to the playlist)
	private void setupAdapter() {
		// Before onCreate sets up the list view there is nothing to bind.
		if(recyclerView==null) {
			return;
		}
		// The first call creates the adapter with this activity as both row-click and row-menu
		// listener. Later calls only swap its playlist.
		if(recyclerView.getAdapter()==null) {
			AudioListAdapter a=new AudioListAdapter(this,
				this,this,playlist,R.layout.audio_list_row_audio267308);
			recyclerView.setAdapter(a);
		}
		else {
			AudioListAdapter a=(AudioListAdapter)recyclerView.getAdapter();
			if(a!=null) {
				a.setPlaylist(playlist);
			}
		}
		// getPreferences is this activity's own file, separate from getPrefs(); listIndex is
		// written by savePlaylistState.
		SharedPreferences prefs=getPreferences(Context.MODE_PRIVATE);
		if(prefs!=null) {
			int idx=prefs.getInt("listIndex",0);
			if(layoutManager!=null) {
				layoutManager.scrollToPosition(idx);
			}
		}
		// Autoplay needs both a playlist and a bound service, so this and onServiceConnected each
		// try it, and whichever runs second plays. It plays only when the service is stopped, or
		// paused on another list.
		if(playlist!=null&&audioService!=null) {
			if(autoPlayTrack>=0) {
				boolean sameList=playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped()||(audioService.isPaused()&&!sameList)) {
					playTrack(autoPlayTrack);
				}
				// Cleared even when nothing played, so a launch intent's track is tried once.
				autoPlayTrack=-1;
			}
			else {
				if(!autoPlayOnStart) {
					return;
				}
				boolean sameList=playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped()||(audioService.isPaused()&&!sameList)) {
					playTrack(0); // start first song
				}
			}
			autoPlayOnStart=false;
		}
	}

	/**
	 * Shared preferences for the shuffle and repeat modes, separate from this activity's
	 * getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.pelnoren.lagukunanta.AudioActivity",Context.MODE_PRIVATE);
	}

	private boolean isPlayingThisPlaylist() {
		// False without a service or a playlist; "this playlist" means isSamePlaylist with the service's
		// playlist.
		return audioService!=null&&playlist!=null&&playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// sync seekbar, times, title and buttons with the audio service
	private void refreshControls() {
		// Re-read on each call because onStop clears the field.
		seekBar=findViewById(R.id.seekbar);
		if(seekBar!=null) {
			if(audioService!=null&&isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if(audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's text replaces the title only when no view is cached yet or the
					// title is empty or no_track. An error message set earlier therefore stays.
					if(trackTitleView==null||statusText==null||
						statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position=audioService.getPosition();
					if(position!=-1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					int total=audioService.getDuration();
					setTimeTotal(total!=-1 ?
						TimeFormatter.format(total):"0:00");
					if(audioService.isPlaying()) {
						// One second later, progressUpdater moves the bar, and it keeps reposting
						// itself while the service plays.
						seekBar.postDelayed(progressUpdater,1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// The listener is installed again on each refresh and forwards only user drags to
				// the service.
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser) {
							// Programmatic setProgress calls also fire this callback. They are
							// skipped so that updates do not seek.
							if(!fromUser||audioService==null) { // Ignore non-user progress changes
								return;
							}
							if(isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setTimeCurrent(TimeFormatter.format(progress));
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {

						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {

						}
					}
				);
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// When another list plays or no service is bound, the controls show a disabled,
				// zeroed, no_track state.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				// The rows are redrawn so none still shows as playing.
				RecyclerView.Adapter a=recyclerView.getAdapter();
				if(a!=null) {
					a.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Reads the stored REPEAT_MODE, with OFF as the default. The fallbacks below apply only when
	 * getPrefs() returns null, because getString with a default and valueOf otherwise give a
	 * non-null mode. valueOf throws if the stored name is unknown.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs=getPrefs();
		Playlist.RepeatMode mode=null;
		if(prefs!=null) {
			String repeatMode=prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode=Playlist.RepeatMode.valueOf(repeatMode);
		}
		if(mode==null) {
			if(playlist!=null) {
				mode=playlist.repeatMode;
			}
			else if (audioService!=null) {
				return audioService.getRepeatMode();
			}
			else {
				mode=Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Works like getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private Playlist.PlaybackMode getShuffleMode() {
		SharedPreferences prefs=getPrefs();
		Playlist.PlaybackMode mode=null;
		if(prefs!=null) {
			String shuffleMode=prefs.getString("PLAYLIST_MODE",Playlist.PlaybackMode.SEQUENTIAL.name());
			mode=Playlist.PlaybackMode.valueOf(shuffleMode);
		}
		if(mode==null) {
			if(playlist!=null) {
				mode=playlist.playbackMode;
			}
			else if(audioService!=null) {
				return audioService.getPlaybackMode();
			}
			else {
				mode=Playlist.PlaybackMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void savePlaylistState() {
		if(layoutManager==null) {
			return;
		}
		// The first fully visible row is stored. NO_POSITION, for an empty or hidden list, is
		// stored as 0.
		int visibleIndex=layoutManager.findFirstCompletelyVisibleItemPosition();
		if(visibleIndex==RecyclerView.NO_POSITION) {
			visibleIndex=0;
		}
		SharedPreferences prefs=getPreferences(Context.MODE_PRIVATE);
		if(prefs!=null) {
			SharedPreferences.Editor editor=prefs.edit();
			if(editor!=null) {
				editor.putInt("listIndex",visibleIndex);
				if(playlist!=null) {
					editor.putString("playerState",playlist.playbackState.name());
					editor.putInt("currentTrack",playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Only the filename travels in the intent. The list itself is handed to the manager through
	 * its current-playlist slot.
	 */
	private void savePlaylist() {
		Intent intent=new Intent("com.pelnoren.lagukunanta.Audio267308.PlaylistManager.action.SAVE",
			null,this,Audio267308_PlaylistManager.class);
		String filename="Audio267308_playlist.json";
		intent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.FILENAME",filename);
		Audio267308_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Before Android 6.0 (API 23) apps need no special grant to change system settings, so the
	 * answer is true.
	 */
	private boolean canWriteSettings() {
		boolean result=true;
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
			result= Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Unknown is treated as yes. It is false only when the device reports phone type NONE.
	 */
	private boolean hasPhoneService() {
		boolean canUseMobile=true;
		TelephonyManager tm=(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if(tm!=null) {
			if(tm.getPhoneType()==TelephonyManager.PHONE_TYPE_NONE) {
				canUseMobile=false;
			}
		}
		return canUseMobile;
	}

	/**
	 * Before the menu exists, progressRunning records the request. Otherwise the action view
	 * expands and the request is marked done, so progressRunning means "asked for but not yet
	 * shown".
	 */
	private void startRefreshAnimation() {
		if(refreshMenuItem==null) {
			progressRunning=true;
			return;
		}
		android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		progressRunning=false;
	}

	private void stopRefreshAnimation() {
		if(refreshMenuItem!=null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRunning=false;
	}

	// stop blinking the current time and leave it visible
	private void stopBlinking() {
		if(blinkTimer!=null) {
			// Only a cached time view is touched, because the blink runnable toggles only that
			// view.
			if(timeCurrentView!=null) {
				blinkTimer.stop();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}

	// Lifecycle methods
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio267308_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return Audio267308.parentChecker.isReachable(this,"material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return(getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The local broadcast manager is fetched first, because every receiver registered in
		// onStart goes through it.
		super.onCreate(savedInstanceState);
		localBroadcastManager=LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio267308_activity_title);
		// The controls layout is inflated into the stub. setInflatedId(View.NO_ID) lets the
		// inflated view keep the id from its layout.
		ViewStub controls=findViewById(R.id.music_controls);
		if(controls!=null) {
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(View.NO_ID);
			View v=controls.inflate();
			if(v==null) {
				controls.setVisibility(View.GONE);
			}
		}
		// The play, pause, previous, next, shuffle and repeat views all report to onClick, which
		// dispatches on the view id.
		if(playButton==null) {
			playButton=findViewById(R.id.play);
		}
		if(playButton!=null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton==null) {
			pauseButton=findViewById(R.id.pause);
		}
		if(pauseButton!=null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton=findViewById(R.id.prev);
		if(prevButton!=null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton=findViewById(R.id.next);
		if(nextButton!=null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator=findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator!=null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator=findViewById(R.id.indicator_repeat);
		if(repeatIndicator!=null) {
			repeatIndicator.setOnClickListener(this);
		}
		// The layout must contain the recycler view, which is used here without a null check.
		recyclerView=findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager=new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if(appNameId==-1) {
			appNameId=AppInfo.getAppNameId(this);
		}
		boolean pendingTrackInfo=false;
		// On recreation, the dialog state, the last failed stream and the refresh flags are
		// restored. A saved pendingItem means a lookup was running.
		if(savedInstanceState!=null) {
			showingTrackInfo=savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml=savedInstanceState.getString("LastBad7Html");
			pendingItem=savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingItem!=null) {
				pendingTrackInfo=true;
			}
			trackInfoTitle=savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum=savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist=savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear=savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast=savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription=savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY=savedInstanceState.getInt("TrackInfoScrollY",0);
			statusText=savedInstanceState.getString("StatusText");
			if(statusText!=null) {
				setTrackTitle(statusText);
			}
			progressRunning=savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction=savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable=savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification=false;
		Intent startIntent=getIntent();
		if(startIntent!=null) {
			// AutoPlayTrack picks a track to start. A start from the notification suppresses the
			// play-from-start default.
			autoPlayTrack=startIntent.getIntExtra("AutoPlayTrack",-1);
			fromNotification=startIntent.getBooleanExtra("fromNotification",false);
		}
		autoPlayOnStart=(savedInstanceState==null && !fromNotification);
		// see if the playlist manager is already loading or expanding
		if(!Audio267308_PlaylistManager.isLoadingOrExpanding(this)) {
			// not expanding or loading so we have to set up
			playlistExpandable=Playlist.isExpandable(this,R.array.Audio267308_track_types,
				R.array.Audio267308_track_files);
			// An expandable list loads the saved copy through the manager, and
			// PlaylistManagerReceiver finishes the setup.
			if(playlistExpandable) {
				needRefreshAction = true;
				long sync;
				if (showingTrackInfo||pendingTrackInfo) { // rotating or reclaiming dialog
					sync = 0L;
				}
				else { // reload only if the saved playlist is older than a day
					sync = DateUtils.DAY_IN_MILLIS;
				}
				// A max age of 0 while restoring a dialog, or one day otherwise, limits how old
				// the saved playlist may be.
				refreshPlaylist(sync);
			}
			else {
				// A fixed list is built at once from the four resource arrays, with the stored
				// modes.
				Playlist.PlaylistExpander b=new Playlist.PlaylistExpander(this);
				b.key="Audio267308/playlist_749967_495624_267308";
				Playlist.PlaylistExpander loaded=b.withResources(this,R.array.Audio267308_track_files,
					R.array.Audio267308_track_titles,
					R.array.Audio267308_track_descriptions,
					R.array.Audio267308_track_types);
				loaded.loadMode=Playlist.LoadMode.AUTOMATIC;
				loaded.playbackMode=getShuffleMode();
				loaded.repeatMode=getRepeatMode();
				loaded.ownerClassName=getClass().getName();
				playlist=loaded.build();
				setupAdapter();
			}
		}
		else {
			// The manager is already busy, so the list arrives by broadcast. After recreation,
			// playlistExpandable comes from the bundle instead.
			if(savedInstanceState==null) {
				playlistExpandable=Playlist.isExpandable(this, R.array.Audio267308_track_types,
					R.array.Audio267308_track_files);
				needRefreshAction=playlistExpandable;
			}
			// An expansion still in progress keeps its refresh animation.
			if(Audio267308_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adViewHolder=findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this,adViewHolder);
		WindowManager wm=(WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display=wm.getDefaultDisplay();
		if(display!=null) {
			displayRotation=display.getRotation();
		}
		// Theme colors are used until onToolbarSwatchReady supplies swatch colors.
		applyColorScheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adViewHolder=findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this,adViewHolder);
	}

	@Override
	protected void onToolbarSwatchReady(int background,int foreground) {
		// A background of -1 means no swatch color, so the bar keeps its color. The foreground
		// goes to applyColorScheme, where -1 again means theme colors.
		if(background!=-1) {
			toolbarColor=background;
			LinearLayout c = findViewById(R.id.music_controls);
			if(c!=null) {
				c.setBackgroundColor(toolbarColor);
			}
		}
		applyColorScheme(foreground);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType=PodcastPreferences.getPlayerType(this);
		// Both services are bound together, and onStop unbinds them together under the same flags.
		if(!serviceBound&&!serviceBinding) { // if we aren't bound to the audio service, bind to it
			serviceBinding=true;
			Intent startIntent=new Intent("com.pelnoren.lagukunanta.audio.action.START",null,this,AudioService.class);
			startIntent.putExtra("com.pelnoren.lagukunanta.extra.PLAYER_TYPE",0);
			bindService(startIntent,playerConnection,Context.BIND_AUTO_CREATE);
			bindService(new Intent(this,AudioCacheService.class),cacheConnection,Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered once per start, and only on the in-process
		// broadcast manager.
		if(audioServiceReceiver==null) { // register broadcast receiver for audio service
			IntentFilter f=new IntentFilter("com.pelnoren.lagukunanta.broadcast.STATE_CHANGED");
			f.addAction("com.pelnoren.lagukunanta.broadcast.NOW_PLAYING_TEXT_CHANGED");
			f.addAction("com.pelnoren.lagukunanta.broadcast.POSITION_CHANGED");
			f.addAction("com.pelnoren.lagukunanta.broadcast.TRACK_CHANGED");
			f.addAction("com.pelnoren.lagukunanta.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver=new AudioServiceReceiver();
			if(audioServiceReceiver!=null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,f);
			}
		}
		if(setRingtoneReceiver==null) {
			IntentFilter f=new IntentFilter("com.pelnoren.lagukunanta.SetRingtoneService.RINGTONE_SET");
			f.addAction("com.pelnoren.lagukunanta.SetRingtoneService.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver=new SetRingtoneReceiver();
			if(setRingtoneReceiver!=null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver,f);
			}
		}
		if(playlistManagerReceiver==null) {
			IntentFilter f=new IntentFilter(
				"com.pelnoren.lagukunanta.Audio267308.PlaylistManager.broadcast.PLAYLIST_LOADED");
			f.addAction("com.pelnoren.lagukunanta.Audio267308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			f.addAction("com.pelnoren.lagukunanta.Audio267308.PlaylistManager.broadcast.PLAYLIST_SAVED");
			f.addAction("com.pelnoren.lagukunanta.Audio267308.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			f.addAction("com.pelnoren.lagukunanta.Audio267308.PlaylistManager.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver=new PlaylistManagerReceiver();
			if(playlistManagerReceiver!=null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,f);
			}
		}
		// Before the service connects, this shows the stopped state.
		refreshControls();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining=true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saved on every pause, so the scroll position survives leaving the screen.
		savePlaylistState();
		retaining=false;
	}

	@Override
	public void onSaveInstanceState(Bundle b) {
		super.onSaveInstanceState(b);
		// Only a running lookup is saved. onCreate treats its presence as a pending track-info
		// request.
		if(pendingItem!=null) {
			b.putParcelable("GettingTrackInfo",pendingItem);
		}
		b.putString("LastBad7Html",lastBadHtml);
		b.putBoolean("ShowingTrackInfo",showingTrackInfo);
		// The live scroll offset of the open info dialog is saved so onPrepareDialog can return to
		// it.
		if(showingTrackInfo&&trackInfoView!=null) {
			View view=trackInfoView.findViewById(R.id.scrollview);
			if(view!=null) {
				trackInfoScrollY=view.getScrollY();
				b.putInt("TrackInfoScrollY",trackInfoScrollY);
			}
		}
		b.putString("TrackInfoTitle",trackInfoTitle);
		b.putString("TrackInfoAlbum",trackInfoAlbum);
		b.putString("TrackInfoArtist",trackInfoArtist);
		b.putString("TrackInfoYear",trackInfoYear);
		b.putString("TrackInfoShoutcast",trackInfoShoutcast);
		b.putString("TrackInfoDescription",trackInfoDescription);
		b.putBoolean("StartProgressWhenActionReady",progressRunning);
		b.putBoolean("NeedRefreshAction",needRefreshAction);
		b.putBoolean("PlaylistIsExpandable",playlistExpandable);
		b.putString("StatusText",statusText);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The list is saved unless the manager is already saving or expanding it.
		if(playlistExpandable) {
			if(!Audio267308_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		// cancel(true) lets the task's loop stop early, and onPostExecute then makes no redraw.
		if(cacheTask!=null) {
			cacheTask.cancel(true);
			cacheTask=null;
		}
		// Both connections were bound in onStart under these flags, so both are released here.
		if(serviceBound||serviceBinding) {
			unbindService(playerConnection);
			unbindService(cacheConnection);
			serviceBound=false;
			serviceBinding=false;
		}
		if(audioServiceReceiver!=null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver=null;
		}
		if(setRingtoneReceiver!=null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver=null;
		}
		if(playlistManagerReceiver!=null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver=null;
		}
		// Cleared views are looked up again on the next use after a restart.
		trackTitleView=null;
		seekBar=null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// A lookup still running is cancelled so its listener does not reopen dialogs after the
		// activity is destroyed.
		if(metadataTask!=null) {
			metadataTask.cancel(true);
			metadataTask=null;
		}
		pendingItem=null;
		audioService=null;
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to the screen, an expanded list is expanded again, and a saved one is reloaded
		// if it is older than a day.
		if(playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus status = Audio267308_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				refreshPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	// service connections
	private ServiceConnection playerConnection=new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,IBinder service) {
			// The service is reached through the binder's serviceReference. The null checks below
			// cover get() returning null.
			ServiceBinder binder=(ServiceBinder)service;
			audioService=(AudioService)binder.serviceReference.get();
			serviceBound=true;
			refreshControls();
			if(audioService!=null) {
				if(isPlayingThisPlaylist()) {
					if(audioService.getState()==AudioService.PlaybackState.Paused) {
						if(blinkTimer!=null) {
							blinkTimer.start();
						}
					}
				}
			}
			// A service with no list, or an empty one, takes this activity's list.
			if(playlist!=null&&audioService!=null) {
				Playlist p=audioService.getPlaylist();
				if(p==null||p.size()==0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex=0;
					audioService.setAutoStart(false);
				}
				else if(playlist.isSamePlaylist(p)) {
					// For the same playlist, the service's instance is adopted, so the activity
					// and the service share one object with one index and order.
					playlist=p;
					audioService.startIndex=0;
					audioService.setAutoStart(false);
					AudioListAdapter a=(AudioListAdapter)recyclerView.getAdapter();
					if(a!=null) {
						a.setPlaylist(p);
					}
				}
				// Any autoplay still pending runs here. As in setupAdapter, it starts only if the
				// service is stopped, or paused on another list.
				boolean mayPlay=audioService.isStopped()||(audioService.isPaused()&&!playlist.isSamePlaylist(audioService.getPlaylist()));
				if(autoPlayTrack>=0) {
					if(mayPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack=-1;
					autoPlayOnStart=false;
				}
				else if(autoPlayOnStart) {
					if(mayPlay) {
						playTrack(0);
					}
					autoPlayOnStart=false;
				}
			}
			// The indicators are redrawn from the stored modes once the service is known.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared. The last service reference stays until onDestroy.
			serviceBound=false;
		}
	};

	private ServiceConnection cacheConnection=new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,IBinder service) {
			// The cache file is set and merged before the sync task reads any records.
			ServiceBinder binder=(ServiceBinder)service;
			audioCacheService=(AudioCacheService)binder.serviceReference.get();
			cacheBound=true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio267308_cache.dat");
			// A new reconcile task starts on every connection, and onStop cancels it.
			cacheTask=new CacheSyncTask();
			cacheTask.activity=Audio267308.this;
			cacheTask.execute();
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound=false;
			cacheController=null;
		}
	};

	// blinks the current time while paused
	private BlinkTimer blinkTimer=new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the time between visible and INVISIBLE. INVISIBLE keeps the view's
			// space, so the layout does not shift.
			if(timeCurrentView!=null) {
				if(blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible=!blinkVisible;
			}
		}
	});

	private Runnable progressUpdater=new Runnable() {
		@Override
		public final void run() {
			// Without a service the chain stops. It also stops once the seek bar is cleared in
			// onStop.
			if(audioService==null) {
				return;
			}
			if(seekBar!=null) {
				int position=audioService.getPosition();
				if(position!=-1) {
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setTimeCurrent("0:00");
				}
				// It reposts itself every 1000 ms only while playing. Pause or stop ends the
				// chain.
				if(audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater,1000);
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		if(v==null) {
			return;
		}
		int id=v.getId();
		// Play hands the service this list and starts from its current index. Without a playlist
		// it starts from 0.
		if(id==R.id.play) { // play button tapped
			if(audioService==null) {
				return;
			}
			audioService.setPlaylist(playlist); // tell service what playlist we're playing
			audioService.startIndex=0; // reset playserial
			Intent i=new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
			i.putExtra("com.pelnoren.lagukunanta.extra.TRACK_INDEX",playlist!=null ? playlist.getCurrentIndex():0);
			i.putExtra("com.pelnoren.lagukunanta.extra.PLAYER_TYPE",0);
			startService(i); // use startService to avoid auto-destroy when a bound service is unbound
		}
		else if(id==R.id.pause) { // pause button tapped
			if(audioService==null) {
				return;
			}
			Intent i=new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
			startService(i); // use startService to avoid auto-destroy when a bound service is unbound
		}
		else if(id==R.id.stop) {
			if(audioService==null) {
				return;
			}
			Intent i=new Intent(audioService.getStopAction(),null,this,audioService.getClass());
			startService(i); // use startService to avoid auto-destroy when a bound service is unbound
		}
		else if(id==R.id.prev) { // previous button tapped
			// When another list plays, previous and next only move this list's own index and
			// redraw the rows.
			if(isPlayingThisPlaylist()==true) {
				Intent i=new Intent(audioService.getPreviousAction(),null,this,audioService.getClass());
				startService(i); // use startService to avoid auto-destroy when a bound service is unbound
			}
			else {
				if(playlist!=null) {
					playlist.previous();
					RecyclerView.Adapter a=recyclerView.getAdapter();
					if(a!=null) {
						a.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
				}
			}
		}
		else if(id==R.id.next) { // next button tapped
			if(isPlayingThisPlaylist()==true) {
				Intent i=new Intent(audioService.getNextAction(),null,this,audioService.getClass());
				startService(i); // use startService to avoid auto-destroy when a bound service is unbound
			}
			else {
				if(playlist!=null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter a=recyclerView.getAdapter();
					if(a!=null) {
						a.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
				}
			}
		}
		else if(id==R.id.indicator_shuffle) { // shuffle indicator tapped
			// Each tap toggles between SEQUENTIAL and SHUFFLE.
			if(getShuffleMode()==Playlist.PlaybackMode.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaybackMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
			}
		}
		else if(id==R.id.indicator_repeat) { // repeat indicator tapped
			// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			switch(getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
					break;
				default:
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int request,int result,Intent data) {
		// 50 is the request code from requestWriteSettingsThenSet. If writing is now allowed, the
		// storage-permission step follows. If not, the request is dropped.
		if(request==50) {
			if(canWriteSettings()) {
				// Both parked values must still be set.
				if(pendingRequestType!=-1&&pendingTrackIndex!=-1) {
					checkPermissionAndSetSound(pendingRequestType,pendingTrackIndex);
				}
			}
			else {
				pendingRequestType=-1;
				pendingTrackIndex=-1;
			}
		}
		super.onActivityResult(request,result,data);
	}

	@Override
	public void onRequestPermissionsResult(int request,String[] permissions,int[] result) {
		// The request code is the sound type from checkPermissionAndSetSound. The sound is set
		// only when the first result is a grant.
		switch(request) {
			case 1:
				if (result.length>0&&result[0]==PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex,RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if(result.length>0&&result[0]==PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex,RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if(result.length>0&&result[0]==PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex,RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(request,permissions,result);
				break;
		}
		// Every result, including codes passed to the base class, clears the parked request.
		pendingRequestType=-1;
		pendingTrackIndex=-1;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater=getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu,menu);
		// When shown, share is pinned to the toolbar with its icon. Otherwise it is removed.
		if(shareMenuVisible) {
			MenuItem item=menu.findItem(R.id.share);
			if(item!=null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if(needRefreshAction) {
			refreshMenuItem=menu.findItem(R.id.refresh);
			// An animation requested before the menu existed starts now that the item is here.
			if(progressRunning) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem=null;
			menu.removeItem(R.id.refresh);
		}
		// The base class's menu overload receives the inflated menu.
		return super.onCreateOptionsMenu(inflater,menu,
			false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The checked submenu entries follow the stored modes each time the menu opens.
		MenuItem shuffleMenu=menu.findItem(R.id.shuffle_mode);
		if(shuffleMenu!=null) {
			SubMenu shuffleSubMenu=shuffleMenu.getSubMenu();
			if(shuffleSubMenu!=null) {
				int shuffleSelection=(getShuffleMode()==Playlist.PlaybackMode.SEQUENTIAL ?
					R.id.shuffle_mode_off:R.id.shuffle_mode_on);
				MenuItem shuffleItem=shuffleSubMenu.findItem(shuffleSelection);
				if(shuffleItem!=null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu=menu.findItem(R.id.repeat_mode);
		if(repeatMenu!=null) {
			SubMenu repeatSubMenu=repeatMenu.getSubMenu();
			if(repeatSubMenu!=null) {
				int repeatSelection=R.id.repeat_mode_off;
				switch(getRepeatMode()) {
					case ONE_TRACK:
						repeatSelection=R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatSelection=R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						break;
				}
				MenuItem repeatItem=repeatSubMenu.findItem(repeatSelection);
				if(repeatItem!=null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// onCreateTrackContextMenu put the track index in the item id and the action in the group
		// id.
		int index=item.getItemId(); // get selected file index
		if(index==-1) {
			return super.onContextItemSelected(item);
		}
		int menuItemGroupId=item.getGroupId();
		Intent intent=null;
		switch(menuItemGroupId) {
			case 1:
				if(ringtoneMenuEnabled) {
					// From Android 6.0 on, changing system sounds needs the write-settings grant,
					// which is requested before the storage permission.
					if(canWriteSettings()) {
						checkPermissionAndSetSound(1,index);
					}
					else {
						requestWriteSettingsThenSet(1,index); // special case
					}
				}
				return true;
			case 2:
				if(notificationMenuEnabled) {
					if(canWriteSettings()) {
						checkPermissionAndSetSound(2,index);
					}
					else {
						requestWriteSettingsThenSet(2,index); // special case
					}
				}
				return true;
			case 3:
				if(alarmMenuEnabled) {
					if(canWriteSettings()) {
						checkPermissionAndSetSound(3,index);
					}
					else {
						requestWriteSettingsThenSet(3,index); // special case
					}
				}
				return true;
			case 4:
				if(shareMenuEnabled) {
					// get title and URL
					if(playlist!=null) {
						AudioItem item2=playlist.getItem(index);
						if(item2!=null) {
							// describeItem of a non-null item always goes through the listening_to
							// format.
							String listeningToText=describeItem(item2);
							if(listeningToText.length()==0) {
								String appName=AppInfo.getName(this,appNameId);
								listeningToText=getString(R.string.listening_to,appName);
							}
							// send share intent
							intent=new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT,listeningToText);
						}
						else {
							Toast.makeText(this,
								R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
					}
					if(intent!=null) {
						startActivity(intent);
					}
				}
				return true;
			case 6: // track info
				if(playlist!=null) {
					AudioItem item2=playlist.getItem(index);
					if(item2!=null) {
						// Showing dialog 3 runs onPrepareDialog, which starts the lookup for
						// pendingItem.
						pendingItem=item2;
						showDialog(3); // the task launcher
					}
				}
				return true;
			case 11:
				if(playlist!=null) {
					AudioItem item2=playlist.getItem(index);
					// Download-and-play builds a PLAY intent for AudioService with this track, the
					// playlist id, the manager prefix and the title. It wraps that intent in a
					// PendingIntent that the cache service is handed for when the download
					// finishes.
					if(item2!=null&&item2.isCacheable()&&!item2.source.isLive()) {
						// Each PendingIntent gets its own request code from
						// NotificationIds.nextId(). Without FLAG_UPDATE_CURRENT, a matching intent under a reused
						// code would be returned with its old extras.
						int pendingIntentId=NotificationIds.nextId();
						Playlist list=playlist;
						String name=item2.title;
						Intent intentPlay = new Intent("com.pelnoren.lagukunanta.audio.action.PLAY",
							null,
							this, AudioService.class);
						intentPlay.putExtra("com.pelnoren.lagukunanta.extra.TRACK_INDEX",index);
						intentPlay.putExtra("com.pelnoren.lagukunanta.extra.PLAYER_TYPE",0);
						if(list!=null) {
							intentPlay.putExtra("com.pelnoren.lagukunanta.extra.PLAYLIST_ID",list.id);
						}
						intentPlay.putExtra("com.pelnoren.lagukunanta.extra.PLAYLIST_MANAGER_PREFIX",
							Audio267308_PlaylistManager.getActionPrefix());
						if(name!=null&&!name.isEmpty()) {
							intentPlay.putExtra("com.pelnoren.lagukunanta.extra.TITLE",name);
						}
						Intent intent2=Audio267308_PlaylistManager.createLoadIntent(this,
							"Audio267308_playlist.json");
						// A PendingIntent of the manager's load intent travels with the play
						// intent, so the service can reload this playlist from its file.
						PendingIntent pendingLoad=PendingIntent.getService(this,
							NotificationIds.nextId(),intent2,PendingIntent.FLAG_IMMUTABLE);
						intentPlay.putExtra("com.pelnoren.lagukunanta.extra.PLAYLIST_LOAD_INTENT",pendingLoad);
						PendingIntent autoplayIntent=PendingIntent.getService(this,
							pendingIntentId,intentPlay,PendingIntent.FLAG_IMMUTABLE);
						if(autoplayIntent!=null) {
							// A bound cache service is called directly. Otherwise a DOWNLOAD
							// intent carries the same autoplay PendingIntent.
							if(audioCacheService!=null) {
								audioCacheService.enqueueDownload(item2.uri,false,true,autoplayIntent);
							}
							else {
								Intent cacheIntent=new Intent("com.pelnoren.lagukunanta.AudioCache.action.DOWNLOAD",
									null,getApplicationContext(),AudioCacheService.class);
								cacheIntent.putExtra("com.pelnoren.lagukunanta.extra.FROM_URI",item2.uri);
								cacheIntent.putExtra("com.pelnoren.lagukunanta.extra.AUTOPLAY",true);
								cacheIntent.putExtra("com.pelnoren.lagukunanta.extra.AUTOPLAY_INTENT",autoplayIntent);
								startService(cacheIntent);
							}
							// After a queued download, the break leads to the final return true.
							break;
						}
						// This runs only when getService returned no PendingIntent.
						Toast.makeText(this,R.string.error_unable_to_start_audio_service,Toast.LENGTH_LONG).
							show();
						return true;
					}
				}
				return true;
			case 12:
				if(playlist!=null) {
					AudioItem item2=playlist.getItem(index);
					if(item2!=null) {
						// Download only: the copy is queued with no autoplay.
						if(item2.isCacheable()&&!item2.source.isLive()) {
							if(audioCacheService!=null) {
								audioCacheService.download(item2.uri);
							}
							else {
								Intent cacheIntent=new Intent("com.pelnoren.lagukunanta.AudioCache.action.DOWNLOAD",
									null,getApplicationContext(),AudioCacheService.class);
								cacheIntent.putExtra("com.pelnoren.lagukunanta.extra.FROM_URI",item2.uri);
								cacheIntent.putExtra("com.pelnoren.lagukunanta.extra.AUTOPLAY",false);
								startService(cacheIntent);
							}
						}
					}
				}
				return true;
			case 13:
				// Cancelling needs the bound cache service. Without it, nothing happens.
				if(playlist!=null&&audioCacheService!=null) {
					AudioItem item2=playlist.getItem(index);
					if(item2!=null) {
						audioCacheService.cancelDownload(item2.uri);
					}
				}
				return true;
			// Play and resume both go through playTrack, which restarts the chosen row.
			case 14:
			case 15:
				playTrack(index);
				break;
			case 16:
				if(audioService!=null) {
					// Pause and stop act only when this row is the service's current track in this
					// same list.
					boolean isNowPlaying = playlist!=null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (isNowPlaying) {
						audioService.startIndex=0; // reset playserial
						audioService.setAutoStart(false); // reset seek state
						Intent i=new Intent(audioService.getPauseAction(),null,this,audioService.getClass()); //does a pause intent
						startService(i); // use startService to avoid auto-destroy when a bound service is unbound
					}
				}
				return true;
			case 17:
				if(audioService!=null) {
					boolean isNowPlaying = playlist!=null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (isNowPlaying) {
						audioService.startIndex=0; // reset playserial
						audioService.setAutoStart(false); // reset seek state
						Intent i=new Intent(audioService.getStopAction(),null,this,audioService.getClass()); //does a stop intent
						startService(i); // use startService to avoid auto-destroy when a bound service is unbound
					}
				}
				return true;
			case 18:
				// Rewind seeks the playing track to 0 and resets its stored progress. For other
				// rows it resets only the stored progress, which needs the cache service.
				if(audioService!=null&&playlist!=null) {
					boolean isSameList=playlist.isSamePlaylist(audioService.getPlaylist());
					boolean changed=false;
					boolean isNowPlaying=isSameList && playlist.isCurrentIndex(index);
					if (isNowPlaying) {
						audioService.startIndex=0; // reset playserial
						audioService.setAutoStart(false); // reset seek state
						audioService.seekTo(0);
						if(audioCacheService!=null) {
							audioCacheService.setProgress(playlist.getItemUri(index),0);
						}
						changed=true;
					}
					else {
						if(audioCacheService!=null) {
							audioCacheService.setProgress(playlist.getItemUri(index),0);
							changed=true;
						}
					}
					if(changed) {
						RecyclerView.Adapter a=recyclerView.getAdapter();
						if(a!=null) {
							a.notifyDataSetChanged();
						}
					}
				}
				return true;
			case 19:
				if(playlist!=null) {
					AudioItem item2=playlist.getItem(index);
					if(item2!=null) {
						if(audioCacheService!=null) {
							// A bound cache service deletes the copy directly. Otherwise a DELETE
							// intent is sent.
							audioCacheService.deleteCached(item2.uri);
						}
						else {
							Intent cacheIntent=new Intent("com.pelnoren.lagukunanta.AudioCache.action.DELETE",
								null,getApplicationContext(),AudioCacheService.class);
							cacheIntent.putExtra("com.pelnoren.lagukunanta.extra.FROM_URI",item2.uri);
							startService(cacheIntent);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Cases that leave supported false are passed to the base class, and its answer is
		// returned.
		boolean supported=false;
		switch(item.getItemId()) {
			case R.id.stop:
				supported=true;
				if(audioService==null) {
					return supported;
				}
				Intent i=new Intent(audioService.getStopAction(),null,this,audioService.getClass());
				startService(i); // use startService to avoid auto-destroy when a bound service is unbound
				break;
			case R.id.shuffle_mode:
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaybackMode.SHUFFLE,null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL,null);
				break;
			case R.id.repeat_mode:
				break;
			case R.id.repeat_mode_off:
				if(playlist!=null) {
					supported=true;
					Playlist.RepeatMode mode=Playlist.RepeatMode.OFF;
					setRepeatMode(mode,null);
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist!=null) {
					supported=true;
					Playlist.RepeatMode mode=Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode,null);
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist!=null) {
					supported=true;
					Playlist.RepeatMode mode=Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode,null);
				}
				break;
			case R.id.refresh:
				supported = true;
				savePlaylistState();
				expandPlaylist();
				break;
			// This action only shows the no_current_track toast.
			case R.id.goto_current_track:
				supported = true;
				Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).
					show();
				break;
			case R.id.share:
				supported=true;
				String message="";
				// Sharing prefers the service's now-playing text plus the track uri. If the
				// service has no track, the current list item is described. As a last resort, the
				// app name is used.
				if(audioService != null && audioService.hasTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if(nowPlayingText != null && nowPlayingText.length() > 0 &&
						!nowPlayingText.equals(getString(R.string.no_track))) {
						message=getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem nowPlayingItem = audioService.getCurrentItem();
					if(nowPlayingItem != null && nowPlayingItem.hasUri()) {
						if(message.length() > 0) {
							message += " ";
						}
						message += nowPlayingItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1) {
					// describeItem needs no null check here, because it gives an empty text for a
					// null item.
					message = describeItem(playlist.getCurrentItem());
				}
				// An empty message falls back to "listening to" followed by the app name.
				if(message.length() == 0) {
					message = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
				}
				Intent intent=new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT,message);
				startActivity(intent);
				break;
			default:
				break;
		}
		if(!supported) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 2 is the track-info dialog and id 3 the indeterminate progress dialog shown during a
		// lookup.
		switch(id) {
			case 2:
				// The view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll.
				trackInfoView=LayoutInflater.from(this).
					inflate(R.layout.audio_track_info,null);
				return new android.support.v7.app.AlertDialog.Builder(this).
					a().
					setView(trackInfoView).
					setPositiveButton(new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog,int whichButton) {
							showingTrackInfo=false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo=false;
						}
					}).
					create();
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running lookup and forgets the
				// pending item.
				dialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialog) {
							if(metadataTask != null) {
								metadataTask.cancel(true);
								metadataTask=null;
								pendingItem=null;
								removeDialog(3);
							}
						}
					}
				);
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section (artist, album, year, stream status, description) shows its heading,
		// divider and text only when its field is non-empty. Otherwise all three are GONE.
		if(id==2){ // info
			// A dialog restored without an open info request, or before its view exists, is left
			// untouched.
			if(!showingTrackInfo||trackInfoView==null) {
				return;
			}
			TextView infoTitleView=trackInfoView.findViewById(R.id.title_text);
			if(infoTitleView!=null) {
				infoTitleView.setText(trackInfoTitle!=null&&trackInfoTitle.length()>0 ?
					trackInfoTitle:getString(R.string.track_has_no_title));
			}
			View infoArtistHeading=trackInfoView.findViewById(R.id.artist_heading);
			View infoArtistLine=trackInfoView.findViewById(R.id.artist_line);
			TextView infoArtistView=trackInfoView.findViewById(R.id.artist_text);
			if(trackInfoArtist!=null&&trackInfoArtist.length()>0) {
				if(infoArtistHeading!=null) {
					infoArtistHeading.setVisibility(View.VISIBLE);
				}
				if(infoArtistLine!=null) {
					infoArtistLine.setVisibility(View.VISIBLE);
				}
				if(infoArtistView!=null) {
					infoArtistView.setText(trackInfoArtist);
					infoArtistView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if(infoArtistHeading!=null) {
					infoArtistHeading.setVisibility(View.GONE);
				}
				if(infoArtistLine!=null) {
					infoArtistLine.setVisibility(View.GONE);
				}
				if(infoArtistView!=null) {
					infoArtistView.setVisibility(View.GONE);
				}
			}
			View infoAlbumHeading=trackInfoView.findViewById(R.id.album_heading);
			View infoAlbumLine=trackInfoView.findViewById(R.id.album_line);
			TextView infoAlbumView=trackInfoView.findViewById(R.id.album_text);
			if(trackInfoAlbum!=null&&trackInfoAlbum.length()>0) {
				if(infoAlbumHeading!=null) {
					infoAlbumHeading.setVisibility(View.VISIBLE);
				}
				if(infoAlbumLine!=null) {
					infoAlbumLine.setVisibility(View.VISIBLE);
				}
				if(infoAlbumView!=null) {
					infoAlbumView.setText(trackInfoAlbum);
					infoAlbumView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if(infoAlbumHeading!=null) {
					infoAlbumHeading.setVisibility(View.GONE);
				}
				if(infoAlbumLine!=null) {
					infoAlbumLine.setVisibility(View.GONE);
				}
				if(infoAlbumView!=null) {
					infoAlbumView.setVisibility(View.GONE);
				}
			}
			View infoYearHeading=trackInfoView.findViewById(R.id.year_heading);
			View infoYearLine=trackInfoView.findViewById(R.id.year_line);
			TextView infoYearView=trackInfoView.findViewById(R.id.year_text);
			if(trackInfoYear!=null&&trackInfoYear.length()>0) {
				if(infoYearHeading!=null) {
					infoYearHeading.setVisibility(View.VISIBLE);
				}
				if(infoYearLine!=null) {
					infoYearLine.setVisibility(View.VISIBLE);
				}
				if(infoYearView!=null) {
					infoYearView.setText(trackInfoYear);
					infoYearView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if(infoYearHeading!=null) {
					infoYearHeading.setVisibility(View.GONE);
				}
				if(infoYearLine!=null) {
					infoYearLine.setVisibility(View.GONE);
				}
				if(infoYearView!=null) {
					infoYearView.setVisibility(View.GONE);
				}
			}
			View infoShoutcastHeading=trackInfoView.findViewById(R.id.shoutcast_heading);
			View infoShoutcastLine=trackInfoView.findViewById(R.id.shoutcast_line);
			TextView infoShoutcastView=trackInfoView.findViewById(R.id.shoutcast_text);
			if(trackInfoShoutcast!=null&&trackInfoShoutcast.length()>0) {
				if(infoShoutcastHeading!=null) {
					infoShoutcastHeading.setVisibility(View.VISIBLE);
				}
				if(infoShoutcastLine!=null) {
					infoShoutcastLine.setVisibility(View.VISIBLE);
				}
				if(infoShoutcastView!=null) {
					infoShoutcastView.setText(trackInfoShoutcast);
					infoShoutcastView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if(infoShoutcastHeading!=null) {
					infoShoutcastHeading.setVisibility(View.GONE);
				}
				if(infoShoutcastLine!=null) {
					infoShoutcastLine.setVisibility(View.GONE);
				}
				if(infoShoutcastView!=null) {
					infoShoutcastView.setVisibility(View.GONE);
				}
			}
			View infoDescriptionHeading=trackInfoView.findViewById(R.id.description_heading);
			View infoDescriptionLine=trackInfoView.findViewById(R.id.description_line);
			TextView infoDescriptionView=trackInfoView.findViewById(R.id.description_text);
			if(trackInfoDescription!=null&&trackInfoDescription.length()>0) {
				if(infoDescriptionHeading!=null) {
					infoDescriptionHeading.setVisibility(View.VISIBLE);
				}
				if(infoDescriptionLine!=null) {
					infoDescriptionLine.setVisibility(View.VISIBLE);
				}
				if(infoDescriptionView!=null) {
					infoDescriptionView.setText(trackInfoDescription);
					infoDescriptionView.setVisibility(View.VISIBLE);
					// The saved scroll offset is applied in a posted runnable, after the
					// ScrollView has laid out its new text.
					final ScrollView scrollView=trackInfoView.findViewById(R.id.scrollview);
					if(scrollView!=null) {
						scrollView.post(
							new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							}
						);
					}
				}
			}
			else {
				if(infoDescriptionHeading!=null) {
					infoDescriptionHeading.setVisibility(View.GONE);
				}
				if(infoDescriptionLine!=null) {
					infoDescriptionLine.setVisibility(View.GONE);
				}
				if(infoDescriptionView!=null) {
					infoDescriptionView.setVisibility(View.GONE);
				}
			}
		}
		else if(id==3) { //getting info
			// Id 3 starts the lookup. Live streams query their uri for stream info. Other items
			// read their file tags, from an asset or from a local path.
			if(pendingItem!=null) {
				if(pendingItem.source.isLive()) {
					String currentHtml=pendingItem.uri;
					// A uri that last returned empty info is not fetched again. The dialog opens
					// with title and description only.
					if(!isNewHtml(currentHtml)) {
						showTrackInfo(pendingItem,StreamInfo.empty());
						return;
					}
					final AudioItem item=pendingItem;
					RemoteInfoTask.Listener r=
						new RemoteInfoTask.Listener() {
							@Override
							public void onResult(StreamInfo result) {
								// An empty result remembers the uri, so the next request skips the
								// network and only closes the progress dialog.
								if(result!=StreamInfo.empty()) {
									showTrackInfo(item,result);
								}
								else {
									lastBadHtml=item.uri;
									handler.post(
										new Runnable() {
											@Override
											public void run() {
												removeDialog(3);
											}
										}
									);
								}
							}
							@Override
							public void onError(String url,int code) {
							}
						};
					RemoteInfoTask 	task =new RemoteInfoTask(r);
					metadataTask =task;
					task.execute(currentHtml);
				}
				else {
					final AudioItem item=pendingItem;
					TrackInfoCallback listener=
						new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								// The tags fill the dialog as showTrackInfo fills it for a stream.
								removeDialog(3);
								// A null info closes the progress dialog and opens no info dialog.
								if(info!=null) {
									metadataTask=null;
									pendingItem=null;
									trackInfoTitle=item.title;
									trackInfoShoutcast="";
									trackInfoArtist=info.artist;
									trackInfoAlbum=info.album;
									trackInfoYear=info.year;
									trackInfoDescription=item.description;
									trackInfoScrollY=0;
									showingTrackInfo=true;
									showDialog(2);
								}
							}
						};
					if(item.isAsset()) {
						AssetInfoTask assetMetadataTask=new AssetInfoTask(listener);
						metadataTask=assetMetadataTask;
						try {
							String basename=item.uri;
							String directory=playlist.folder;
							String path=basename;
							// The asset path is folder/uri when the playlist has a folder, for
							// example "audio" and "a.mp3" give "audio/a.mp3". Otherwise the uri
							// alone is used.
							if(directory!=null&&!"".equals(directory)) {
								path=directory+"/"+basename;
							}
							assetMetadataTask.execute(getAssets().openFd(path));
						}
						catch(IOException e) {
							e.printStackTrace();
							metadataTask =null;
							pendingItem=null;
							if(handler!=null) {
								handler.post(
									new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
										}
									}
								);
							}
						}
					}
					else {
						// A non-asset item's uri is passed to the local lookup.
						LocalInfoTask localMetadataTask=new LocalInfoTask(listener);
						metadataTask=localMetadataTask;
						localMetadataTask.execute(item.uri);
					}
				}
			}
			else {
				// With no pending item there is nothing to fetch, so the progress dialog is
				// closed.
				if(handler!=null) {
					handler.post(
						new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						}
					);
				}
			}
		}
	}
}
