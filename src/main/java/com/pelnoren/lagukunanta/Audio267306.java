/*
 * Runs a music player screen. It shows a track list in a RecyclerView and a control bar with play,
 * pause, previous, next, shuffle, repeat, a seek bar, times and a title, and each track has a
 * context menu. Playback runs in a bound AudioService, which this screen commands by starting it
 * with action intents. onStart binds the audio and cache services and registers local receivers
 * for player state, ringtone and playlist-manager broadcasts, and onStop undoes all of it. The
 * playlist is built straight from resource arrays, or, when expandable, comes from a
 * playlist-manager service that loads, expands and saves a JSON file and answers by broadcast.
 * Shuffle and repeat choices persist in shared preferences and are applied to both the local and
 * the service playlist.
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

public class Audio267306 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by every instance of this screen; in this class it is only used by isParentReachable.
	 */
	private static ActivityHelper activityHelper = new ActivityHelper();

	/**
	 * Text shown in the track info dialog. showTrackInfo or the track info callback fills it,
	 * onPrepareDialog reads it, and onSaveInstanceState and onCreate carry it through recreation
	 * so a visible dialog can be rebuilt with the same content.
	 */
	String trackInfoDescription;
	String trackInfoShoutcast;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Vertical scroll of the dialog's description. It is read from the scroll view in
	 * onSaveInstanceState, reapplied by a posted scrollTo in onPrepareDialog, and reset to 0
	 * whenever a new track's info is shown.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	/**
	 * serviceBound becomes true only when onServiceConnected runs. serviceBindRequested marks a
	 * bindService call still in flight, so onStart and playTrackAt do not bind twice. onStop
	 * unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioService audioService;
	/**
	 * Called when the audio service binding completes. It refreshes the controls, reconciles the
	 * two playlists, consumes any pending auto-play request and redraws the shuffle and repeat
	 * indicators. It can run again after each onStart, so every step tolerates an already
	 * configured service.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through a reference whose get() can yield null, which
			// is why the later steps test audioService before using it.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// Redraws the seek bar, times, title and buttons from the service right away, before
			// any state broadcast arrives.
			updateSeekBar();
			// If the service is already paused on this playlist when the binding completes, the
			// blinking current-time display is started here so the paused look appears at once.
			if (audioService != null) {
				boolean samePlaylist = isPlayingCurrentPlaylist();
				if (samePlaylist) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}

			// If the service has a playlist with the same tracks, use it.
			// If it has no playlist or an empty one, give it ours.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist is replaced with this screen's list.
				// startIndex 0 and autoStart false are set together, as playTrackAt also does
				// whenever it hands over a playlist.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else {
					// Adopting the service's own instance means the list and the service share one
					// Playlist object, so both read the same current index and playback state.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Same tracks.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// An explicit "AutoPlayTrack" intent extra wins over the plain auto-play flag.
				// Both are cleared so playback starts only once per launch, even if the service
				// reconnects. As in refreshPlaylistAdapter, it starts only if the service is
				// stopped, or paused on a different playlist.
				boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (mayPlay) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (mayPlay) {
						playTrackAt(0);
					}
					autoPlayOnStart = false;
				}
			}

			// Update shuffle and repeat indicators.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * When the cache service connects, it is pointed at the shared cache file and given this
	 * screen's own cache file name through mergeAndDelete. Then a CacheSyncTask starts to
	 * reconcile each track's cache record with the playlist in the background.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio267306_cache.dat");
			// The task holds the activity in a field instead of using the outer instance. onStop
			// cancels it and clears cacheSyncTask.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio267306.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};
	private AudioCacheController cacheController;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Switches for the context menu entries and the toolbar share item. All start true, and
	 * nothing in this class changes them.
	 */
	private boolean alarmSoundEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean ringtoneEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Each tick flips the current-time view between visible and invisible, which gives the
	 * blinking shown while paused. blinkVisible holds the state to apply on the next tick.
	 * stopBlinking stops the timer and forces the view visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Created at construction on the activity's thread, so runnables posted from the lookup
	 * callbacks run where dialogs may be shown and removed.
	 */
	private final Handler handler = new Handler();
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * refreshNeeded decides whether the refresh menu item is kept. refreshPending remembers a
	 * request to show the refresh spinner that arrived before the menu existed;
	 * onCreateOptionsMenu consumes it.
	 */
	private boolean refreshNeeded;
	private boolean refreshPending;
	private MenuItem refreshMenuItem;
	private boolean retainingConfig;
	/**
	 * Auto-play requests. autoPlayTrack comes from the AutoPlayTrack extra, and -1 means none.
	 * autoPlayOnStart is true only on a fresh launch that did not come from a notification. Both
	 * are consumed by whichever of onServiceConnected and refreshPlaylistAdapter first has both a
	 * playlist and a service.
	 */
	private boolean autoPlayOnStart;
	private int autoPlayTrack = -1;
	private boolean playlistIsExpandable;
	private int rotation = -1;
	/**
	 * The list this screen shows. It is replaced wholesale when the playlist manager reports a
	 * load or an expansion, and it may be swapped for the service's own instance when the service
	 * binds.
	 */
	private Playlist playlist;

	/**
	 * trackInfoTask is the running metadata lookup; cancelling the progress dialog or destroying
	 * the screen cancels it. pendingTrackInfoItem is the track whose info is being fetched and is
	 * saved as a parcelable across recreation. showingTrackInfo tells whether the info dialog is
	 * up.
	 */
	MetadataTask trackInfoTask;
	AudioItem pendingTrackInfoItem;
	boolean showingTrackInfo;
	private View trackInfoView;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private Toast toast = null;
	/**
	 * Starting colours only. applyToolbarTheme recomputes both in onCreate and again whenever a
	 * toolbar swatch arrives.
	 */
	private int iconColor = -536870913;
	private int secondaryIconColor = -536870913;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A pending set-as-sound request. pendingPermissionRequest holds 1, 2 or 3 (ringtone,
	 * notification, alarm) and pendingTrackIndex holds the track. Both are -1 when nothing is
	 * waiting, and every path that ends the permission flow resets them.
	 */
	private int pendingTrackIndex = -1;
	private int pendingPermissionRequest = -1;
	int appNameId = -1;
	/**
	 * URL of the last live stream whose remote info lookup failed. hasChangedHtml reads it to skip
	 * a repeat lookup of the same URL, and it is saved across recreation.
	 */
	volatile String lastBadHtml;

	/**
	 * Handles the control bar buttons. Play and pause are forwarded to the service. Previous and
	 * next depend on whether the service is playing this list. The two indicators cycle the
	 * shuffle and repeat modes and show a toast each time.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Play always hands this screen's playlist to the service and asks it to start
					// at the list's current index. Without a playlist the index is 0.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.pelnoren.lagukunanta.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.pelnoren.lagukunanta.extra.PLAYER_TYPE", 0);
					startService(playIntent);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				// Previous and next go through the service only while it plays this playlist.
				// Otherwise they just move the local cursor and redraw the list, so no playback
				// starts.
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.PlaybackMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.PlaybackMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.PlaybackMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.PlaybackMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. For
				// example, two taps from OFF reach ALL_TRACKS.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Asks the playlist manager service to read the saved JSON playlist. stalePeriod is the
	 * maximum age in milliseconds: a day (86,400,000) from onRestart and usually from onCreate.
	 * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long stalePeriod) {
		// Set up to load the saved playlist.
		String filePath = "Audio267306_playlist.json";
		Intent loadIntent = new Intent("com.pelnoren.lagukunanta.Audio267306.PlaylistManager.action.LOAD", null, this, Audio267306_PlaylistManager.class);
		loadIntent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.FILENAME", filePath);
		loadIntent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.MAX_AGE_MILLISECS", stalePeriod);
		startService(loadIntent);
	}

	/**
	 * Builds a template playlist that carries only the key, the current modes and the owner class
	 * name, unlike the resource-built list in onCreate. It then asks the manager to expand it from
	 * the four resource arrays and save the result to the JSON file. The refresh spinner stays up
	 * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.pelnoren.lagukunanta.Audio267306.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio267306_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio267306/playlist_749967_495624_267306";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.playbackMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist templatePlaylist = expander.build();
		// The template is handed over through setCurrentPlaylist, not the intent, which carries
		// only resource ids, the file name and the save flag.
		Audio267306_PlaylistManager.setCurrentPlaylist(templatePlaylist);
		expandIntent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.FILES_RES_ID", R.array.Audio267306_track_files);
		expandIntent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio267306_track_titles);
		expandIntent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio267306_track_descriptions);
		expandIntent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio267306_track_types);
		String filePath = "Audio267306_playlist.json";
		expandIntent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.FILENAME", filePath);
		expandIntent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshIndicator();
	}

	/**
	 * Uses the same handover as expandPlaylist: the current playlist goes into the manager's slot,
	 * and a SAVE intent names the JSON file. It is called from onStop, unless a save is already
	 * running, and after every PLAYLIST_LOADED.
	 */
	private void savePlaylist() {
		String filePath = "Audio267306_playlist.json";

		Intent saveIntent = new Intent("com.pelnoren.lagukunanta.Audio267306.PlaylistManager.action.SAVE", null, this, Audio267306_PlaylistManager.class);
		saveIntent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.FILENAME", filePath);
		Audio267306_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Attaches or updates the list adapter, scrolls to the row saved by savePlaylistState (default
	 * 0), then consumes any pending auto-play request. It returns early before onCreate has found
	 * the RecyclerView.
	 */
	private void refreshPlaylistAdapter() {
		// Attach the list adapter, creating it if necessary.
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			// The adapter receives this activity as context, as track click listener and as
			// context-menu listener.
			adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio267306);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter listAdapter = (AudioListAdapter) adapter;
			if (listAdapter != null) {
				listAdapter.setPlaylist(playlist);
			}
		}

		// Restore position in list, if possible.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto-play here only starts if the service is stopped or paused on a different
		// playlist. Something already playing from this list is not interrupted. Either way the
		// request is consumed.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayOnStart = false;
			} else if (autoPlayOnStart) {
				boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
					playTrackAt(0);
				}
				autoPlayOnStart = false;
			}
		}
	}

	/**
	 * Moves the local cursor to i. Then, only when the adapter has an item at i and the service is
	 * known, it hands the playlist to the service and sends a play intent for i. If no binding is
	 * active, it binds with the same intent; otherwise it refreshes the seek bar at once.
	 */
	private void playTrackAt(int i) {
		if (playlist != null) {
			playlist.setCurrentIndex(i);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(i) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.pelnoren.lagukunanta.extra.TRACK_INDEX", i);
				startService(playIntent);
				// Clearing trackTitleView makes setTrackTitle look the view up again, and it makes
				// updateSeekBar rewrite the title from the service's now-playing text.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Stores the list scroll position, the playlist's playback state name and its current index in
	 * this activity's private preferences. NO_POSITION, for example when no row is fully visible,
	 * is stored as 0. Of these values, only listIndex is read back in this class.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Request code 50 is the write-settings screen opened by handleWriteSettingsPermission. On
	 * return, the grant is re-checked with canWriteSettings instead of being read from resultCode.
	 * If it was granted, the stored request continues into the storage permission step; otherwise
	 * the pending pair is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
						handleSetAsPermission(pendingPermissionRequest, pendingTrackIndex);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String label = getString(R.string.Audio267306_activity_title);
		return label;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Loads the content ad into the same layout slot that onCreate filled, once the base class
	 * reports that delayed ads may load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Sets up the screen. It inflates the controls, wires the buttons, creates the list, restores
	 * saved state, decides on auto-play and chooses how the playlist is obtained. Binding to
	 * services happens later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio267306_activity_title);
		// The control bar is inflated from a ViewStub. With setInflatedId(NO_ID), the inflated
		// root keeps the id from its own layout instead of taking the stub's.
		final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View result = controlsStub.inflate();
			if (result == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		// Buttons are looked up after inflation, and any missing view is skipped rather than
		// wired.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the app name id as not yet resolved.
		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			// Restore settings from previous incarnation.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			// Keys here must match those written in onSaveInstanceState, including the spelling
			// LastBad7Html.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				// We may also need to show the progress dialog.
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		boolean autoPlay = false;
		Intent intent = getIntent();
		if (intent != null) {
			// autoPlayTrack is read on every launch, so an explicit track request still applies
			// even when autoPlayOnStart ends up false.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play only on a fresh launch: a recreated activity, or one opened from the playback
		// notification, does not start playback by itself.
		autoPlay = savedInstanceState == null && !fromNotification;
		autoPlayOnStart = autoPlay;

		// When the manager is not already loading, the source is chosen here. An expandable
		// playlist is loaded from file, and a NOT_LOADED reply triggers expansion. Otherwise a
		// simple playlist is built directly from the resource arrays and shown at once.
		if (!Audio267306_PlaylistManager.isLoading(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio267306_track_types, R.array.Audio267306_track_files);
			if (playlistIsExpandable) {
				refreshNeeded = true;
				long stalePeriod = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || trackInfoPending) {
					// Load regardless of age while the track info dialog is shown or pending.
					stalePeriod = 0;
				}
				loadPlaylist(stalePeriod);
			} else {
				// Set up to use a simple playlist.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = "Audio267306/playlist_749967_495624_267306";
				builder = builder.withResources(this, R.array.Audio267306_track_files, R.array.Audio267306_track_titles, R.array.Audio267306_track_descriptions, R.array.Audio267306_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.playbackMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();

				// Attach the list adapter, creating it if necessary.
				refreshPlaylistAdapter();
			}
		} else {
			// A load is already in flight, so its broadcast will deliver the playlist. Only the
			// flags are set, plus the spinner if an expansion is running.
			if (savedInstanceState == null) {
				// Starting fresh, so check whether the playlist is expandable.
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio267306_track_types, R.array.Audio267306_track_files);
				refreshNeeded = playlistIsExpandable;
			}
			if (Audio267306_PlaylistManager.isExpanding(this)) {
				// Indicate that something is happening.
				showRefreshIndicator();
			}
		}

		// Allow volume to be controlled using hardware volume keys.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load an ad into the content ad layout, if appropriate.
		AdHelper.loadContentAd(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));

		// Figure out default rotation for this device
		WindowManager windowService = (WindowManager) getSystemService(WINDOW_SERVICE);
		// rotation stays -1 when there is no default display.
		Display display = windowService.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// An accent of -1 means no swatch yet, so the icon colours come from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * Group ids come from onCreateTrackContextMenu, and item ids are track indexes. 6 is track
	 * info; 1, 2 and 3 set a ringtone, notification or alarm sound; 4 is share; 14 plays, 15
	 * resumes, 16 pauses, 17 stops, 18 rewinds; 11 downloads and plays, 12 downloads, 13 cancels a
	 * download, 19 deletes a download. A known group returns true unless noted, and an unknown
	 * group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() != -1) {
			Intent intent = null;
			int itemId = item.getItemId();
			AudioItem audioItem = null;

			switch (item.getGroupId()) {
				case 6:
					if (playlist != null) {
						// Only the progress dialog is shown here. onPrepareDialog for
						// GETTING_TRACK_INFO_ID then starts the lookup for pendingTrackInfoItem.
						audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							// Show the track info once it has been loaded.
							pendingTrackInfoItem = audioItem;
							showDialog(GETTING_TRACK_INFO_ID);
						}
					}
					break;
				case 1:
					// Setting a system sound needs two grants: write-settings first, through the
					// system settings screen, then storage, which handleSetAsPermission requests.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							handleSetAsPermission(1, itemId);
						} else {
							handleWriteSettingsPermission(1, itemId);
						}
					}
					break;
				case 2:
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							handleSetAsPermission(2, itemId);
						} else {
							handleWriteSettingsPermission(2, itemId);
						}
					}
					break;
				case 3:
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							handleSetAsPermission(3, itemId);
						} else {
							handleWriteSettingsPermission(3, itemId);
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem playlistItem = playlist.getItem(itemId);
							if (playlistItem != null) {
								String nowPlaying = buildNowPlayingText(playlistItem);
								if (nowPlaying.length() == 0) {
									String appName = AppInfo.getName(this, appNameId);
									nowPlaying = getString(R.string.listening_to, appName);
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;
				case 15:
					// Resume and play both go through playTrackAt, which sends a play intent for
					// this index.
					playTrackAt(itemId);
					break;
				case 14:
					playTrackAt(itemId);
					break;
				case 11:
					// Download and play, for a cacheable, non-live track. A play intent for this
					// track also carries the playlist id, the manager's action prefix, an optional
					// title and a pending load intent for the saved JSON. It is wrapped in an
					// immutable PendingIntent and passed along with the download request.
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(itemId);
						if (currentItem != null) {
							if (currentItem.isCacheable()) {
								boolean isLive = currentItem.source.isLive();
								if (!isLive) {
									// Each PendingIntent gets its own request code from
									// NotificationIds, so one built for another track is not
									// reused in place of this one.
									int requestCode = NotificationIds.nextId();
									String notificationTitle = currentItem.title;
									Intent actionIntent = new Intent("com.pelnoren.lagukunanta.audio.action.PLAY", null, this, AudioService.class);
									actionIntent.putExtra("com.pelnoren.lagukunanta.extra.TRACK_INDEX", itemId);
									actionIntent.putExtra("com.pelnoren.lagukunanta.extra.PLAYER_TYPE", 0);
									if (playlist != null) {
										actionIntent.putExtra("com.pelnoren.lagukunanta.extra.PLAYLIST_ID", playlist.id);
									}
									actionIntent.putExtra("com.pelnoren.lagukunanta.extra.PLAYLIST_MANAGER_PREFIX", Audio267306_PlaylistManager.getActionPrefix());
									if (notificationTitle != null && !notificationTitle.isEmpty()) {
										actionIntent.putExtra("com.pelnoren.lagukunanta.extra.TITLE", notificationTitle);
									}
									Intent loadIntent = Audio267306_PlaylistManager.createLoadIntent(this, "Audio267306_playlist.json");
									actionIntent.putExtra("com.pelnoren.lagukunanta.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
									PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, actionIntent, PendingIntent.FLAG_IMMUTABLE);
									if (pendingIntent != null) {
										// The bound cache service takes the download directly.
										// When the service is unbound, a DOWNLOAD intent with
										// AUTOPLAY true carries the same PendingIntent instead.
										if (audioCacheService != null) {
											audioCacheService.enqueueDownload(currentItem.uri, false, true, pendingIntent);
										} else {
											Intent downloadIntent = new Intent("com.pelnoren.lagukunanta.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.pelnoren.lagukunanta.extra.FROM_URI", currentItem.uri);
											downloadIntent.putExtra("com.pelnoren.lagukunanta.extra.AUTOPLAY", true);
											downloadIntent.putExtra("com.pelnoren.lagukunanta.extra.AUTOPLAY_INTENT", pendingIntent);
											startService(downloadIntent);
										}
									} else {
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
										return true;
									}
								}
							}
						}
					}
					break;
				case 12:
					// Download only: the same conditions as above, with no play intent. The
					// unbound path sends AUTOPLAY false.
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(itemId);
						if (currentItem != null) {
							if (currentItem.isCacheable()) {
								boolean isLive = currentItem.source.isLive();
								if (!isLive) {
									if (audioCacheService != null) {
										audioCacheService.download(currentItem.uri);
									} else {
										Intent downloadIntent = new Intent("com.pelnoren.lagukunanta.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.pelnoren.lagukunanta.extra.FROM_URI", currentItem.uri);
										downloadIntent.putExtra("com.pelnoren.lagukunanta.extra.AUTOPLAY", false);
										startService(downloadIntent);
									}
									return true;
								}
							}
						}
					}
					break;
				case 13:
					// Cancelling needs the bound cache service. Without it the case falls through
					// and still returns true.
					if (playlist != null && audioCacheService != null) {
						AudioItem currentItem = playlist.getItem(itemId);
						if (currentItem != null) {
							audioCacheService.cancelDownload(currentItem.uri);
							return true;
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(itemId);
						if (currentItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCached(currentItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.pelnoren.lagukunanta.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.pelnoren.lagukunanta.extra.FROM_URI", currentItem.uri);
								startService(deleteIntent);
							}
							return true;
						}
					}
					break;
				case 16:
					// Pause and stop act only when the service plays this playlist and this row is
					// its current track.
					if (audioService != null && playlist != null) {
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
						if (isCurrent) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
							return true;
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
						if (isCurrent) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
							return true;
						}
					}
					break;
				case 18:
					// Rewind. For the track now playing, it seeks to 0 and clears the stored
					// progress. For any other track only the stored progress is cleared, and that
					// needs the cache service. The list is redrawn after a change so the rows
					// reflect the reset.
					if (audioService != null && playlist != null) {
						boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
						boolean progressChanged = false;
						if (isCurrent) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
							}
							progressChanged = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
								progressChanged = true;
							}
						}
						if (progressChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the two managed dialogs. TRACK_INFO_ID wraps a view that onPrepareDialog fills each
	 * time. GETTING_TRACK_INFO_ID is an indeterminate progress dialog, and cancelling it aborts
	 * the lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case TRACK_INFO_ID:
				// trackInfoView is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder = builder.a().setView(trackInfoView).setPositiveButton(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Closing by button or by cancel clears showingTrackInfo, so the dialog is
						// not treated as open when state is saved.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				return builder.create();
			case GETTING_TRACK_INFO_ID:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// removeDialog discards the managed instance, so the next showDialog
						// builds a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_ID);
						}
					}
				});
				return progressDialog;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Share is always shown as an action while shareActionEnabled is set. The refresh item is kept
	 * only when refreshNeeded, and a spinner request parked in refreshPending before the menu
	 * existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshIndicator();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * For TRACK_INFO_ID, fills the dialog from the trackInfo fields. For GETTING_TRACK_INFO_ID,
	 * starts the lookup. Every lookup ends in showTrackInfo or in the TrackInfoCallback, and each
	 * of those removes the progress dialog and shows TRACK_INFO_ID.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_ID:
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						// The title falls back to a no-title string. Each of artist, album, year,
						// stream and description then shows its heading, line and text only when
						// non-empty, and otherwise hides all three.
						TextView type = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (type != null) {
							String title = trackInfoTitle;
							if (title == null || title.length() <= 0) {
								title = getString(R.string.track_has_no_title);
							}
							type.setText(title);
						}
						// type and separator are reused for each field's text view and line view
						// in turn.
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View separator = trackInfoView.findViewById(R.id.artist_line);
						type = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (separator != null) {
								separator.setVisibility(View.VISIBLE);
							}
							if (type != null) {
								type.setText(trackInfoArtist);
								type.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}
							if (separator != null) {
								separator.setVisibility(View.GONE);
							}
							if (type != null) {
								type.setVisibility(View.GONE);
							}
						}
						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						separator = trackInfoView.findViewById(R.id.album_line);
						type = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (separator != null) {
								separator.setVisibility(View.VISIBLE);
							}
							if (type != null) {
								type.setText(trackInfoAlbum);
								type.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
							if (separator != null) {
								separator.setVisibility(View.GONE);
							}
							if (type != null) {
								type.setVisibility(View.GONE);
							}
						}
						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						separator = trackInfoView.findViewById(R.id.year_line);
						type = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (separator != null) {
								separator.setVisibility(View.VISIBLE);
							}
							if (type != null) {
								type.setText(trackInfoYear);
								type.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
							if (separator != null) {
								separator.setVisibility(View.GONE);
							}
							if (type != null) {
								type.setVisibility(View.GONE);
							}
						}
						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						separator = trackInfoView.findViewById(R.id.shoutcast_line);
						type = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (separator != null) {
								separator.setVisibility(View.VISIBLE);
							}
							if (type != null) {
								type.setText(trackInfoShoutcast);
								type.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (separator != null) {
								separator.setVisibility(View.GONE);
							}
							if (type != null) {
								type.setVisibility(View.GONE);
							}
						}
						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						separator = trackInfoView.findViewById(R.id.description_line);
						type = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (separator != null) {
								separator.setVisibility(View.VISIBLE);
							}
							if (type != null) {
								type.setText(trackInfoDescription);
								type.setVisibility(View.VISIBLE);
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// The scroll is posted so it runs after the newly set text has
									// been laid out.
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.GONE);
							}
							if (separator != null) {
								separator.setVisibility(View.GONE);
							}
							if (type != null) {
								type.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case GETTING_TRACK_INFO_ID:
				final AudioItem currentTrack = pendingTrackInfoItem;
				if (currentTrack != null) {
					// A live stream queries remote info unless its URL is null or is the last one
					// that failed, as decided by hasChangedHtml.
					if (currentTrack.source.isLive()) {
						if (hasChangedHtml(currentTrack.uri)) {
							// Get stream info from Shoutcast server.
							RemoteInfoTask.Listener callback = new RemoteInfoTask.Listener() {
								@Override
								public void onError(String url, int code) {
									// A failed lookup records the URL as failed, so the next request
									// for it skips the network lookup.
									lastBadHtml = url;
								}

								@Override
								public void onResult(StreamInfo info) {
									showTrackInfo(currentTrack, info);
								}
							};
							RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
							trackInfoTask = remoteTask;
							remoteTask.execute(currentTrack.uri);
						} else {
							// This URL failed before, so show the dialog without stream info.
							showTrackInfo(currentTrack, StreamInfo.empty());
						}
					} else {
						// A non-live track reads tags from the file. The callback clears the task
						// fields and posts the dialog switch to the handler. Without tags, the
						// item's own title is used and artist, album and year are blank.
						TrackInfoCallback callback = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(final TrackInfo info) {
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(GETTING_TRACK_INFO_ID);
											if (info != null) {
												trackInfoTitle = info.title;
												trackInfoArtist = info.artist;
												trackInfoAlbum = info.album;
												trackInfoYear = info.year;
												trackInfoDescription = currentTrack.description;
											} else {
												trackInfoTitle = currentTrack.title;
												trackInfoArtist = "";
												trackInfoAlbum = "";
												trackInfoYear = "";
												trackInfoDescription = currentTrack.description;
											}
											trackInfoShoutcast = "";
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(TRACK_INFO_ID);
										}
									});
								}
							}
						};
						if (currentTrack.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;
							try {
								String currentUri = currentTrack.uri;
								// An asset track is opened through the AssetManager with the
								// playlist folder prefixed when set. For example, folder music and
								// uri a.mp3 open music/a.mp3.
								String folder = playlist.folder;
								if (folder != null && !"".equals(folder)) {
									currentUri = folder + "/" + currentUri;
								}
								AssetFileDescriptor afd = getAssets().openFd(currentUri);
								assetTask.execute(afd);
							} catch (IOException e) {
								// If the asset cannot be opened, the dialog still appears, showing
								// the item's title and description.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(currentTrack, StreamInfo.empty());
										}
									});
								}
							}
						} else {
							LocalInfoTask localTask = new LocalInfoTask(callback);
							trackInfoTask = localTask;
							localTask.execute(currentTrack.uri);
						}
					}
				} else {
					// With no pending item, the progress dialog is removed and an error toast is
					// shown.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(GETTING_TRACK_INFO_ID);
								Toast.makeText(Audio267306.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Clears the pending lookup, then replaces the progress dialog with the info dialog on the
	 * handler's thread. With stream info, the title becomes the track title, a blank line and the
	 * song title, for example Radio X, blank line, Song Y. The stream text then lists status,
	 * listeners, peak, maximum and bitrate, one per line.
	 */
	private void showTrackInfo(final AudioItem currentTrack, final StreamInfo info) {
		// Display information about the selected stream.
		pendingTrackInfoItem = null;
		trackInfoTask = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_ID);
					String shoutcastInfo = "";
					// info is compared by reference with StreamInfo.empty(); when it matches, only
					// the title and description are filled.
					if (info != null && info != StreamInfo.empty()) {
						// Stream info is available.
						String lineSeparator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = currentTrack.title + lineSeparator + lineSeparator + info.getSongTitle();
						} else {
							trackInfoTitle = currentTrack.title;
						}
						// Build text describing the stream status.
						StringBuilder statusBuilder = new StringBuilder();
						// A non-zero status is reported as online, and zero as offline.
						statusBuilder.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						statusBuilder.append(lineSeparator);
						statusBuilder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
						statusBuilder.append(lineSeparator);
						statusBuilder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						statusBuilder.append(lineSeparator);
						statusBuilder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
						statusBuilder.append(lineSeparator);
						statusBuilder.append(getString(R.string.metadata_bitrate, info.bitrate));
						shoutcastInfo = statusBuilder.toString();
					} else {
						trackInfoTitle = currentTrack.title;
					}
					// Show Shoutcast stream metadata.
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = currentTrack.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_ID);
				}
			});
		}
	}

	/**
	 * Cancels any running lookup and drops the service reference. Unbinding already happened in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Saves the list position on every pause so refreshPlaylistAdapter can restore it later.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingConfig = false;
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mode = menu.findItem(R.id.shuffle_mode);
		if (mode != null) {
			SubMenu modeMenu = mode.getSubMenu();
			if (modeMenu != null) {
				Playlist.PlaybackMode shuffleMode = getShuffleMode();
				int modeItemId = shuffleMode == Playlist.PlaybackMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				mode = modeMenu.findItem(modeItemId);
				if (mode != null) {
					mode.setChecked(true);
				}
			}
		}
		mode = menu.findItem(R.id.repeat_mode);
		if (mode != null) {
			SubMenu modeMenu = mode.getSubMenu();
			if (modeMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int modeItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						modeItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						modeItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeItemId = R.id.repeat_mode_all;
						break;
				}
				mode = modeMenu.findItem(modeItemId);
				if (mode != null) {
					mode.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 match the context-menu group ids. pendingTrackIndex holds the
	 * track index here.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only a first grant result of GRANTED sets the sound. Denied or empty results, like any
		// other request code after the superclass runs, just end with the pending pair cleared
		// below.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For an expandable playlist, follows the manager's last status. EXPANDED triggers a new
	 * expansion, and SAVED triggers a reload of the file if it is younger than a day. Any other
	 * status does nothing here.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistIsExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus status = Audio267306_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long stalePeriod = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(stalePeriod);
			}
		}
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
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save settings describing how to restore this activity's state.
		super.onSaveInstanceState(outState);
		// The item is saved only while a lookup is pending. onCreate treats its presence as a
		// reason to load the playlist regardless of age.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the live view only while the dialog shows. Otherwise no
		// TrackInfoScrollY is written, and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service once per start cycle, guarded by the two flags. It binds the cache
	 * service every time and registers the three local receivers only if onStop has cleared them.
	 * It ends with updateSeekBar, which shows no track until the service connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// The START intent only identifies the service here; bindService does not deliver it as a
		// start command.
		if (!serviceBound) {
			if (!serviceBindRequested) {
				serviceBindRequested = true;
				Intent startIntent = new Intent("com.pelnoren.lagukunanta.audio.action.START", null, this, AudioService.class);
				startIntent.putExtra("com.pelnoren.lagukunanta.extra.PLAYER_TYPE", 0);
				bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
			}
		}
		// Bound on every start and unbound on every stop, so the two calls stay paired.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.pelnoren.lagukunanta.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.pelnoren.lagukunanta.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.pelnoren.lagukunanta.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.pelnoren.lagukunanta.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.pelnoren.lagukunanta.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.pelnoren.lagukunanta.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.pelnoren.lagukunanta.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.pelnoren.lagukunanta.Audio267306.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.pelnoren.lagukunanta.Audio267306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.pelnoren.lagukunanta.Audio267306.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.pelnoren.lagukunanta.Audio267306.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.pelnoren.lagukunanta.Audio267306.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio267306.PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Looks up the seek bar again and redraws the whole control bar. Without a service, or while
	 * the service plays another playlist, everything resets to 0:00 and no track. Otherwise the
	 * bar's max is the duration, and the position and times come from the service.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced by the service's now-playing text only when the view
					// was dropped, the text is unset, or it reads no track.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					final int currentPosition = audioService.getPosition();
					// A position or duration of -1 from the service is shown as 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);

						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// progressUpdater then re-posts itself every 1000 ms while the service
						// plays.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A fresh listener is set on every call. Only touch changes seek, and only while
				// this playlist is the one playing, though the time label follows the thumb either
				// way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
						if (fromTouch && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));

						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless a save is running, cancels the cache
	 * sync, unbinds both services, unregisters the receivers and hides the spinner. It also
	 * forgets the cached title and seek bar views so later calls look them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistIsExpandable && !Audio267306_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the audio service while in the background.
		if (serviceBound || serviceBindRequested) {
			// Unbinding also covers the case where a bind was only requested and has not connected
			// yet.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		unbindService(cacheServiceConnection);
		cacheServiceBound = false;
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshIndicator();
	}

	/**
	 * Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onTrackClick(final int i) {
		if (i < 0) {
			return;
		}
		playTrackAt(i);
	}

	/**
	 * Builds the context menu from the track and from the current service and cache state. Every
	 * entry uses the track index as item id and an action code as group id, which
	 * onContextItemSelected decodes.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		// Build the context menu for a track.
		if (playlist != null && playlist.isValidIndex(index)) {
			// The player actions appear only for the service's current track of this playlist:
			// resume or pause depending on state, plus stop and rewind. Any other row gets play.
			final AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				// Another row can be played; the player's current track resumed or paused, stopped
				// and rewound.
				if (isPlayingCurrentPlaylist() && audioService.hasTrack() && playlist.isCurrentIndex(index)) {
					if (audioService.isPaused()) {
						menu.add(15, index, 0, R.string.audio_context_menu_resume);
					} else {
						menu.add(16, index, 0, R.string.audio_context_menu_pause);
					}
					menu.add(17, index, 0, R.string.audio_context_menu_stop);
					menu.add(18, index, 0, R.string.audio_context_menu_rewind);
				} else {
					menu.add(14, index, 0, R.string.audio_context_menu_play);
				}
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only when hasTelephony reports a phone radio.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
			// A remote file can be downloaded (and played) while the cache has no copy, cancelled
			// while it is fetched, and its copy deleted.
			if (item != null && item.isCacheable()) {
				// Without a bound cache service, the track is treated as uncached through
				// CacheItem.empty(), so it gets the two download entries.
				CacheItem cached = audioCacheService != null ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
				if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
				} else if (cached.pinned) {
					menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
				} else {
					menu.add(11, index, 0, R.string.audio_context_menu_download_play);
					menu.add(12, index, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	/**
	 * Reacts to the service's local broadcasts, but only while the service plays this screen's
	 * playlist. State changes reset or refresh the controls and redraw the list, position changes
	 * move the seek bar, now-playing text updates the title, and errors replace the title with the
	 * message.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			boolean samePlaylist = isPlayingCurrentPlaylist();
			if (!samePlaylist) {
				// Ignore updates pertaining to a different playlist.
				return;
			}
			if ("com.pelnoren.lagukunanta.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.pelnoren.lagukunanta.extra.STATE");
				// valueOf throws if the state extra is missing or is not a PlaybackState name.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// Stopped clears the title unless it already reads no track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						// Blink current time display.
						updatePlayPauseButtons(false);
						// Paused starts the blinking current time; Playing and Preparing stop it.
						if (blinker != null) {
							blinker.start();
						}
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.pelnoren.lagukunanta.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int newPosition = intent.getIntExtra("com.pelnoren.lagukunanta.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTimeText(TimeFormatter.format(newPosition));
				}
			} else if ("com.pelnoren.lagukunanta.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.pelnoren.lagukunanta.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// While the service is stopped, new non-empty text is blanked unless the title
					// already reads no track.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.pelnoren.lagukunanta.broadcast.TRACK_CHANGED".equals(action)) {
				// No current implementation.
			} else if ("com.pelnoren.lagukunanta.broadcast.ERROR".equals(action)) {
				final String error = intent.getStringExtra("com.pelnoren.lagukunanta.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.pelnoren.lagukunanta.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// No current implementation.
			} else if ("com.pelnoren.lagukunanta.SetRingtoneService.ERROR".equals(action)) {
				// No current implementation.
			}
		}
	}

	/**
	 * Expands the refresh item's action view as a busy indicator. If the menu is not built yet,
	 * the request is parked in refreshPending for onCreateOptionsMenu.
	 */
	private void showRefreshIndicator() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * refreshPending is cleared in both cases, so a hide always cancels a parked show.
	 */
	private void hideRefreshIndicator() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}

	private void syncServicePlaylist(Playlist updatedPlaylist) {
		// Hand the new playlist to the service, keeping its current track if the tracks match.
		if (audioService != null && updatedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// If the service holds a playlist equal to the current local one, no remapping
				// happens. If it holds a playlist that is not the same as the new one, the method
				// returns without touching the service.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(updatedPlaylist)) {
						return;
					}
					int serviceIndex = servicePlaylist.getCurrentIndex();
					// This runs when the service playlist's cursor is -1 or does not point at the
					// item the service is playing in the new list. The new index is then found by
					// item identity first and by URL second, and stays -1 when neither is found.
					if (serviceIndex == -1 || !AudioItem.areSame(updatedPlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							// The current track is looked up by item first, then by URI. For
							// example, the service plays item X, which sits at index 5 of the new
							// list, so 5 becomes current; if X is absent, the index stays -1 and
							// the cursor is left unchanged.
							serviceIndex = updatedPlaylist.indexOf(currentTrack);
							if (serviceIndex == -1) {
								serviceIndex = updatedPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							serviceIndex = -1;
						}
					}
					if (updatedPlaylist.isValidIndex(serviceIndex)) {
						updatedPlaylist.setCurrentIndex(serviceIndex);
					}
				}
				// The new list takes the service's playback state before the handover.
				updatedPlaylist.playbackState = audioService.getState();
			}
			// With no service playlist, updatedPlaylist is handed over unchanged.
			audioService.setPlaylist(updatedPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Handles the manager's results. LOADED and EXPANDED replace the local playlist with the
	 * manager's current one, keep the stored modes, sync it to the service and refresh the list.
	 * NOT_LOADED starts an expansion. ERROR with status ERROR_EXPANDING hides the spinner, and
	 * SAVED is ignored.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.pelnoren.lagukunanta.Audio267306.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist existingPlaylist = playlist;
				// samePlaylist is computed against the old list before it is replaced. It is true
				// when the service has no playlist or shares the old one, in which case the
				// service also takes the new list.
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(existingPlaylist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackMode shuffleMode = getShuffleMode();

				// Use this playlist for our list.
				Playlist updatedPlaylist = Audio267306_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();

					// Update shuffle and repeat indicators.
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// LOADED saves the list again. EXPANDED does not, because expandPlaylist
					// already asked the manager to save after expanding.
					savePlaylist();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null) {
						boolean samePlaylistNowPlaying = isPlayingCurrentPlaylist();
						if (samePlaylistNowPlaying) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.pelnoren.lagukunanta.Audio267306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.pelnoren.lagukunanta.Audio267306.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				Playlist existingPlaylist = playlist;
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(existingPlaylist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackMode shuffleMode = getShuffleMode();

				// Use this playlist for our list.
				Playlist updatedPlaylist = Audio267306_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();

					// Update shuffle and repeat indicators.
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner is hidden after an expansion even when no playlist came back.
				hideRefreshIndicator();
			} else if (!"com.pelnoren.lagukunanta.Audio267306.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.pelnoren.lagukunanta.Audio267306.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshIndicator();
							break;
					}
				}
			}
		}
	}

	/**
	 * Shuffle items leave handled false, so they also reach the superclass. The other handled
	 * items return true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent = null;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.PlaybackMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.PlaybackMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.share:
				// Share the currently playing song.
				String nowPlaying = "";
				// With a track loaded, the text is listening_to with the now-playing text,
				// followed by the item's URI. Otherwise it is built from the list's current item.
				// With nothing at all, it names the app.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUri()) {
						// Append the URL for the media.
						if (nowPlaying.length() > 0) {
							nowPlaying = nowPlaying + " ";
						}
						nowPlaying = nowPlaying + currentItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						nowPlaying = buildNowPlayingText(currentItem);
					}
				}
				if (nowPlaying.length() == 0) {
					String appName = AppInfo.getName(this, appNameId);
					nowPlaying = getString(R.string.listening_to, appName);
				}
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first so refreshPlaylistAdapter restores it when
				// the expanded list arrives.
				savePlaylistState();
				expandPlaylist();
				handled = true;
				break;
		}
		return !handled ? super.onOptionsItemSelected(item) : true;
	}

	/**
	 * The check used throughout to decide whether service events and controls apply to this
	 * screen: the service is known, a playlist exists, and both are the same playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Pulls the position from the service once a second while it plays. It stops re-posting when
	 * playback stops, when the service reference is null, or when onStop has cleared seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar == null) {
					return;
				}
				final int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Needs both the timer and a resolved time view; before setCurrentTimeText has found the view,
	 * nothing happens.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * requestCode (1, 2 or 3) picks ringtone, notification or alarm. trackIndex is the track index
	 * chosen in the context menu. Both are kept in the pending fields until the permission result
	 * arrives.
	 */
	private void handleSetAsPermission(final int requestCode, final int trackIndex) {
		// Storage permission flow. If not granted, it asks directly, or after an explanation
		// dialog when the system says one is due, and the answer returns through
		// onRequestPermissionsResult with the same 1 to 3 code. If already granted, the sound is
		// set at once and the pending pair cleared.
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								// pendingPermissionRequest equals requestCode at this point,
								// because it was stored on entry.
								ActivityCompat.requestPermissions(Audio267306.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest
								);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission granted.
			switch (requestCode) {
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * A toolbar colour of -1 leaves the control bar's background unchanged. Icons are recoloured
	 * with the accent in every case.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarTheme(accentColor);
	}

	private int toolbarColor;

	/**
	 * Main controls and text use iconColor. Shuffle and repeat start in an inactive shade that
	 * ThemeUtils derives from it, and the indicator update methods switch an indicator to
	 * iconColor when its mode is on.
	 */
	private void applyToolbarTheme(int accentColor) {
		if (accentColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				iconColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			iconColor = accentColor;
		}

		// When the toolbar theme attribute resolves to 0, the inactive shade equals iconColor.
		secondaryIconColor = iconColor;
		int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
		}
		ImageView img;
		img = (ImageView) findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(iconColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(iconColor);
		}
		img = (ImageView) findViewById(R.id.prev);
		if (img != null) {
			img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.next);
		if (img != null) {
			img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.indicator_shuffle);
		if (img != null) {
			img.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.indicator_repeat);
		if (img != null) {
			img.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(iconColor);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Before API 23 there is no runtime check, so it reports true.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Stores the request, then after confirmation opens the system write-settings screen for this
	 * package. onActivityResult with code 50 continues the request. A negative answer or a cancel
	 * clears it.
	 */
	private void handleWriteSettingsPermission(final int requestCode, final int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse("package:com.pelnoren.lagukunanta"));
						startActivityForResult(permissionIntent, 50);
						break;
					case Dialog.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the track is not a live stream, and, for ringtones, that there is a phone radio. Then it
	 * passes the item, the playlist folder and the sound type to SetRingtoneService. Each failed
	 * check shows a toast instead.
	 */
	private void setAsSound(final int track, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(track)) {
					item = playlist.getItem(track);
				}
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.pelnoren.lagukunanta.SetRingtoneService.AUDIO_ITEM", item);
					ringtoneIntent.putExtra("com.pelnoren.lagukunanta.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.pelnoren.lagukunanta.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(ringtoneIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int soundTypeId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				soundTypeId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(soundTypeId);
	}

	/**
	 * True when url is non-null and differs from the last failed lookup. For example, after a
	 * failure on A, A gives false and B gives true.
	 */
	private boolean hasChangedHtml(String url) {
		if (url == null || url.equals(lastBadHtml)) {
			return false;
		}
		return true;
	}

	/**
	 * Needs the bound cache service to turn the stored file name into a path. Null or empty names
	 * count as missing.
	 */
	private boolean isCachedFileAvailable(String path) {
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachePath(path)).exists();
	}

	/**
	 * Only a reported PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager counts as
	 * having one.
	 */
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}

		return true;
	}

	/**
	 * One listener serves both buttons, and callers tell them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(listener).setNegativeButton(listener).setOnCancelListener(cancelListener).create();
		dialog.show();
	}

	/**
	 * Reuses a single Toast, so a new message replaces the text of the one already shown.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The preference wins and defaults to OFF, so the playlist and service fallbacks apply only
	 * when preferences are unavailable. valueOf throws if a stored name is not a RepeatMode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same resolution as getRepeatMode: the preference with a SEQUENTIAL default first, then the
	 * local playlist, then the service.
	 */
	private Playlist.PlaybackMode getShuffleMode() {
		Playlist.PlaybackMode playbackMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			playbackMode = Playlist.PlaybackMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackMode.SEQUENTIAL.name()));
		}
		if (playbackMode == null) {
			if (playlist != null) {
				playbackMode = playlist.playbackMode;
			} else if (audioService != null) {
				playbackMode = audioService.getPlaybackMode();
			} else {
				playbackMode = Playlist.PlaybackMode.SEQUENTIAL;
			}
		}
		return playbackMode;
	}

	/**
	 * Unlike getPreferences, this named file is not tied to this activity class.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.pelnoren.lagukunanta.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the local and the service playlists and shuffles each when shuffle is
	 * turned on. It then redraws the indicator, stores the mode and shows the toast, if any. Menu
	 * calls pass null, so they show no toast.
	 */
	private void setPlaylistMode(Playlist.PlaybackMode playbackMode, String toastMessage) {
		if (playlist != null) {
			playlist.playbackMode = playbackMode;
			if (playbackMode == Playlist.PlaybackMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		// The service copy is shuffled only if its order differs from the local list, or there is
		// no local list. A shared instance, already shuffled above, is not shuffled again.
		if (servicePlaylist != null) {
			servicePlaylist.playbackMode = playbackMode;
			if (playbackMode == Playlist.PlaybackMode.SHUFFLE) {
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
					// Playlists are different, so shuffle the service's version, too.
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(playbackMode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playbackMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Unlike shuffle, the service learns the repeat mode through setRepeatMode, not by editing its
	 * playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * SHUFFLE keeps the current icon and uses iconColor. SEQUENTIAL sets the shuffle icon in the
	 * inactive colour.
	 */
	private void updateShuffleIndicator(Playlist.PlaybackMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int shuffleIndicatorColor;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicatorColor = secondaryIconColor;
					break;
				case SHUFFLE:
					shuffleIndicatorColor = iconColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(shuffleIndicatorColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS use the plain repeat icon and
	 * differ only in colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int repeatIndicatorColor;
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorColor = secondaryIconColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorColor = iconColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicatorColor = iconColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(repeatIndicatorColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Builds share text from an item's title, artist, album, year and URI. For example, title
	 * Song, artist Band, year 1999 and uri u give Song (Band, 1999) u. With no title, the URI
	 * alone is used. The result is always wrapped in the listening_to string, even when empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			// Use metadata for building the status text.
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			nowPlaying = item.title;
			String metadata = null;
			// Present fields are joined with comma and space inside the parentheses. For example,
			// album only with year gives Song (Album, 1999).
			if (hasArtist || hasAlbum || hasYear) {
				metadata = item.title + " (";
				if (hasArtist) {
					metadata = metadata + artist;
					if (hasAlbum) {
						metadata = metadata + ", " + album;
					}
					if (hasYear) {
						metadata = metadata + ", " + year;
					}
				} else if (hasAlbum) {
					metadata = metadata + album;
					if (hasYear) {
						metadata = metadata + ", " + year;
					}
				} else if (hasYear) {
					metadata = metadata + year;
				}
				metadata = metadata + ")";
			}
			if (metadata != null) {
				nowPlaying = metadata;
			}
			if (item.hasUri()) {
				// Add the URL for the media.
				if (nowPlaying.length() > 0) {
					nowPlaying = nowPlaying + " ";
				}
				nowPlaying = nowPlaying + item.uri;
			}
		} else {
			if (item != null && item.uri != null && item.uri.length() > 0) {
				nowPlaying = item.uri;
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Exactly one of the play and pause buttons is visible. Play shows whenever this playlist is
	 * not playing, even if the service plays another.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Show the pause button only while this playlist is playing.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * statusText is updated even when the view is missing, because updateSeekBar and the receivers
	 * compare against it and it is saved across recreation.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Views are looked up lazily on first use and then cached in fields.
	 */
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Reconciles the cache service's records with the playlist on a background thread. Pinned
	 * entries whose file is gone, or when caching is off, are unpinned. DOWNLOADED entries become
	 * pinned or are reset to NONE. With a service, queued downloads are retried when auto-download
	 * is on, and stale PLAYING or STREAMING marks become STOPPED. onPostExecute redraws the list
	 * if anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by the creator before execute; the background loop reads its fields.
		 */
		Audio267306 activity;

		@Override
		protected Object doInBackground(Object[] p1) {
			boolean changed = false;
			Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null) {
				boolean cachingEnabled = CachePolicy.isCachingEnabled();
				boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isServicePlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack = null;
					if (isServicePlaylist) {
						currentTrack = activity.audioService.getCurrentItem();
					} else {
						// With another playlist in the service, currentTrack is AudioItem.empty().
						// The isServicePlaylist tests then keep any track from being marked as
						// current.
						currentTrack = AudioItem.empty();
					}
					int mediaCount = playlist.size();
					for (int index = 0; index < mediaCount; ++index) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(index);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isCurrentTrack = item.matches(currentTrack);
						// Only URIs the cache service already tracks are repaired. The
						// current-track marking below applies even to untracked ones.
						if (activity.audioCacheService.isTracked(uri)) {
							CacheItem cached = activity.audioCacheService.getCacheItem(uri);
							if (cached.pinned) {
								if (!(cachingEnabled && activity.isCachedFileAvailable(cached.fileName))) {
									// The cached file is missing, so unpin it.
									activity.audioCacheService.setPinned(uri, false);
									changed = true;
								}
							} else {
								if (cached.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingEnabled && activity.isCachedFileAvailable(cached.fileName)) {
										// The file is still in the cache, so pin it.
										activity.audioCacheService.setPinned(uri, true);
									} else {
										// The file is gone, so reset its state.
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
							CacheItem.CacheState state = cached.state;
							// A QUEUED entry of a cacheable, non-live track is downloaded again
							// when auto-download is on.
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								// Retry a queued download of a remote, non-live track.
								if (item.isCacheable()) {
									boolean isLive = item.source.isLive();
									if (!isLive) {
										activity.audioCacheService.download(item.uri);
									}
								}
							} else {
								// A PLAYING or STREAMING mark is kept only for the service's
								// current track of this playlist; every other entry becomes
								// STOPPED.
								if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isServicePlaylist || !isCurrentTrack) {
										// This track is no longer playing or streaming, so update its state.
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
						}
						// The current track's status follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if (isServicePlaylist && isCurrentTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
							} else {
								// Neither playing nor paused: the status stays as it is and no
								// change is counted.
								continue;
							}
							changed = true;
						}
					}
				} else {
					// Without the audio service, only the pin and DOWNLOADED repairs run. Queued
					// downloads and playing marks are left as they are.
					int mediaCount = playlist.size();
					for (int index = 0; index < mediaCount; ++index) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = playlist.getItem(index);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (activity.audioCacheService.isTracked(uri)) {
							CacheItem cached = activity.audioCacheService.getCacheItem(uri);
							if (cached.pinned) {
								if (cachingEnabled && activity.isCachedFileAvailable(cached.fileName)) {
									continue;
								}
								// The cached file is missing, so unpin it.
								activity.audioCacheService.setPinned(uri, false);
							} else {
								if (cached.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cachingEnabled && activity.isCachedFileAvailable(cached.fileName)) {
									// The file is still in the cache, so pin it.
									activity.audioCacheService.setPinned(uri, true);
								} else {
									// The file is gone, so reset its state.
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			// The result is boxed because the raw AsyncTask passes Object to onPostExecute.
			return new Boolean(changed);
		}

		/**
		 * A cancelled task never redraws the list.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// No current implementation.
		}
	}

	/**
	 * Ids for the managed dialogs passed to showDialog and removeDialog.
	 */
	private static final int TRACK_INFO_ID = 2;
	private static final int GETTING_TRACK_INFO_ID = 3;
	/**
	 * Text last set in the title view by setTrackTitle; saved under StatusText and restored in
	 * onCreate.
	 */
	private String statusText;
}
