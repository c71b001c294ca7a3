/*
 * Drives a music player screen for one fixed playlist: it builds or loads the playlist, lists it
 * in a RecyclerView and forwards play, pause, seek, skip, shuffle and repeat actions to a bound
 * AudioService. The service reports back through local broadcasts, which AudioServiceReceiver
 * turns into title, time, seek bar and button updates. PlaylistManagerReceiver swaps in playlists
 * that Audio267243_PlaylistManager loaded or expanded in the background. onStart binds
 * AudioService and AudioCacheService and registers the receivers; onStop saves an expandable
 * playlist, cancels the cache sync, unbinds and unregisters. Per-track context menus add track
 * info, download, share and set-as-sound actions, the last gated on write-settings and storage
 * permissions.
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
import android.media.MediaMetadataRetriever;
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

public class Audio267243 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable passes it this activity and the
     * literal "material" to decide whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    /**
     * Background colour from the toolbar swatch, applied to the player controls layout in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so that
     * onSaveInstanceState can store it. Several branches compare it with the no_track string to
     * decide whether the title may be replaced or cleared.
     */
    private String statusText;

    /**
     * Applies playback broadcasts from AudioService to the controls; it is registered with the
     * LocalBroadcastManager in onStart and unregistered in onStop, so it only reacts while the
     * screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent serviceIntent) {

            String action = serviceIntent.getAction();
            // Broadcasts are ignored while the service is bound to a different playlist, or not
            // bound at all, so progress and state from another playlist never show up on this
            // screen.
            if (isPlayingPlaylist() == false)
                return;

            if ("com.pelnoren.lagukunanta.broadcast.STATE_CHANGED".equals(action)) {
                String state = serviceIntent.getStringExtra("com.pelnoren.lagukunanta.extra.STATE");
                // The STATE extra must hold the name of an AudioService.PlaybackState constant;
                // Enum.valueOf throws for any other string and for null.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is about to start: the title is taken from the service, the
                    // pause button is shown early, any blinking stops and the time restarts at
                    // 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop clears seekBar, so a Stopped broadcast that arrives before
                        // refreshPlaybackUi runs again must look the view up itself.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is blanked only when it is not already showing the no_track
                        // text. For example, "Song A" becomes "", while "No track" (the no_track
                        // string) is left as it is.
                        if (statusText != null &&
                                statusText.equals(getString(R.string.no_track)) == false) {

                            setTrackTitle("");
                        }
                        break;

                    // refreshPlaybackUi resets the seek bar maximum, the current position and the
                    // total time, and posts progressUpdater so the position keeps advancing once
                    // per second.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // While paused, progressBlinker keeps toggling the current time view; the
                    // Preparing, Stopped and Playing cases call stopBlink to end that.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null)
                            progressBlinker.start();
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows so each row can show the new playback state.
                // This assumes recyclerView was set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.pelnoren.lagukunanta.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is applied directly as seek bar progress, so it uses the same
                    // units as the maximum set from audioService.getDuration in refreshPlaybackUi;
                    // a missing extra gives 0.
                    int seekPosition = serviceIntent.getIntExtra("com.pelnoren.lagukunanta.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.pelnoren.lagukunanta.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = serviceIntent.getStringExtra("com.pelnoren.lagukunanta.extra.NOW_PLAYING_TEXT");
                // Null or empty text becomes the no_track string. Non-empty text is blanked when
                // the player is stopped and the title is not showing no_track, matching the
                // Stopped case, so a stopped player does not show a stale track name.
                if (text != null && text.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            statusText.equals(getString(R.string.no_track)) == false) {

                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if ("com.pelnoren.lagukunanta.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.pelnoren.lagukunanta.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without the message
                // leaves the title unchanged.
                String message = serviceIntent.getStringExtra("com.pelnoren.lagukunanta.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR broadcasts; its
     * onReceive makes no change to the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Receives the outcome of the load, expand and save actions that loadPlaylist, expandPlaylist
     * and savePlaylist send to Audio267243_PlaylistManager, and installs the resulting playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelnoren.lagukunanta.Audio267243.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old playlist. It is also true when the service has no playlist yet.
                boolean sameList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist) == true);

                // The modes are read before the swap and copied onto the loaded playlist, so the
                // shuffle and repeat settings saved in preferences win over whatever the loaded
                // file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackMode shuffleMode = getShuffleMode();
                // The manager hands the result over through a static field rather than the intent;
                // if it is null the broadcast changes nothing.
                Playlist newPlaylist = Audio267243_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = shuffleMode;
                    mergeServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded playlist back through the manager, now carrying the
                    // current modes.
                    savePlaylist();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Redraws the controls for the new playlist; if the service is paused on it,
                    // the code below restarts the blinking time display.
                    refreshPlaybackUi();
                    // While this playlist is paused, the current time keeps flashing. stopBlink
                    // stops the flashing once playback resumes or stops.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {

                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            }
            else if ("com.pelnoren.lagukunanta.Audio267243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist was found, so the playlist is rebuilt from the resource
                // arrays. The PLAYLIST_EXPANDED broadcast then installs the result.
                expandPlaylist();
            }
            else if ("com.pelnoren.lagukunanta.Audio267243.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install steps as PLAYLIST_LOADED, but with no save here, because
                // expandPlaylist already asks the manager to save after expanding. The refresh
                // progress is hidden even when no playlist came back.
                boolean sameList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist) == true);

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio267243_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = shuffleMode;
                    mergeServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.pelnoren.lagukunanta.Audio267243.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.pelnoren.lagukunanta.Audio267243.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant. Only ERROR_EXPANDING hides the
                // refresh progress, because expandPlaylist is the only action here that shows it.
                String playlistStatus = intent.getStringExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Background pass that brings the cache service's per-track records in line with the cache
     * files and the current playback. onServiceConnected of cacheServiceConnection sets activity
     * before execute, and onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio267243 activity;

        /**
         * Reads the activity's playlist and services from the background thread and returns
         * whether any cache record changed; nothing runs unless both a playlist and a cache
         * service are present.
         */
        @Override
        protected Object doInBackground(Object[] parameters) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CachePolicy.isCachingEnabled(),
                        autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When another playlist is playing, serviceItem is the empty item, so no row
                    // of this playlist counts as the current track.
                    boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The loop checks isCancelled on every pass, so cancel(true) from onStop ends
                    // it early between items.
                    for (int i = 0, n = activity.playlist.size(); i < n && isCancelled() == false; i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean currentTrack = item.matches(serviceItem);

                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            // Remove stale pinned status
                            if (cacheItem.pinned) {
                                // A pin is kept only while caching is enabled and the cached file
                                // exists under the cache path. For example, with caching switched
                                // off fileExists is false and the pin is removed even though the
                                // file may still be on disk.
                                boolean fileExists = cachingEnabled == true && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                if (fileExists == false) {
                                    activity.audioCacheService.setPinned(uri, false);
                                    changed = true;
                                }
                            }
                            // Restore pinned status
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = cachingEnabled == true && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                if (fileExists)
                                    activity.audioCacheService.setPinned(uri, true);
                                else
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }

                            // Restart queued downloads
                            CacheItem.CacheState status = cacheItem.state;
                            // Queued downloads restart only with auto-download on, and only for
                            // cacheable items that are not live streams.
                            if (autoDownloadEnabled == true && status == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && item.source.isLive() == false) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                if (currentTrack == false || playlistIsPlaying == false) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track's record mirrors the service: STREAMING or PLAYING
                        // while playing, and PAUSED while paused. A stopped service leaves the
                        // record as it is.
                        if (playlistIsPlaying && currentTrack == true) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only pins are reconciled; queued and playback
                    // statuses are left untouched because the current track is unknown.
                    for (int i = 0, n = activity.playlist.size(); i < n && isCancelled() == false; i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;

                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // Remove stale pinned status
                            if (cacheItem.pinned) {
                                boolean fileExists = cachingEnabled == true && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                if (fileExists == false) {
                                    activity.audioCacheService.setPinned(uri, false);
                                    changed = true;
                                }
                            }
                            // Restore pinned status
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = cachingEnabled == true && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                if (fileExists)
                                    activity.audioCacheService.setPinned(uri, true);
                                else
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask passes an Object result to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the list only when the background pass changed
         * something and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (isCancelled() == false && changed.booleanValue() == true) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // UI and state
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids for showDialog, handled in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * The three sound request codes serve both as runtime permission request codes and as values
     * of pendingPermissionRequest. setRingtoneWithPermission and onRequestPermissionsResult map
     * them to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, read back in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Tint colours for the controls; applyToolbarColors replaces both before the indicators use
     * them.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * The playlist shown in the list. onServiceConnected may replace it with the service's own
     * instance, so that both sides then share the current index and state.
     */
    private Playlist playlist;

    // Overall state
    int appNameId = -1;
    /**
     * A pending set-as-sound request and its track, stored across the permission dialogs; -1 in
     * either means nothing is pending, and they are always cleared together.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused by showToast so repeated taps replace the text instead of queueing new
     * toasts.
     */
    private Toast toast = null;

    // Service and receiver
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStop unbinds if either is set, so a bind still in progress is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private SetRingtoneReceiver setRingtoneReceiver;
    private boolean cacheBound;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    // Actionbar and menu
    private MenuItem refreshMenuItem;
    /**
     * Switches for the context menu and the toolbar share action; onContextItemSelected rechecks
     * the menu switches before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Set when refresh progress is requested before the options menu exists; onCreateOptionsMenu
     * replays the request once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set only for an expandable playlist.
     */
    private boolean needRefreshAction;

    // Auto-play
    private int autoPlayTrack = -1;
    /**
     * True only for a fresh start not launched from the notification; the first auto-play attempt
     * clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * Whether the playlist is built by expanding the resource arrays. Saved and restored across
     * recreation, and it decides whether onStop and onRestart save or reload.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog is open; saved so a recreated screen can restore the
     * dialog's scroll position.
     */
    boolean showingTrackInfo;
    private AudioCacheService audioCacheService;

    // Progress and counters
    private final Handler handler = new Handler();
    /**
     * Toggled by progressBlinker on each run; it decides whether the next run shows or hides the
     * current time.
     */
    private boolean blinkVisible = false;
    /**
     * Each time BlinkTimer runs this, the current time view alternates between visible and
     * invisible. stopBlink stops the timer and forces the view back to visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // State
    private int rotation = -1;

    // UI
    protected RecyclerView recyclerView;
    protected  LinearLayoutManager layoutManager;
    /**
     * Refreshes the seek bar and current time from the service and reposts itself after 1000 ms
     * while the service is playing. It stops on its own once playback stops or the seek bar is
     * gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int progress = audioService.getPosition();
                // A position of -1 means the service has none, so the text falls back to 0:00.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
                else {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };


    /**
     * Builds the share text for one track. For example, title "Song", no album, artist "Band",
     * year "1999" and uri "a.mp3" with hasUri true give "Song (Band, 1999) a.mp3". An item without
     * a title uses its uri alone, and the result is always wrapped in the listening_to string.
     */
    private String formatListeningText(AudioItem trackItem) {
        String listeningText = "";
        if (trackItem != null && trackItem.title != null && trackItem.title.length() > 0) {
            String trackTitle = trackItem.title,
                    albumName = trackItem.album,
                    artistName = trackItem.artist,
                    year = trackItem.year;
            boolean hasAlbum = albumName != null && albumName.length() > 0,
                    hasArtist = artistName != null && artistName.length() > 0,
                    hasYear = year != null && year.length() > 0;

            listeningText = trackTitle;
            if (hasAlbum || hasArtist || hasYear) {
                listeningText = trackTitle + " (";
                if (hasAlbum) {
                    listeningText += albumName;
                    if (hasArtist)
                        listeningText += ", " + artistName;
                    if (hasYear)
                        listeningText += ", " + year;
                }
                else if (hasArtist) {
                    listeningText += artistName;
                    if (hasYear)
                        listeningText += ", " + year;
                }
                else if (hasYear) {
                    listeningText += year;
                }
                listeningText += ")";
            }

            if (trackItem.hasUri() == true) {
                if (listeningText.length() > 0)
                    listeningText += " ";
                listeningText += trackItem.uri;
            }
        }
        else if (trackItem != null && trackItem.uri != null && trackItem.uri.length() > 0)
            listeningText = trackItem.uri;

        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Builds the controls and the list, restores saved state, reads the auto-play extras and then
     * either builds the playlist at once, asks the manager to load it, or waits for a load already
     * in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio267243_activity_title);

        // Inflates the player controls into the stub. With NO_ID the inflated view keeps the id
        // from its own layout instead of taking a new one; if nothing inflates, the stub is
        // hidden.
        ViewStub placeholder = (ViewStub) findViewById(R.id.music_controls);
        if (placeholder != null) {
            placeholder.setLayoutResource(R.layout.music_controls);
            placeholder.setInflatedId(View.NO_ID);
            if (placeholder.inflate() == null)
                placeholder.setVisibility(View.GONE);
        }

        // Audio controls
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // Recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The row count and contents change but not the list's own size, so layout passes can be
        // skipped when the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
            appNameId = AppInfo.getAppNameId(this);

        // Any saved state counts as recreation; this later suppresses auto-play and keeps the
        // restored playlistExpandable value.
        boolean configurationChanged = savedInstanceState != null;
        boolean restoringTrackInfo = false;

        // Restore state
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null item means a track info request was in flight when state was saved;
            // loadPlaylist is then passed an age limit of 0.
            if (trackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restores the title that was on screen before recreation so it shows before the
            // service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // A track index requested by the launching intent, -1 for none; it is played once the
            // service and playlist are both ready.
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        }
        
        // For example, rotating the screen (saved state present) or opening from the notification
        // gives false, so the player is not restarted on top of what is already playing.
        this.autoPlayOnStart = configurationChanged == false && fromNotification == false;

        // No load or expand is running in the manager. An expandable list is loaded from its saved
        // file, and any other list is built right away from the resource arrays.
        if (Audio267243_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio267243_track_types, R.array.Audio267243_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While track info is shown or
                // restored, the age limit passed is 0.
                loadPlaylist(showingTrackInfo || restoringTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else {
                // A non-expandable playlist is built synchronously from the resource arrays with
                // the current modes and shown at once; the key and owner class name go to the
                // expander as they stand.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio267243/playlist_749967_495624_267243";
                expander.withResources(this, R.array.Audio267243_track_files, R.array.Audio267243_track_titles, R.array.Audio267243_track_descriptions, R.array.Audio267243_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.playbackMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();

                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // The manager is busy: playlist stays null until its broadcast arrives.
            // playlistExpandable is recomputed only on a fresh start, because after recreation it
            // came from the saved bundle.
            if (configurationChanged == false) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio267243_track_types, R.array.Audio267243_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the refresh progress while the manager works; if the menu does not exist yet,
            // showRefreshProgress defers it through startProgressWhenReady.
            if (Audio267243_PlaylistManager.isLoadingOrExpanding(this))
                showRefreshProgress();
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // Passing -1 makes applyToolbarColors take the icon colour from the toolbar theme until a
        // swatch arrives.
        applyToolbarColors(-1);
    }

    @Override
    protected void setContentView() {
        // Layout used for this screen; onCreate looks up its views after super.onCreate.
        setContentView(R.layout.audio_main);
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;       // don't change title color
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    /**
     * Called with the toolbar swatch colours. A background of -1 leaves the player layout
     * unchanged, and a foreground of -1 falls back to the theme colour in applyToolbarColors.
     */
    protected void onToolbarSwatchReady(int bg, int fg) {
        if (bg != -1) {
            toolbarColor = bg;
            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null)
                playerLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(fg);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio267243_activity_title);
    }

    /**
     * Picks activeColor from the argument or the toolbar theme and derives inactiveColor from it
     * through ThemeUtils. It then tints play, pause, previous, next and both time texts and the
     * title with activeColor, and the shuffle and repeat indicators with inactiveColor until their
     * update methods recolour them.
     */
    private void applyToolbarColors(int iconColor) {
        if (iconColor == -1) {
            int themeId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                iconColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = iconColor;
            }
        }
        else {
            activeColor = iconColor;
        }
        // Without a toolbar theme inactiveColor equals activeColor, so the indicators look the
        // same in both states.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * The pause button shows only when the argument is true and the service is playing this
     * playlist. For example, a playing service bound to another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean playerIsPlaying) {
        boolean viewingPlaylist = playerIsPlaying && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (viewingPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (viewingPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * A null string is never new; any other string is new unless it equals lastBadHtml, the last
     * stream that failed to return info.
     */
    private boolean isNewHtml(String html) {
        return html != null && html.equals(lastBadHtml) == false;
    }

    /**
     * statusText is recorded even when no title view exists, so the text survives into
     * onSaveInstanceState.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        // titleView is cached, and onStop and playTrackAt clear it so the next call looks the view
        // up again.
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Sets the track as a sound once external storage write permission is held. Otherwise the
     * request is stored in the pending fields and either a rationale dialog or the system
     * permission prompt is shown; onRequestPermissionsResult finishes the job.
     */
    private void setRingtoneWithPermission(int permissionRequest, int trackIndex) {
        // Stored before the check so the dialog listeners and onRequestPermissionsResult can read
        // them after this method returns.
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = trackIndex;

        boolean permissionGranted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (permissionGranted) {
            switch (permissionRequest) {
                case REQUEST_RINGTONE:
                    setAudioAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_SOUND:
                    setAudioAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_SOUND:
                    setAudioAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Cleared after a direct success, since no permission callback will follow.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
        else {
            // When Android says an explanation is due, the user confirms first. Only the positive
            // button goes on to the permission prompt, and any other button or a cancel drops the
            // pending request.
            boolean needHint = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (needHint) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int whichButton) {
                        switch (whichButton) {
                            case Dialog.BUTTON_POSITIVE:
                                // Uses the stored request code, which still holds
                                // permissionRequest when the button is clicked.
                                ActivityCompat.requestPermissions(Audio267243.this, new String[]
                                        { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface di) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, buttonListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequest);
            }
        }
    }

    /**
     * Asks the user to open the system write-settings screen for this package. onActivityResult
     * sees REQUEST_WRITE_SETTINGS and, if writing is now allowed, continues with
     * setRingtoneWithPermission using the stored request and track.
     */
    private void requestWriteSettingsPermission(int permissionRequest, int trackIndex) {
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int whichButton) {
                switch (whichButton) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pelnoren.lagukunanta"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface di) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, buttonListener, cancelListener);
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Refreshes an expandable playlist on return: EXPANDED status expands it again and SAVED
     * reloads the saved file with a one-day age limit. Other statuses leave the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable == true) {
            AdHelper.onActivityRestart();
            PlaylistStatus playlistStatus = Audio267243_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAge in milliseconds. The reply
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand the
     * playlist instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadActionIntent = new Intent("com.pelnoren.lagukunanta.Audio267243.PlaylistManager.action.LOAD", null, this, Audio267243_PlaylistManager.class);
        loadActionIntent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.FILENAME", "Audio267243_playlist.json");
        loadActionIntent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadActionIntent);
    }

    /**
     * The SAVE intent carries only the file name; the playlist goes through the manager's static
     * handoff, so setLastPlaylist must run before the service starts.
     */
    private void savePlaylist() {
        Intent saveActionIntent = new Intent("com.pelnoren.lagukunanta.Audio267243.PlaylistManager.action.SAVE", null, this, Audio267243_PlaylistManager.class);
        saveActionIntent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.FILENAME", "Audio267243_playlist.json");
        Audio267243_PlaylistManager.setLastPlaylist(playlist);
        startService(saveActionIntent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
     * the saved list position and, once the service is bound, runs any pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio267243));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scroll to the last-saved position
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            // Index saved by saveListPosition in this activity's own preferences; 0 when none is
            // saved.
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Handle auto-play
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds before ||, so this plays when the service is stopped, or when it is
                // paused on a different playlist. A paused service on this playlist is left
                // paused.
                if (audioService.isStopped() == true ||
                        audioService.isPaused() == true && samePlaylist == false)
                    playTrackAt(autoPlayTrack);
                // The requested track is consumed even when the player was busy, so it is not
                // retried later.
                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() == true ||
                        audioService.isPaused() == true && samePlaylist == false)
                    playTrackAt(0);
            }
            else {
                return;
            }

            autoPlayOnStart = false;
        }
    }

    /**
     * A preference file shared by name, holding the shuffle and repeat modes, unlike
     * getPreferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pelnoren.lagukunanta.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode name, defaulting to SEQUENTIAL. getString returns the default
     * for a missing key, so the fallbacks below apply only when prefs is null; a stored name that
     * matches no constant makes valueOf throw.
     */
    private Playlist.PlaybackMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaybackMode shuffleMode = prefs != null ? Playlist.PlaybackMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.playbackMode;
            else if (audioService != null)
                shuffleMode = audioService.getPlaybackMode();
            else
                shuffleMode = Playlist.PlaybackMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Same lookup as getShuffleMode for the repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Both buttons share one listener, which tells them apart by the whichButton argument.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener actionListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(actionListener)
                .setNegativeButton(actionListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Reads the player type, binds both services, registers the three receivers once per start and
     * draws the controls from whatever state is known now.
     */
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Guards against binding twice while a bind is already pending or established.
        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;

            Intent audioServiceIntent = new Intent("com.pelnoren.lagukunanta.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.pelnoren.lagukunanta.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheBound == false)
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Receivers are null here after onStop, so each start registers a fresh instance exactly
        // once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelnoren.lagukunanta.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pelnoren.lagukunanta.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pelnoren.lagukunanta.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pelnoren.lagukunanta.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pelnoren.lagukunanta.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelnoren.lagukunanta.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pelnoren.lagukunanta.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelnoren.lagukunanta.Audio267243.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pelnoren.lagukunanta.Audio267243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pelnoren.lagukunanta.Audio267243.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pelnoren.lagukunanta.Audio267243.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pelnoren.lagukunanta.Audio267243.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Before the service connects this shows the idle state (disabled seek bar, no_track
        // title); onServiceConnected runs it again with the service present.
        refreshPlaybackUi();
    }

    /**
     * Marks that the activity is being recreated with a retained instance; onPause resets the
     * flag.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True only while the service is bound and holds a playlist that isSamePlaylist matches with
     * this screen's playlist.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service. A service that has no playlist simply receives the
        // new one, with no index matching.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The receivers assign the new list to playlist before calling, so this compares
                // the service list with the new one; when isEqualTo holds, the index search is
                // skipped and only the state is copied.
                if (servicePlaylist.isEqualTo(playlist) == false) {
                    // A service playing a different playlist is left alone and does not receive
                    // this one.
                    if (servicePlaylist.isSamePlaylist(newPlaylist) == false)
                        return;

                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only while the new list holds the track
                    // being played at that index. Otherwise the track is looked up in the new
                    // list, first as the same item and then by URI, so a reordered or rebuilt list
                    // keeps the playing track selected.
                    if (trackIndex == -1 ||
                            AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem()) == false) {

                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            trackIndex = newPlaylist.indexOf(trackItem);
                            // The URI lookup catches a track whose item was rebuilt and no longer
                            // matches by indexOf.
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(trackItem.uri);
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    // When no match is found (-1), the new playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }

                // Copies the service's playback state so the rows can show it.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Releases everything onStart acquired. The cache sync is cancelled before the services
     * unbind, because it reads them from the background.
     */
    protected void onStop() {
        super.onStop();

        // An expandable list is saved before the activity goes to the background, unless the
        // manager is saving or expanding it now.
        if (playlistExpandable == true && Audio267243_PlaylistManager.isSavingOrExpanding(this) == false)
            savePlaylist();

        // cancel(true) may interrupt the background thread; the loop also stops at its next
        // isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playlistServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null){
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
        
        // These cached views are looked up again after the next start.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     *    Saving instance state
     */
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here must match the ones read in onCreate. The track info scroll offset
        // is captured only while the dialog is showing.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo == true) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Restoring saved state
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * After the write-settings screen returns, the stored request resumes only if writing is now
     * allowed and both pending values are set; otherwise the pending request is dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings() == true) {
                    if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1)
                        setRingtoneWithPermission(this.pendingPermissionRequest, this.pendingTrackIndex);
                }
                else {
                    this.pendingPermissionRequest = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finishes a set-as-sound request with the stored track index. An empty grantResults array
     * counts as a refusal, and the pending fields are cleared whatever the request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAudioAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAudioAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAudioAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    private ServiceConnection playlistServiceConnection = new ServiceConnection() {
        // Takes the service instance from the binder and draws the controls. It then shares one
        // playlist between both sides and runs any pending auto-play.
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {

                if (progressBlinker != null)
                    progressBlinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service already holds this playlist, so its instance is adopted, which
                    // makes both sides share the current index and state.
                    if (playlist.isSamePlaylist(servicePlaylist) == true) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    // A service with no playlist or an empty one receives this screen's list. A
                    // service playing a different non-empty playlist keeps it.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // As in refreshPlaylistAdapter, auto-play starts only if the player is stopped, or
                // paused on another playlist.
                boolean mayPlay = audioService.isStopped() == true ||
                        audioService.isPaused() == true && playlist.isSamePlaylist(audioService.getPlaylist()) == false;
                // Both auto-play flags are cleared here, so a later refreshPlaylistAdapter does
                // not repeat the attempt.
                if (autoPlayTrack >= 0) {
                    if (mayPlay)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (mayPlay)
                        playTrackAt(0);
                    autoPlayOnStart = false;
                }
            }

            // The indicators follow the stored preferences, not the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

        }

        // Only the flag is reset; audioService keeps its reference until onDestroy.
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Sets up the cache data files, in this order, and then starts a new CacheSyncTask on
        // every connection so the list reflects the current cache state.
        public void onServiceConnected(ComponentName componentName, IBinder serviceIn) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceIn).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio267243_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio267243.this;
            cacheSyncTask.execute();
        }

        // Clears the flag and cacheController; audioCacheService keeps its reference.
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheController = null;
        }
    };

    /**
     * Below API 23 there is no runtime write-settings permission, so writing is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service; only a device that reports
     * PHONE_TYPE_NONE is treated as having none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Null or empty messages are ignored; otherwise the one shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Expanding the refresh action view shows its progress; before the menu exists, the request is
     * stored for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null)
            MenuItemCompat.expandActionView(refreshMenuItem);
        else
            startProgressWhenReady = true;
    }

    /**
     * Also clears the deferred request, so a later onCreateOptionsMenu does not show stale
     * progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled == false) {
            menu.removeItem(R.id.share);
        }
        else {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshProgress();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes; any shuffle mode
     * other than SEQUENTIAL checks the on entry.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.PlaybackMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();

                // OFF, and any value not listed, checks the off entry.
                int checkedItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatItem = repeatSubMenu.findItem(checkedItemId);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for the items it handles. Items left unhandled, including the two shuffle
     * entries that still change the mode, also reach the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
            
            // Saves the list position first so the expanded list scrolls back to it in
            // refreshPlaylistAdapter.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                handled = true;
            }
            break;

            // Shares what the service is playing, from any playlist, when it has a track.
            // Otherwise it shares this playlist's current item, and if both yield nothing it
            // shares the app name.
            case R.id.share: {
                String listeningText = "";
                if (audioService != null && audioService.hasTrack() == true) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && trackTitle.equals(getString(R.string.no_track)) == false)
                        listeningText = getString(R.string.listening_to, trackTitle);
                    AudioItem nowPlayingTrackItem = audioService.getCurrentItem();
                    if (nowPlayingTrackItem != null && nowPlayingTrackItem.hasUri() == true) {
                        if (listeningText.length() > 0)
                            listeningText += " ";
                        listeningText += nowPlayingTrackItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = formatListeningText(playlist.getCurrentItem());
                }

                if (listeningText.length() == 0)
                    listeningText = getString(R.string.listening_to, AppInfo.getName(this, appNameId));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(sendIntent);

                handled = true;
            }
            break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            // handled stays false, so after changing the mode the item is also passed to the
            // superclass.
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.PlaybackMode.SEQUENTIAL, null);
            }
            break;

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.PlaybackMode.SHUFFLE, null);
            }
            break;

            // Asks the service to stop through its own stop action intent.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;
        }

        return handled == true ? handled : super.onOptionsItemSelected(item);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position whenever the screen leaves the foreground, so refreshPlaylistAdapter
     * can scroll back.
     */
    protected void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Routes the control buttons. Play and skip use the service when it is playing this playlist;
     * otherwise skipping only moves the list's current item.
     */
    public void onClick(View view) {
        if (view == null)
            return;

        switch (view.getId()) {
            // Gives the service this playlist and plays from the playlist's current index, or
            // index 0 without a playlist.
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int fromTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.pelnoren.lagukunanta.extra.TRACK_INDEX", fromTrack);
                    playIntent.putExtra("com.pelnoren.lagukunanta.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                }
            }
            break;

            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            // With the service on another playlist or unbound, only the selection moves and the
            // rows are redrawn; nothing starts playing.
            case R.id.prev: {
                if (isPlayingPlaylist() == true) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;

            case R.id.next: {
                if (isPlayingPlaylist() == true) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;

            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
            case R.id.indicator_shuffle: {
                Playlist.PlaybackMode mode = getShuffleMode();
                if (mode == Playlist.PlaybackMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaybackMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.PlaybackMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            break;

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                        
                    default:
                        break;
                }
            }
            break;

        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, updates the indicator and
     * stores the mode. When both lists are the same instance, hasSameOrder holds after the first
     * shuffle, so the list is not shuffled twice.
     */
    private void setPlaylistMode(Playlist.PlaybackMode mode, String toast) {
        if (playlist != null) {
            playlist.playbackMode = mode;
            if (mode == Playlist.PlaybackMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playbackMode = mode;
            if (mode == Playlist.PlaybackMode.SHUFFLE) {
                if (playlist == null ? true : servicePlaylist.hasSameOrder(playlist) == false)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode right after returns the new mode.
                edit.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * SEQUENTIAL restores the shuffle icon with the inactive tint. SHUFFLE keeps the current icon
     * with the active tint.
     */
    private void updateShuffleIndicator(Playlist.PlaybackMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int colorFilter = inactiveColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    colorFilter = inactiveColor;
                    break;
                case SHUFFLE:
                    colorFilter = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Updates the service before this playlist, then the indicator, and stores the mode for
     * getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * OFF shows the repeat icon in the inactive tint; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both ending in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            int colorFilter = inactiveColor;
            switch (mode) {
                case OFF:
                    repeatImageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    colorFilter = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatImageView.setColorFilter(color);
                    colorFilter = activeColor;
                    break;
                default:
                    repeatImageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Creates the track info dialog around a fresh view, kept in trackInfoView for onPrepareDialog
     * and onSaveInstanceState, and the indeterminate progress dialog that waits for the info.
     * Closing or cancelling the info dialog clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .a()
                        .setView(trackInfoView)
                        .setPositiveButton(new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new ProgressDialog.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait stops the loader and removes the dialog, so
                        // onPrepareDialog starts a new request next time.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * For the info dialog, fills each section and hides any whose value is empty. For the progress
     * dialog, starts loading info for trackInfoItem, choosing the loader by the item's source.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTitleView != null) {
                        // A track without a title shows the track_has_no_title string instead.
                        String viewText = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        trackInfoTitleView.setText(viewText);
                    }

                    View trackInfoArtistView = trackInfoView.findViewById(R.id.artist_heading);
                    View viewLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView viewText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (trackInfoArtistView != null)
                            trackInfoArtistView.setVisibility(View.VISIBLE);
                        if (viewLine != null)
                            viewLine.setVisibility(View.VISIBLE);
                        if (viewText != null) {
                            viewText.setText(trackInfoArtist);
                            viewText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (trackInfoArtistView != null)
                            trackInfoArtistView.setVisibility(View.GONE);
                        if (viewLine != null)
                            viewLine.setVisibility(View.GONE);
                        if (viewText != null)
                            viewText.setVisibility(View.GONE);
                    }

                    View trackInfoAlbumView = trackInfoView.findViewById(R.id.album_heading);
                    viewLine = trackInfoView.findViewById(R.id.album_line);
                    viewText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (trackInfoAlbumView != null)
                            trackInfoAlbumView.setVisibility(View.VISIBLE);
                        if (viewLine != null)
                            viewLine.setVisibility(View.VISIBLE);
                        if (viewText != null) {
                            viewText.setText(trackInfoAlbum);
                            viewText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (trackInfoAlbumView != null)
                            trackInfoAlbumView.setVisibility(View.GONE);
                        if (viewLine != null)
                            viewLine.setVisibility(View.GONE);
                        if (viewText != null)
                            viewText.setVisibility(View.GONE);
                    }
                    View trackInfoYearView = trackInfoView.findViewById(R.id.year_heading);

                    viewLine = trackInfoView.findViewById(R.id.year_line);
                    TextView trackInfoYearValueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (trackInfoYearView != null)
                            trackInfoYearView.setVisibility(View.VISIBLE);
                        if (viewLine != null)
                            viewLine.setVisibility(View.VISIBLE);
                        if (trackInfoYearValueView != null) {
                            trackInfoYearValueView.setText(trackInfoYear);
                            trackInfoYearValueView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (trackInfoYearView != null)
                            trackInfoYearView.setVisibility(View.GONE);
                        if (viewLine != null)
                            viewLine.setVisibility(View.GONE);
                        if (trackInfoYearValueView != null)
                            trackInfoYearValueView.setVisibility(View.GONE);
                    }

                    View trackInfoShoutcastView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView trackInfoShoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (trackInfoShoutcastView != null)
                            trackInfoShoutcastView.setVisibility(View.VISIBLE);
                        if (viewLine != null)
                            viewLine.setVisibility(View.VISIBLE);
                        if (trackInfoShoutcastTextView != null) {
                            trackInfoShoutcastTextView.setText(trackInfoShoutcast);
                            trackInfoShoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (trackInfoShoutcastView != null)
                            trackInfoShoutcastView.setVisibility(View.GONE);
                        if (viewLine != null)
                            viewLine.setVisibility(View.GONE);
                        if (trackInfoShoutcastTextView != null)
                            trackInfoShoutcastTextView.setVisibility(View.GONE);
                    }

                    View trackInfoDescriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    viewLine = trackInfoView.findViewById(R.id.description_line);
                    TextView trackInfoDescriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (trackInfoDescriptionHeadingView != null)
                            trackInfoDescriptionHeadingView.setVisibility(View.VISIBLE);
                        if (viewLine != null)
                            viewLine.setVisibility(View.VISIBLE);
                        if (trackInfoDescriptionTextView != null) {
                            trackInfoDescriptionTextView.setText(trackInfoDescription);
                            trackInfoDescriptionTextView.setVisibility(View.VISIBLE);

                            // Scroll to previous position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post (new Runnable () {
                                    public void run () {
                                        scrollView.scrollTo (0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (trackInfoDescriptionHeadingView != null)
                            trackInfoDescriptionHeadingView.setVisibility(View.GONE);
                        if (viewLine != null)
                            viewLine.setVisibility(View.GONE);
                        if (trackInfoDescriptionTextView != null)
                            trackInfoDescriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
            break;

            case DIALOG_GETTING_TRACK_INFO: {
                // Live streams get remote stream info; other items get file metadata from an asset
                // or a local path.
                final AudioItem target =  trackInfoItem;
                if (target != null) {
                    if (target.source.isLive()) {
                        String streamKey = target.uri;
                        // A stream that already failed (its uri equals lastBadHtml) skips the
                        // network and shows empty stream info at once.
                        boolean isNew = isNewHtml(streamKey);
                        if (isNew) {
                            trackInfoItem = target;
                            RemoteInfoTask.Listener callback = new RemoteInfoTask.Listener() {
                                public void onResult(final StreamInfo info) {
                                    showTrackInfo(target, info);
                                }
                                public void onError(final String url, final int code) {
                                    // Records the failed stream so the next request for it skips
                                    // the network. onResult follows with empty stream info.
                                    lastBadHtml = target.uri;
                                }
                            };

                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            trackInfoLoader = remoteTask;
                            remoteTask.execute(new String[] { streamKey });
                        }
                        else {
                            showTrackInfo(target, StreamInfo.empty());
                        }
                    }
                    else {
                        trackInfoItem = target;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            // The loader may call back off the main thread, so the dialog work is
                            // posted to handler, which was created with the activity on the main
                            // thread.
                            public void onTrackInfo(final TrackInfo metadata) {
                                trackInfoLoader = null;
                                trackInfoItem = null;
                                handler.post(new Runnable() { public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                                    String title = metadata != null ?
                                            metadata.title : null,
                                            artist = metadata != null ?
                                                    metadata.artist : null,
                                            album = metadata != null ?
                                                    metadata.album : null,
                                            year = metadata != null ?
                                                    metadata.year : null;
                                    // An empty metadata title falls back to the playlist item's
                                    // own title.
                                    if (title == null || title.length() == 0)
                                        title = target.title;

                                    trackInfoTitle = title != null ? title : "";
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = target.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                } });
                            }
                        };

                        // Asset paths are prefixed with the playlist folder when it is set. For
                        // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                        if (target.isAsset() == true) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoLoader = assetTask;
                            try {
                                String filePath = target.uri;
                                String folderPath = playlist.folder;
                                if (folderPath != null && "".equals(folderPath) == false)
                                    filePath = folderPath + "/" + filePath;

                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filePath);
                                assetTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });

                            } catch (IOException exception) {
                                // An asset that cannot be opened still gets a dialog, built from
                                // the playlist item's own title and description.
                                exception.printStackTrace();

                                trackInfoLoader = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            trackInfoTitle = target.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = target.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            LocalInfoTask localTask = new LocalInfoTask(callback);
                            trackInfoLoader = localTask;
                            localTask.execute(new String[] { target.uri });
                        }
                    }
                }
                else {
                    // With no item to look up, the waiting dialog is removed on the next
                    // main-thread pass.
                    if (handler != null) {
                        handler.post(new Runnable() { public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        } });
                    }
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * Cancels any pending info load and drops the service reference before the superclass tears
     * the activity down.
     */
    protected void onDestroy() {
        if (this.trackInfoLoader != null) {
            this.trackInfoLoader.cancel(true);
            this.trackInfoLoader = null;
        }
        this.trackInfoItem = null;

        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Each entry uses its action's group id and the track index as its item id, which
     * onContextItemSelected decodes.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex) == true) {
            AudioItem trackItem = playlist.getItem(trackIndex);
            if (trackItem != null) {
                contextMenu.setHeaderTitle(trackItem.title);

                contextMenu.add(TRACK_INFO_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_track_info);
                // Another row can be played; the player's current track resumed or paused, stopped
                // and rewound.
                if (isPlayingPlaylist() && audioService.hasTrack() && playlist.isCurrentIndex(trackIndex) == true) {
                    if (audioService.isPaused())
                        contextMenu.add(PLAY_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_resume);
                    else
                        contextMenu.add(PAUSE_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_pause);
                    contextMenu.add(STOP_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_stop);
                    contextMenu.add(RESET_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_rewind);
                }
                else
                    contextMenu.add(PLAY_NOW_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_play);
                // A remote file can be downloaded (and played) while the cache has no copy, cancelled
                // while it is fetched, and its copy deleted.
                if (trackItem.isCacheable()) {
                    // Without a cache service the empty item applies, so both download entries are
                    // offered.
                    CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(trackItem.uri) : CacheItem.empty();
                    if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
                        contextMenu.add(CANCEL_DOWNLOAD_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    else if (cacheItem.pinned)
                        contextMenu.add(DELETE_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_delete_download);
                    else {
                        contextMenu.add(DOWNLOAD_AND_PLAY_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_download_play);
                        contextMenu.add(DOWNLOAD_BACKGROUND_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_download);
                    }
                }
            }
            else {
                // An invalid item still gets the sound and share entries below, under a generic
                // header.
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Setting a ringtone is offered only on a device with phone service.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                contextMenu.add(RINGTONE_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(NOTIFICATION_SOUND_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(ALARM_SOUND_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(SHARE_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Does nothing until the time view is known; otherwise it stops the timer and forces the view
     * visible, since a blink may have left it hidden.
     */
    private void stopBlink() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

    }
    /**
     * Reloads the seek bar each call. Unless the service is playing this playlist it resets the
     * controls to the idle state; otherwise it fills duration, position and times, starts the
     * once-per-second updater while playing and wires seeking to the service.
     */
    private void refreshPlaybackUi() {
        SeekBar progressBar = seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService == null || isPlayingPlaylist() == false) {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

                return;
            }

            progressBar.setEnabled(true);

            if (audioService.hasTrack() == true) {
                progressBar.setMax(audioService.getDuration());

                // The service's text replaces the title only when no title view is cached yet, no
                // status is known, or the title shows no_track, so error messages and blanked
                // titles stay put.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int trackPosition = audioService.getPosition();
                String timeText;
                if (trackPosition != -1) {
                    progressBar.setProgress(trackPosition);
                    timeText = TimeFormatter.format(trackPosition);
                }
                else {
                    progressBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);

                int trackDuration = audioService.getDuration();
                setTotalTimeText(trackDuration != -1 ? TimeFormatter.format(trackDuration) : "0:00");
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                progressBar.setProgress(0);
            }

            // User drags seek the service only while it plays this playlist; the time text follows
            // the drag in either case.
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser == true && audioService != null) {
                        if (isPlayingPlaylist() == true)
                            audioService.seekTo(progress);

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;

    /**
     * Contents of the track info dialog, filled by the info callbacks and saved across recreation.
     */
    String trackInfoTitle,
            trackInfoAlbum,
            trackInfoArtist,
            trackInfoYear,
            trackInfoShoutcast,
            trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a request is in flight, and onCreate uses
     * its restored value to pick the load age limit.
     */
    AudioItem trackInfoItem;
    private TextView titleView,
            totalTimeView,
            currentTimeView;
    MetadataTask trackInfoLoader;
    /**
     * Written from the remote info callback, which may run on another thread, and read on the main
     * thread in isNewHtml.
     */
    volatile String lastBadHtml;

    private ImageButton playButton,
            pauseButton;
    private  SeekBar seekBar;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and restored after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    private AudioCacheController cacheController;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;

    /**
     * A negative index from the adapter is ignored.
     */
    @Override
    public void onTrackClick(int trackIndex) {
        if (trackIndex < 0)
            return;

        playTrackAt(trackIndex);
    }

    /**
     * Selects the track in the playlist and, when the adapter has an item and the service is
     * bound, gives the service this playlist and starts it at that index. An unbound service is
     * bound using the same play intent; otherwise the controls are redrawn.
     */
    private  void playTrackAt(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;

            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.pelnoren.lagukunanta.extra.TRACK_INDEX", trackIndex);

            startService(playIntent);

            // Forces the next setTrackTitle to look the view up again.
            titleView = null;

            if (serviceBound == false) {
                serviceBinding = true;
                bindService(playIntent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Context menu group ids, each naming one action. Their values must differ, because
     * onContextItemSelected switches on the group while the item id carries the track index.
     */
    private final int TRACK_INFO_MENU_GROUP = 6;
    private final int DOWNLOAD_AND_PLAY_MENU_GROUP = 11;
    private final int DOWNLOAD_BACKGROUND_MENU_GROUP = 12;
    private final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
    private final int DELETE_MENU_GROUP = 19;
    private final int PLAY_NOW_MENU_GROUP  = 14;
    private final int PLAY_MENU_GROUP = 15;
    private final int PAUSE_MENU_GROUP = 16;
    private final int STOP_MENU_GROUP = 17;
    private final int RESET_MENU_GROUP = 18;
    private final int RINGTONE_MENU_GROUP = 1;
    private final int NOTIFICATION_SOUND_MENU_GROUP = 2;
    private final int ALARM_SOUND_MENU_GROUP = 3;
    private final int SHARE_MENU_GROUP = 4;

    /**
     * Decodes the group as the action and the item id as the track index; an id of -1 goes to the
     * superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // Wraps a play intent for the track in a PendingIntent and hands it to the cache
            // download, either directly or through a DOWNLOAD intent with AUTOPLAY true. Separate
            // request codes from NotificationIds keep the two PendingIntents from being merged by
            // Android.
            case DOWNLOAD_AND_PLAY_MENU_GROUP:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isCacheable() && trackItem.source.isLive() == false) {
                        int requestCode = NotificationIds.nextId();
                        String trackTitle = trackItem.title;
                        Intent playIntent = new Intent("com.pelnoren.lagukunanta.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.pelnoren.lagukunanta.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.pelnoren.lagukunanta.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("com.pelnoren.lagukunanta.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.pelnoren.lagukunanta.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio267243_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            playIntent.putExtra("com.pelnoren.lagukunanta.extra.TITLE", trackTitle);
                        Intent loadIntent = Audio267243_PlaylistManager.createLoadIntent(this, "Audio267243_playlist.json");
                        playIntent.putExtra("com.pelnoren.lagukunanta.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        // If no PendingIntent could be made, a toast is shown and no download
                        // starts.
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }

                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(trackItem.uri, false, true, autoplayIntent);
                        }
                        else {
                            Intent cacheDownloadIntent = new Intent("com.pelnoren.lagukunanta.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheDownloadIntent.putExtra("com.pelnoren.lagukunanta.extra.FROM_URI", trackItem.uri);
                            cacheDownloadIntent.putExtra("com.pelnoren.lagukunanta.extra.AUTOPLAY", true);
                            cacheDownloadIntent.putExtra("com.pelnoren.lagukunanta.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(cacheDownloadIntent);
                        }
                    }
                }
                break;

            // Same checks as download-and-play, but the download starts without a play intent.
            case DOWNLOAD_BACKGROUND_MENU_GROUP:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isCacheable() && trackItem.source.isLive() == false) {
                        if (audioCacheService != null)
                            audioCacheService.download(trackItem.uri);
                        else {
                            Intent intent = new Intent("com.pelnoren.lagukunanta.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelnoren.lagukunanta.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.pelnoren.lagukunanta.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case CANCEL_DOWNLOAD_MENU_GROUP:
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            case PLAY_NOW_MENU_GROUP:
            case PLAY_MENU_GROUP:
                playTrackAt(itemId);
                break;

            // Pause and stop act only when the service is on this playlist and the item is its
            // current track.
            case PAUSE_MENU_GROUP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) == true && playlist.isCurrentIndex(itemId) == true) {
                    audioService.startIndex = 0;

                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case STOP_MENU_GROUP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) == true && playlist.isCurrentIndex(itemId) == true) {
                    audioService.startIndex = 0;

                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // The current track is rewound in the service and its stored progress reset; for any
            // other track only the stored progress is reset.
            case RESET_MENU_GROUP:
                if (audioService != null && playlist != null) {
                    boolean refreshList = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) == true && playlist.isCurrentIndex(itemId) == true) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                        refreshList = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                        refreshList = true;
                    }

                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case DELETE_MENU_GROUP:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        if (audioCacheService != null)
                            audioCacheService.deleteCached(trackItem.uri);
                        else {
                            Intent intent = new Intent("com.pelnoren.lagukunanta.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelnoren.lagukunanta.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // onPrepareDialog starts the fetch for trackInfoItem when the progress dialog is
            // shown.
            case TRACK_INFO_MENU_GROUP:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        trackInfoItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Each sound action first needs write-settings permission; after that
            // setRingtoneWithPermission checks storage permission.
            case RINGTONE_MENU_GROUP:
                if (ringtoneMenuEnabled == false)
                    break;

                if (canWriteSettings() == true) {
                    this.setRingtoneWithPermission(REQUEST_RINGTONE, itemId);
                }
                else {
                    this.requestWriteSettingsPermission(REQUEST_RINGTONE, itemId);
                }
                break;

            case NOTIFICATION_SOUND_MENU_GROUP:
                if (notificationMenuEnabled == false)
                    break;

                if (canWriteSettings() == true) {
                    this.setRingtoneWithPermission(REQUEST_NOTIFICATION_SOUND, itemId);
                }
                else {
                    this.requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, itemId);
                }
                break;

            case ALARM_SOUND_MENU_GROUP:
                if (alarmMenuEnabled == false)
                    break;

                if (canWriteSettings() == true) {
                    this.setRingtoneWithPermission(REQUEST_ALARM_SOUND, itemId);
                }
                else {
                    this.requestWriteSettingsPermission(REQUEST_ALARM_SOUND, itemId);
                }
                break;

            case SHARE_MENU_GROUP:
                if (shareMenuEnabled == false)
                    break;

                Intent sendIntent = null;
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        String listeningText = formatListeningText(trackItem);
                        if (listeningText.length() == 0)
                            listeningText = getString(R.string.listening_to, AppInfo.getName(this, appNameId));

                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                    }
                    else {
                        Toast.makeText(Audio267243.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(Audio267243.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;

    }

    /**
     * Sets the track at index trackIndex as the sound of type ringtoneType through
     * SetRingtoneService. This needs mounted external storage. Live streams are refused, and
     * ringtones are refused on devices without phone service; each refusal shows a toast.
     */
    private void setAudioAsSound(int trackIndex, int ringtoneType) {
        String ringtoneTypeName;
        boolean sdCardAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (sdCardAvailable) {
            if (playlist != null) {
                // An out-of-range index gives null, which shows the could-not-get-item toast.
                AudioItem trackItem = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;
                if (trackItem != null) {
                        if (trackItem.source.isLive() == true) {
                            ringtoneTypeName = getSoundTypeName(ringtoneType);
                            Toast.makeText(this,
                                    getString(R.string.unable_to_set_live_stream, ringtoneTypeName),
                                    Toast.LENGTH_LONG).show();
                    }
                    else if (hasPhoneService() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type.
                        Intent audioIntent = new Intent(Audio267243.this, SetRingtoneService.class);
                        audioIntent.putExtra("com.pelnoren.lagukunanta.SetRingtoneService.AUDIO_ITEM", trackItem);
                        audioIntent.putExtra("com.pelnoren.lagukunanta.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        audioIntent.putExtra("com.pelnoren.lagukunanta.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(audioIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            ringtoneTypeName = getSoundTypeName(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings; any other type throws
     * IllegalArgumentException, and the callers in this class only pass those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        String ringtoneTypeName;switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);

        }
        return ringtoneTypeName;
    }

    /**
     * Fills the info dialog for a stream on the main thread. With stream info the title becomes
     * the item title, a blank line and the current song, for example "Station", "", "Song"; a
     * status other than 0 reads as online, followed by the listener and bitrate lines.
     */
    private void showTrackInfo(final AudioItem target, final StreamInfo info) {
        trackInfoLoader = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast;
                    // An identity check against StreamInfo.empty() picks the no-info case, which
                    // keeps the plain title and an empty stream section.
                    if (info != null && info != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ? target.title + newline + newline + info.getSongTitle() : target.title;
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        shoutcast += newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcast += newline + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += newline + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += newline + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = target.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = target.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Reloads the content ad into the same layout slot onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the playlist's state
     * and current index. commit writes synchronously, so the values are on disk before the screen
     * stops.
     */
    private void saveListPosition() {
        // Save the current position
        int index;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences.Editor edit = null;
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                edit = settings.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);

                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * Stores a blank playlist with the current modes in the manager's handoff, then asks the
     * manager to expand the resource arrays and save the result. The progress shown here is hidden
     * when PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        Intent expandActionIntent = new Intent("com.pelnoren.lagukunanta.Audio267243.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio267243_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio267243/playlist_749967_495624_267243";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playbackMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio267243_PlaylistManager.setLastPlaylist(expander.build());
        expandActionIntent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.FILES_RES_ID", R.array.Audio267243_track_files);
        expandActionIntent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio267243_track_titles);
        expandActionIntent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio267243_track_descriptions);
        expandActionIntent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio267243_track_types);
        expandActionIntent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.FILENAME", "Audio267243_playlist.json");
        expandActionIntent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandActionIntent);

        showRefreshProgress();
    }
}
