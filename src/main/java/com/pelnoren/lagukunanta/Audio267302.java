/*
 * Shows one audio playlist in a RecyclerView over a bar of transport controls, and turns taps, row
 * menus and toolbar items into action intents for a bound AudioService, while a bound
 * AudioCacheService tracks downloaded copies. The list is built from resource arrays or, when
 * expandable, loaded or expanded by Audio267302_PlaylistManager, which answers with local
 * broadcasts and hands the list over through its static current-playlist slot. onStart binds both
 * services and registers the receivers, and onStop saves, unbinds and unregisters them. Service
 * broadcasts drive the seek bar, times, title and play or pause buttons, and the shuffle and
 * repeat modes persist in private preferences.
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

import com.pelnoren.lagukunanta.Playlist.PlaybackMode;
import com.pelnoren.lagukunanta.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for its own control buttons. Through refreshList it is also
 * the row-click and row-menu listener of its AudioListAdapter, so user actions arrive at the
 * callbacks below.
 */
public class Audio267302 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.TrackClickListener,
        AudioListAdapter.TrackMenuListener
{
    private static boolean unusedFlag = true;
    /**
     * One helper is shared by every instance, and isParentReachable asks it whether up navigation
     * has a target.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    private boolean playlistExpandable;
    private boolean autoPlayOnStart;
    /**
     * Set true when the platform asks for a non-configuration instance, and cleared again on every
     * onPause.
     */
    private boolean retainedForConfigChange;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private SeekBar progressBar;
    private TextView totalTimeView;
    /**
     * These hold a sound request across the permission steps. The type is 1 for ringtone, 2 for
     * notification or 3 for alarm, the same numbers as the context-menu groups and the permission
     * request codes. The track is the row position, and -1 in either means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Default tints for the control icons until applyThemeColors replaces them. The active color
     * is used for buttons and text, and the inactive one for the shuffle and repeat indicators
     * while those modes are off.
     */
    private int activeIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested marks a bindService
     * call already made. Together they keep onStart from binding a second time before the
     * connection arrives, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuItemEnabled = true;
    /**
     * Flips on each blinker tick, so the elapsed time is shown and hidden in turn.
     */
    private boolean blinkState = false;
    /**
     * The handler is created with the activity, so runnables posted to it run on the thread that
     * built the activity. Info-lookup callbacks use it to touch dialogs and fields.
     */
    private final Handler handler = new Handler();
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The display rotation seen in onCreate.
     */
    private int lastRotation = -1;
    /**
     * The row to play once the service is available, read from the "AutoPlayTrack" extra of the
     * launch intent. -1 means none, and the value is set back to -1 after one use.
     */
    private int autoPlayTrack = -1;

    private AudioCacheService cacheService;
    private AudioCacheController cacheController;
    /**
     * The one cache reconciliation task in flight; syncCache cancels it before starting another,
     * and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;

    /**
     * The refresh toolbar item, or null while the options menu has not been built or has no
     * refresh item.
     */
    private MenuItem refreshItem;
    /**
     * True when refresh progress was asked for before refreshItem existed, and onCreateOptionsMenu
     * shows it then. The flag is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it true only for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * The last text given to setTrackTitle. It is kept even when the title view is missing, so it
     * can be saved, restored and compared against the no_track placeholder.
     */
    private String statusText;

    /**
     * Resource id of the app name, which AppInfo.getName uses when share text falls back to the
     * app name.
     */
    int appNameId = -1;



    //--------------
    //  Properties
    //--------------

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The class names that count as parents of this screen, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static helper, passing this activity and the "material" key.
        return parentChecker.isReachable(this, "material");
    }


    //-------------
    //  Callbacks
    //-------------

    @Override
    public void onClick(View view)
    {
        // Only the seven control ids below are handled; any other view does nothing.
        if (view != null)
        {
            int viewId = view.getId();

            // Play needs a bound service; without one the tap does nothing.
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // The service is given this activity's playlist first, so the play action
                    // plays this list even if the service last held another one.
                    audioService.setPlaylist(this.playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // Playback starts from the playlist's selected row, or from row 0 when there
                    // is no playlist.
                    if (playlist != null)
                        intent.putExtra("com.pelnoren.lagukunanta.extra.TRACK_INDEX", playlist.getCurrentIndex());
                    else
                        intent.putExtra("com.pelnoren.lagukunanta.extra.TRACK_INDEX", 0);
                    // Player type 0 is sent here and in every other play intent of this screen.
                    intent.putExtra("com.pelnoren.lagukunanta.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (viewId == R.id.pause)
            {
                // Pause and stop only send the action; the service decides which track they
                // affect.
                if (audioService != null)
                {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // When the service holds this playlist, the service moves to the previous track.
                // Otherwise only the local selection moves, nothing is played, and the rows are
                // redrawn so the highlight follows. Next works the same way.
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // The toggle is based on the saved preference rather than on the playlist's field,
                // so the button agrees with the check marks that onPrepareOptionsMenu draws from
                // the same preference.
                PlaybackMode mode = getSavedShuffleMode();
                if (mode == PlaybackMode.SEQUENTIAL)
                    setPlaylistMode(
                            PlaybackMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(
                            PlaybackMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Each tap cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
                // OFF, with a toast naming the new mode.
                RepeatMode mode = getSavedRepeatMode();
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public final void onTrackClick(int position)
    {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0)
            return;

        playTrack(position);
    }

    /**
     * Each item's group id is the action and its item id is the track position: 6 info, 14 play,
     * 15 resume, 16 pause, 17 stop, 18 rewind, 1 ringtone, 2 notification, 3 alarm, 4 share, 11
     * download and play, 12 download, 13 cancel the download, 19 delete the copy.
     * onContextItemSelected reads both.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null)
            return;

        // Positions outside the list get no menu at all. A valid row whose item is null still gets
        // the generic title and the sound and share entries, but no info, play or download
        // entries.
        if (playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(
                        6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);

                // Another row can be played; the player's current track resumed or paused,
                // stopped and rewound.
                if (isCurrentPlaylistPlaying() && audioService.hasTrack() && playlist.isCurrentIndex(position))
                {
                    if (audioService.isPaused())
                        menu.add(15, position, 0, R.string.audio_context_menu_resume);
                    else
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                else
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry is offered only on devices with a phone radio; setAudioAs checks
            // this again.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(
                        1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(
                        2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(
                        3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(
                        4,
                        position,
                        0, R.string.audio_context_menu_share);

            // A remote file can be downloaded (and played) while the cache has no copy, cancelled
            // while it is fetched, and its copy deleted.
            if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
            {
                // With no bound cache service, the checks below run against CacheItem.empty().
                CacheItem cached = cacheService != null ? cacheService.getCacheItem(audioItem.uri) : CacheItem.empty();
                // A queued or running download can only be cancelled and a pinned copy can only be
                // deleted. Any other state offers both download entries.
                if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING)
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                else if (cached.pinned)
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                else
                {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Row-menu items carry the row position as their item id, and an id of -1 goes straight to
        // the base class.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            // For track info, the track is parked in pendingItem and dialog 3, the progress
            // dialog, is shown. Its onPrepareDialog starts the lookup, and dialog 2 later takes
            // its place.
            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Deleting works with or without a bound cache service. When bound, the service is
            // called directly; otherwise a DELETE intent carrying the uri starts it.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                            cacheService.deleteCached(audioItem.uri);
                        else
                        {
                            Intent intent = new Intent("com.pelnoren.lagukunanta.AudioCache.action.DELETE",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.pelnoren.lagukunanta.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            // Play and resume both go through playTrack, which sends the play action for this row.
            case 14:
            case 15:
                playTrack(position);

                break;

            // Pause acts only when the service holds this playlist and the row is its current one;
            // any other row falls through with nothing done.
            case 16:
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    if (playlist.isCurrentIndex(position))
                    {
                        // startIndex is reset and auto start turned off before each command sent
                        // from this menu, as playTrack also does.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    if (playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Rewind seeks the playing track to 0 and clears the row's cached progress. For any
            // other row only the cached progress is cleared, which needs the cache service. The
            // rows are redrawn when something changed.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean needsRefresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                        needsRefresh = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getItemUri(position), 0);
                        needsRefresh = true;
                    }

                    if (needsRefresh)
                    {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Each sound entry runs a two-step permission chain. Write access to system settings
            // comes first, through requestWriteSettingsPermission and onActivityResult, and then
            // the storage permission through requestStorageAndSave. The number 1, 2 or 3 travels
            // with the row as the pending type.
            case 1:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                        requestStorageAndSave(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                    return true;
                }
                break;

            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        requestStorageAndSave(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                    return true;
                }
                break;

            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        requestStorageAndSave(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                    return true;
                }
                break;

            // Download only: the direct call is download, and the fallback intent sets AUTOPLAY to
            // false.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
                    {
                        if (cacheService != null)
                            cacheService.download(audioItem.uri);
                        else
                        {
                            Intent intent = new Intent("com.pelnoren.lagukunanta.AudioCache.action.DOWNLOAD",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.pelnoren.lagukunanta.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.pelnoren.lagukunanta.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            // For download and play, the cache service is handed a PendingIntent that starts the
            // play action for this row, together with the autoplay flag.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
                    {
                        // Each PendingIntent gets its own request code from
                        // NotificationIds.nextId. The platform matches PendingIntents on intent
                        // and request code but not on extras, so separate codes keep intents built
                        // for different rows from being treated as one.
                        int requestCode = NotificationIds.nextId();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        // The play intent carries the track index, player type, playlist id,
                        // manager prefix and title, because whoever fires it later has only the
                        // intent to go on.
                        Intent playIntent = new Intent("com.pelnoren.lagukunanta.audio.action.PLAY",
                                                       null,
                                                       this,
                                                       AudioService.class);
                        playIntent.putExtra("com.pelnoren.lagukunanta.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.pelnoren.lagukunanta.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("com.pelnoren.lagukunanta.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.pelnoren.lagukunanta.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio267302_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.pelnoren.lagukunanta.extra.TITLE", title);
                        // A second PendingIntent, which loads the saved playlist file through the
                        // playlist manager, is placed inside the play intent.
                        Intent loadPlaylistIntent =
                            Audio267302_PlaylistManager.createLoadIntent(this, "Audio267302_playlist.json");
                        // FLAG_IMMUTABLE keeps whoever fires the wrapped intents from filling in
                        // or changing them.
                        PendingIntent loadPlaylistPendingIntent =
                            PendingIntent.getService(this, NotificationIds.nextId(), loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE);
                        playIntent.putExtra("com.pelnoren.lagukunanta.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        // If no PendingIntent comes back, an error toast is shown and nothing is
                        // queued.
                        if (pendingPlayIntent != null)
                        {
                            if (cacheService != null)
                                cacheService.enqueueDownload(audioItem.uri, false, true, pendingPlayIntent);
                            else
                            {
                                Intent intent = new Intent("com.pelnoren.lagukunanta.AudioCache.action.DOWNLOAD",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.pelnoren.lagukunanta.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pelnoren.lagukunanta.extra.AUTOPLAY", true);
                                intent.putExtra("com.pelnoren.lagukunanta.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(intent);
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                           R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG)
                                .show();
                            return true;
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; unlike download and delete, there is no
            // intent fallback.
            case 13:
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            // Share builds its text with getListeningText, and falls back to the app name when the
            // row has neither a title nor a uri.
            case 4:
                if (shareMenuEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String message = getListeningText(audioItem);
                            if (message.length() == 0)
                                message = getString(
                                        R.string.listening_to,
                                        AppInfo.getName(this, appNameId));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                    }
                    else
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }
        // Every known group reports the selection as handled, even when its guards stopped it from
        // doing anything; only unknown groups reach the base class.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu is inflated afresh on each build, so the share and refresh items are removed
        // again every time they are not wanted.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When share is enabled, it is always shown as an action button with the share icon.
        if (shareMenuItemEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        // refreshItem is captured only when the refresh action stays in the menu. Otherwise it is
        // nulled, so the progress helpers skip it.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // Progress that was asked for before the menu existed is shown now.
            if (progressPending)
                showRefreshProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // result ends true when this method used the item, or when the base class reports it
        // handled.
        boolean result = false;
        boolean usedItem = true;

        switch (item.getItemId())
        {
            // There is no jump to the current track; this item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                break;

            // Share text prefers the service's now-playing text plus the current item's uri, then
            // the local playlist's selected item, then the app name. Example: now-playing "Song"
            // with uri "u" gives the listening_to string of "Song", then a space and "u".
            case R.id.share:
                {
                    String shareText = "";
                    if (audioService != null && audioService.hasTrack())
                    {
                        String trackTitle = audioService.getNowPlayingText();
                        // The no_track placeholder is never shared as a title.
                        if (trackTitle != null && trackTitle.length() > 0 &&
                                                  !trackTitle.equals(getString(R.string.no_track)))
                            shareText = getString(R.string.listening_to, trackTitle);

                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.hasUri())
                        {
                            if (shareText.length() > 0)
                                shareText += " ";
                            shareText += audioItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareText = getListeningText(audioItem);
                    }

                    if (shareText.length() == 0)
                        shareText = getString(
                                R.string.listening_to,
                                AppInfo.getName(this, appNameId));

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(intent);
                }
                break;

            // Refresh stores the scroll position and playback state, then starts a new expansion;
            // the result arrives as PLAYLIST_EXPANDED.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                break;

            // Shuffle items always apply the mode but leave usedItem false. The item still goes to
            // the base class, whose answer becomes the result.
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaybackMode.SEQUENTIAL, null);
                usedItem = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaybackMode.SHUFFLE, null);
                usedItem = false;
                break;

            // Repeat items apply only while a playlist exists, and then count as used. Without a
            // playlist they go to the base class untouched.
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(RepeatMode.OFF, null);
                else
                    usedItem = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                else
                    usedItem = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                else
                    usedItem = false;
                break;

            default:
                usedItem = false;
                break;
        }

        if (usedItem)
            result = true;
        else
            if (super.onOptionsItemSelected(item))
                result = true;

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The check marks in the shuffle and repeat submenus come from the saved preferences, so
        // they match what the indicator buttons toggle.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                int id;
                PlaybackMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == PlaybackMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_off;
                else
                    id = R.id.shuffle_mode_on;

                item = submenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                int id;
                RepeatMode repeatMode = getSavedRepeatMode();
                // Any repeat mode other than the two named ones marks "off".
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                item = submenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        // Request codes 1 to 3 are the sound types passed by requestStorageAndSave. The sound is
        // set for the pending row only when the first grant result is positive.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAudioAs(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAudioAs(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAudioAs(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after any result, including codes that the base class
        // handles.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code requestWriteSettingsPermission uses for the system settings
        // screen. The result code is not read; write access is checked again instead. If it was
        // granted, the chain goes on to the storage step with the pending type and row; otherwise
        // the request is dropped.
        if (requestCode == 50)
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                    requestStorageAndSave(pendingPermissionType, pendingPermissionTrack);
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            // Dialog 2 shows track info in a scrolling layout, and dialog 3 is the indeterminate
            // progress dialog shown while that info is fetched.
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its fields and its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .a()
                    .setView(trackInfoView)
                    .setPositiveButton(new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Closing the dialog clears the flag. onPrepareDialog then leaves the
                            // view alone, and onSaveInstanceState stops recording a scroll
                            // position.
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
                    })
                    .create();
            }
            break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running lookup and forgets the track. removeDialog then
                // drops the managed instance of dialog 3.
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if (pendingTrackInfoTask != null)
                            {
                                pendingTrackInfoTask.cancel(true);
                                pendingTrackInfoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
            {
                // The view is filled only while showingTrackInfo is true. showTrackInfo and the
                // lookup callbacks set the flag just before showDialog(2), and it can also be
                // restored from saved state.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        String text;
                        // A missing or empty title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            text = trackInfoTitle;
                        else
                            text = getString(R.string.track_has_no_title);
                        titleView.setText(text);
                    }

                    // Each optional field has a heading, a divider line and a text view. All three
                    // are shown when the field has text, and all three are set to GONE when it is
                    // null or empty. The same pattern repeats for album, year, stream status and
                    // description.
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Only showTrackInfo fills the stream status text, for live streams; file
                    // lookups set it to empty.
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog has laid out its
                            // content. trackInfoScrollY is 0 for a new lookup and holds the saved
                            // offset after recreation.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(
                                    new Runnable()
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
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }
                }
            }
            break;

            case 3:
            {
                // pendingItem comes from the info menu entry, or from saved state after
                // recreation, and a lookup runs each time dialog 3 is prepared.
                final AudioItem track = pendingItem;
                if (track != null)
                {
                    // Live streams ask their server for status through RemoteInfoTask, while files
                    // are read for artist, album and year by an asset or local task.
                    if (track.source.isLive())
                    {
                        // A stream whose uri failed last time is not queried again; it gets
                        // StreamInfo.empty() straight away. Only the single most recent failing
                        // uri is remembered, so any other uri is still queried.
                        if (isNewBadHtml(track.uri))
                        {
                            RemoteInfoTask.Listener callback = new RemoteInfoTask.Listener()
                            {
                                @Override
                                public void onResult(StreamInfo info)
                                {
                                    showTrackInfo(track, info);
                                }

                                @Override
                                public void onError(String url, int code)
                                {
                                    // The failing url is remembered, so the next request for it
                                    // skips the query.
                                    lastBadHtml = url;
                                }
                            };
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            // The task is kept in pendingTrackInfoTask, so cancelling the dialog
                            // or destroying the activity can cancel it.
                            pendingTrackInfoTask = task;
                            task.execute(track.uri);
                        }
                        else
                            showTrackInfo(track, StreamInfo.empty());
                    }
                    else
                    {
                        // This callback is shared by the asset task and the local task.
                        TrackInfoCallback callback = new TrackInfoCallback()
                        {
                            @Override
                            public void onTrackInfo(final TrackInfo info)
                            {
                                // The pending task and item are cleared first, so a dialog cancel
                                // that arrives later finds nothing to cancel.
                                pendingTrackInfoTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    // The dialog work is posted to the handler, so it runs on the
                                    // activity's thread whichever thread delivers the callback.
                                    handler.post(
                                        new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                // The progress dialog is removed before the info
                                                // fields are filled and dialog 2 is shown.
                                                removeDialog(3);

                                                trackInfoTitle = track.title;
                                                // Missing info or missing fields become empty
                                                // strings, which onPrepareDialog treats as absent
                                                // and hides.
                                                trackInfoArtist = (info != null && info.artist != null ? info.artist : "");
                                                trackInfoAlbum = (info != null && info.album != null ? info.album : "");
                                                trackInfoYear = (info != null && info.year != null ? info.year : "");
                                                trackInfoShoutcast = "";
                                                // The title and description come from the playlist
                                                // item, not from the file.
                                                trackInfoDescription = track.description;
                                                trackInfoScrollY = 0;

                                                showingTrackInfo = true;
                                                showDialog(2);
                                            }
                                        });
                                }
                            }
                        };

                        // Tracks packaged as assets are opened as an AssetFileDescriptor, with the
                        // playlist's folder, if any, put in front of the file name. Example:
                        // folder "music" and uri "a.mp3" give "music/a.mp3".
                        if (track.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTrackInfoTask = task;
                            try
                            {
                                String fileName = track.uri;
                                // A lookup restored before the list is back has no folder; the
                                // asset then cannot be read, as handled below.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    fileName = folder + "/" + fileName;
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(afd);
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the dialog still appears with the
                                // item's title and description, and with empty artist, album and
                                // year.
                                e.printStackTrace();
                                pendingTrackInfoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(
                                        new Runnable()
                                        {
                                            private AudioItem trackInfoTrack = track;

                                            @Override
                                            public void run()
                                            {
                                                removeDialog(3);

                                                trackInfoTitle = trackInfoTrack.title;
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";
                                                trackInfoDescription = trackInfoTrack.description;
                                                trackInfoScrollY = 0;

                                                showingTrackInfo = true;
                                                showDialog(2);
                                            }
                                        });
                                }
                            }
                        }
                        else
                        {
                            // Any other non-live track is looked up by its uri.
                            LocalInfoTask task = new LocalInfoTask(callback);
                            pendingTrackInfoTask = task;
                            task.execute(track.uri);
                        }
                    }
                }
                else
                {
                    // With no pending track, the progress dialog is removed through a posted
                    // runnable, which runs after this prepare call returns.
                    if (handler != null)
                    {
                        handler.post(
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                }
                            });
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    //-----------------
    //  Implementation
    //-----------------

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio267302_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Every broadcast between this screen and its services goes through this in-process
        // manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio267302_activity_title);

        // The control bar is a ViewStub inflated with the music_controls layout. NO_ID leaves the
        // inflated root with its own layout id instead of assigning one from the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility
        // often; the other buttons only need a listener.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // A fixed size tells the RecyclerView that item changes do not change its own size.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // -1 means the app name id has not been read yet.
        if (appNameId == -1)
            appNameId = AppInfo.getAppNameId(this);

        // fromState becomes true when a track-info lookup was under way at save time; it also
        // makes the cache load below use an age of 0.
        boolean fromState = false;
        if (savedInstanceState != null)
        {
            // The track-info dialog state and the last failing stream uri come back under the keys
            // that onSaveInstanceState wrote.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                fromState = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title text, if any, is shown again at once.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // Refresh-progress and refresh-item state come back too, so onCreateOptionsMenu
            // rebuilds the menu as it was.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // A notification launch or a saved state turns off plain autoplay of track 0, but an
            // explicit AutoPlayTrack row still applies.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh start from the launcher gives true, while a rotation (saved state
        // present) or a tap on the notification gives false.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // While the manager is still loading or expanding from an earlier run, no new request is
        // sent, and this screen waits for the manager's broadcast. On a fresh start it still works
        // out whether the list expands, so the refresh item can show.
        if (Audio267302_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio267302_track_types,
                            R.array.Audio267302_track_files);
                needRefresh = playlistExpandable;
            }
            // During an expansion progress is requested. refreshItem is still null here, so
            // showRefreshProgress only sets progressPending.
            if (Audio267302_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        else
        {
            // When the manager is not busy, an expandable list starts a load of the saved JSON
            // copy, and a PLAYLIST_NOT_LOADED answer leads to a full expansion. A non-expandable
            // list is built from the resource arrays here and shown at once.
            playlistExpandable =
                Playlist.isExpandable(this,
                        R.array.Audio267302_track_types,
                        R.array.Audio267302_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;
                // The maximum cache age is one day. 0 is passed instead
                // while the track-info dialog is up or a lookup was restored.
                loadPlaylistFromCache(showingTrackInfo || fromState ? 0L : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // The expander reads the file, title, description and type arrays, applies the
                // saved shuffle and repeat modes, and records this class name as the owner.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio267302/playlist_749967_495624_267302";
                expander.withResources(
                    this,
                    R.array.Audio267302_track_files,
                    R.array.Audio267302_track_titles,
                    R.array.Audio267302_track_descriptions,
                    R.array.Audio267302_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.playbackMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.ownerClassName = getClass().getName();
                // refreshList installs the adapter, restores the scroll position and may autoplay
                // once the service is bound.
                playlist = expander.build();
                refreshList();
            }
        }

        // The hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // An ad is loaded into the content ad layout, and onDelayedAdLoad repeats this.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        Display display = ((WindowManager)getSystemService (WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 makes applyThemeColors derive the icon color from the toolbar theme;
        // onToolbarSwatchReady later passes a real text color.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with the START action creates the service if needed, and the connection callback
        // then sets audioService. The flags keep a second onStart or a playTrack call from binding
        // twice before that happens.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.pelnoren.lagukunanta.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.pelnoren.lagukunanta.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a guard, and onStop unbinds it without
        // one, so the two calls stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Each receiver is registered only while its field is null. onStop unregisters and nulls
        // all three, so each start registers each receiver once.
        if (audioServiceReceiver == null)
        {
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

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.pelnoren.lagukunanta.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pelnoren.lagukunanta.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null)
        {
            // Playlist manager broadcasts cover a load, a failed load, a save, an expansion and
            // errors, and PlaylistManagerReceiver handles them.
            IntentFilter intentFilter = new IntentFilter("com.pelnoren.lagukunanta.Audio267302.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pelnoren.lagukunanta.Audio267302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pelnoren.lagukunanta.Audio267302.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pelnoren.lagukunanta.Audio267302.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pelnoren.lagukunanta.Audio267302.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // The controls are redrawn from whatever service reference is held now, and
        // onServiceConnected redraws them again once the binding is live.
        refreshPlaybackUi();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A pending lookup item is saved, so onCreate can set fromState and the lookup can run
        // again.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is recorded only while the dialog is showing; without it,
        // onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the activity as kept across a configuration change; onPause resets the flag.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // When an expandable list comes back from being stopped, it follows the manager's last
        // status. After an expansion the list is expanded again; after a save the saved copy is
        // reloaded with a one-day age limit. Other statuses leave the list as it is.
        if (playlistExpandable)
        {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio267302_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistFromCache(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // -1 means no background color was found; the controls then keep their background, and
        // only the icon tint changes.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;

            // The control bar gets the same background color as the toolbar.
            LinearLayout buttonLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (buttonLayout != null)
                buttonLayout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        retainedForConfigChange = false;

        // The scroll position, playback state and current row are written on every pause, and
        // refreshList reads them on the next start.
        savePlaybackState();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is saved to the JSON file on stop, unless the manager is already
        // saving or expanding.
        if (playlistExpandable && !Audio267302_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // The sync task reads this activity's fields, so it is cancelled before the services are
        // released.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens only if a bind was made or is pending. The flags are then reset, so
        // the next onStart binds again.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped here. refreshPlaybackUi then looks up the seek bar again,
        // and a null title view makes it take the title from the service. progressUpdater also
        // stops rescheduling itself while progressBar is null.
        titleView = null;
        progressBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onDestroy()
    {
        // Any running info lookup is cancelled, and the pending track is dropped.
        if (pendingTrackInfoTask != null)
        {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        pendingItem = null;

        // The service reference is dropped here, not on disconnect, so it stays set across a stop
        // and a later start.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }


    //----------------
    //  Value methods
    //----------------

    private void setTotalTimeText(String timeString)
    {
        // The view is looked up on first use and then cached. When it is missing, the text is
        // simply not shown.
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeString);
    }

    private void setCurrentTimeText(String timeString)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    private void setTrackTitle(String trackTitle)
    {
        // The text is stored before the view check, so it is kept even when there is no view.
        statusText = trackTitle;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(trackTitle);
    }

    private void setRepeatMode(RepeatMode mode, String message)
    {
        // The mode goes to the service, the local playlist, the indicator and the preferences, so
        // all four agree.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The mode is stored by enum name, and getSavedRepeatMode parses it back with
                // valueOf.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu choices pass null and show no toast, while button taps pass a message.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void setPlaylistMode(PlaybackMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.playbackMode = mode;
            // Choosing shuffle reshuffles the local order every time, even when shuffle was
            // already on.
            if (mode == PlaybackMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.playbackMode = mode;
            if (mode == PlaybackMode.SHUFFLE)
            {
                // The service's playlist is reshuffled only when its order differs from the local
                // list's, so a list already in the local order is not shuffled a second time.
                boolean sameOrder = (playlist != null && servicePlaylist.hasSameOrder(playlist));
                if (!sameOrder)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by name under PLAYLIST_MODE, and read back by getSavedShuffleMode.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }


    //---------------
    //  Preferences
    //---------------

    private SharedPreferences getPrefs()
    {
        // One private preferences file holds both mode keys, while savePlaybackState uses the
        // activity's own getPreferences file instead.
        return getSharedPreferences("com.pelnoren.lagukunanta.AudioActivity", Context.MODE_PRIVATE);
    }

    private PlaybackMode getSavedShuffleMode()
    {
        PlaybackMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        // The stored name defaults to SEQUENTIAL, so the fallback below to the playlist's or the
        // service's mode runs only when getPrefs returns null. A stored name that is not a
        // PlaybackMode constant makes valueOf throw.
        if (prefs != null)
            shuffleMode = PlaybackMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                    PlaybackMode.SEQUENTIAL.name()));
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.playbackMode;
            else if (audioService != null)
                shuffleMode = audioService.getPlaybackMode();
            else
                shuffleMode = PlaybackMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private RepeatMode getSavedRepeatMode()
    {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        // Works like the shuffle lookup, with OFF as the default name.
        if (prefs != null)
            repeatMode = RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name()));
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        }

        return repeatMode;
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is saved, or 0 when no row is fully visible, and
            // refreshList scrolls back to it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        // The playback state, by name, and the selected row are stored along with
                        // the scroll position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    //----------------
    //  Other methods
    //----------------

    private boolean isCurrentPlaylistPlaying()
    {
        // True whenever the service is bound and holds this playlist, whether it is playing,
        // paused or stopped. Most controls use it to choose between talking to the service and
        // changing only the local list.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private String getTypeLabel(int ringtoneType)
    {
        int labelId;
        // Maps the three RingtoneManager types to their display labels. Any other value throws,
        // and the callers here pass only those three.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(labelId);
    }

    private String getListeningText(AudioItem audioItem)
    {
        String text = "";

        // Builds "title (artist, album, year)" from whichever parts are present, then appends the
        // uri when the item has one. Example: title "Song", artist "A", no album, year "1999" and
        // uri "u" give "Song (A, 1999) u", which is then wrapped in the listening_to string.
        if (audioItem != null &&
        	audioItem.title != null &&
        	audioItem.title.length() > 0)
        {
        	boolean haveArtist = audioItem.artist != null &&
                                 audioItem.artist.length() > 0;
        	boolean haveAlbum = audioItem.album != null &&
        	                    audioItem.album.length() > 0;
        	boolean haveYear = audioItem.year != null &&
        	                   audioItem.year.length() > 0;

        	// With no artist, album or year, the title stands alone.
        	if (haveArtist || haveAlbum || haveYear)
        	{
                text = audioItem.title + " (";
                if (haveArtist)
                {
                    text += audioItem.artist;
                    if (haveAlbum)
                        text += ", " + audioItem.album;
                    if (haveYear)
                    	text += ", " + audioItem.year;
                }
                else if (haveAlbum)
                {
                	text += audioItem.album;
                    if (haveYear)
                    	text += ", " + audioItem.year;
                }
                else if (haveYear)
                	text += audioItem.year;
                text += ")";
        	}
        	else
                text = audioItem.title;

            if (audioItem.hasUri())
            {
                if (text.length() > 0)
                    text += " ";
                text += audioItem.uri;
            }
        }
        else if (audioItem != null &&
        		 audioItem.uri != null &&
        		 audioItem.uri.length() > 0)
            text = audioItem.uri;

        // With no title, the uri alone is used. With neither, the text is empty, and callers fall
        // back to the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // One Toast is created and then reused; each message sets its text and shows it again.
            if (toast== null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int textColor)
    {
        // -1 asks for the contrast color of the toolbar theme's color. If the theme has no toolbar
        // attribute, the previous active color is kept.
        if (textColor == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                int swatchColor = ThemeColors.getToolbarColor(this, toolbarTheme);
                int defaultIconColor = ThemeColors.getContrastColor(swatchColor);
                activeIconColor = defaultIconColor;
            }
        }
        else
            activeIconColor = textColor;
        // The inactive color starts equal to the active one. It is then derived from the toolbar
        // color and the active color when a toolbar theme exists.
        inactiveIconColor = activeIconColor;
        int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            int swatchColor = ThemeColors.getToolbarColor(this, toolbarTheme);
            inactiveIconColor = ThemeColors.getInactiveColor(swatchColor, activeIconColor);
        }

        // Play, pause, previous, next and the texts get the active color. Shuffle and repeat start
        // in the inactive color until updateShuffleIcon and updateRepeatIcon tint them by mode.
        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null)
            icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null)
            icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeIconColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeIconColor);

        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null)
            icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView)findViewById(R.id.next);
        if (icon != null)
            icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null)
            icon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null)
            icon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeIconColor);
    }

    private void updateRepeatIcon(RepeatMode mode)
    {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            // Repeat-one has its own drawable, while all-tracks and off share one drawable and
            // differ only by tint.
            switch (mode)
            {
                case OFF:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIcon(PlaybackMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (mode)
            {
                // Turning shuffle on only changes the tint and keeps whatever drawable is set;
                // turning it off also resets the drawable.
                case SHUFFLE:
                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIcons()
    {
        // Both indicators follow the saved preferences. This runs after the service connects and
        // after a playlist is loaded or expanded.
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and receives the button id, so each caller switches on
        // BUTTON_POSITIVE and BUTTON_NEGATIVE.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(listener)
            .setNegativeButton(listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void requestWriteSettingsPermission(final int ringtoneType,
                                                final int position)
    {
        // The pending type and row are stored before asking, because the answer arrives later in
        // onActivityResult.
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = position;
        showConfirmDialog(
    		getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    switch(id)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The system settings page for write access is opened for this app's
                            // package, and its result comes back with request code 50.
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(
                                    Uri.parse("package:com.pelnoren.lagukunanta"));
                            startActivityForResult(
                                    intent,
                                    50);
                            break;

                        // The negative button, and any other button, drop the pending request, as
                        // cancelling the dialog does.
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            });
    }

    private void requestStorageAndSave(final int ringtoneType,
                                       final int position)
    {
        // The pending values are stored for the asynchronous permission answer, and the request
        // code given to requestPermissions is the type itself.
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says a rationale should be shown, the user confirms first;
            // otherwise the permission is requested directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale( this,
                                                                     Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            switch(id)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                            Audio267302.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingPermissionType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    });
            }
            else
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
        }
        else
        {
            // With storage already granted, the sound is set at once and the pending request is
            // cleared.
            switch (ringtoneType)
            {
                case 1:
                    setAudioAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAs(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void setAudioAs(int position, int ringtoneType)
    {
        String externalStorageState = Environment.getExternalStorageState();
        // External storage must be mounted; otherwise a toast names the sound type that could not
        // be set.
        boolean canWriteToStorage = Environment.MEDIA_MOUNTED.equals(externalStorageState);
        if (canWriteToStorage)
        {
            if (playlist != null)
            {
                AudioItem item = null;
                // An invalid row leaves item null and ends in the selected-item error toast.
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null)
                {
                    // Live streams cannot be set as any sound, and a ringtone also needs a phone
                    // radio; notification and alarm sounds do not.
                    if (item.source.isLive())
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    else
                    {
                        // SetRingtoneService receives the item, the playlist's folder and the
                        // RingtoneManager type, and does the work.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelnoren.lagukunanta.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pelnoren.lagukunanta.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pelnoren.lagukunanta.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
    }

    private boolean canWriteSettings()
    {
        boolean result = false;

        // Write access to system settings is a runtime check only from Android M on; earlier
        // versions count it as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        else
            result = true;

        return result;
    }

    private boolean hasTelephony()
    {
        // When the telephony service cannot be obtained, the device counts as having a phone
        // radio. Otherwise any phone type other than NONE counts.
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
                Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();
            result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    private void showRefreshProgress()
    {
        // progressPending records whether the request could not be shown yet, so
        // onCreateOptionsMenu can show it once refreshItem exists.
        if (refreshItem != null)
            MenuItemCompat.expandActionView(refreshItem);

        progressPending = (refreshItem == null);
    }

    private void hideRefreshProgress()
    {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);

        progressPending = false;
    }

    private void refreshPlaybackUi()
    {
        // The seek bar is looked up on every call, since onStop drops the cached field. With no
        // seek bar, nothing else is updated.
        progressBar = (SeekBar)findViewById(R.id.seekbar);
        if (progressBar != null)
        {
            // The controls are live only while the service holds this playlist; otherwise every
            // part is reset.
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                progressBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // The seek bar works in the units that getDuration and getPosition return, and
                    // TimeFormatter turns the same numbers into text.
                    progressBar.setMax(audioService.getDuration());

                    // The title is taken from the service when the title view was dropped, when
                    // nothing was shown yet, or when the placeholder is showing. Otherwise the
                    // current text stays.
                    if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int pos = audioService.getPosition();
                    // -1 from getPosition means there is no position, so the bar and the time show
                    // zero.
                    if (pos != -1)
                    {
                        progressBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    // While playing, progressUpdater is scheduled one second ahead, and it keeps
                    // rescheduling itself while playback continues.
                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000);
                }
                else
                    progressBar.setProgress(0);

                // A fresh listener is set on each refresh. Only user drags seek, and only if this
                // playlist still belongs to the service at that moment.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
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
            else
            {
                // For any other playlist the bar is disabled and zeroed, the times reset to
                // "0:00", the title shows the placeholder and blinking stops.
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

	        	// The rows are redrawn to pick up the reset state.
	        	RecyclerView.Adapter adapter = trackList.getAdapter();
	        	if (adapter != null)
	        		adapter.notifyDataSetChanged();
            }
        }
    }

    private void resetProgress()
    {
        if (progressBar == null)
            progressBar = (SeekBar)findViewById(R.id.seekbar);
        if (progressBar != null)
            progressBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void savePlaylist()
    {
        // The SAVE request names the same JSON file that loadPlaylistFromCache and expandPlaylist
        // use.
        Intent intent = new Intent(
                "com.pelnoren.lagukunanta.Audio267302.PlaylistManager.action.SAVE",
                null,
                this,
                Audio267302_PlaylistManager.class);
        intent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.FILENAME", "Audio267302_playlist.json");
        // The playlist itself goes through the manager's static slot, not the intent, and is
        // placed there before the service is started.
        Audio267302_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void playTrack(int position)
    {
        // The local selection moves first, so the play button and later saves see this row even if
        // nothing plays.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        AudioItem targetItem = null;
        // The item is looked up through the adapter, which holds the same playlist after
        // refreshList. If no item is found, nothing plays.
        AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
        if (adapter != null)
            targetItem = adapter.getItem(position);

        if (targetItem != null && audioService != null)
        {
            // The service gets this playlist, startIndex 0 and auto start off, and the row goes in
            // TRACK_INDEX.
            audioService.setPlaylist(this.playlist);
            audioService.startIndex = 0;

            audioService.setAutoStart(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.pelnoren.lagukunanta.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView makes refreshPlaybackUi take the new track's title from the
            // service.
            titleView = null;

            // If the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected redraws the controls; otherwise they are redrawn now.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlaybackUi();
        }
    }

    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    private void stopBlinking()
    {
    	if (blinker != null)
        {
    		// Blinking is stopped only once the elapsed-time view is known. That view is then
    		// forced visible, so it is not left hidden in the middle of a blink.
    		if (currentTimeView != null)
            {
    			blinker.stop();
    			currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void loadPlaylistFromCache(long expirationPeriod)
    {
    	Intent intent = new Intent("com.pelnoren.lagukunanta.Audio267302.PlaylistManager.action.LOAD",
									null,
									this,
									Audio267302_PlaylistManager.class);
    	intent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.FILENAME", "Audio267302_playlist.json");
    	// The maximum age in milliseconds goes along with the file name, and the manager answers
    	// with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    	intent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationPeriod);
    	startService(intent);
    }

    private void expandPlaylist()
    {
    	Intent intent = new Intent("com.pelnoren.lagukunanta.Audio267302.PlaylistManager.action.EXPAND",
    									null,
    									getApplicationContext(),
    									Audio267302_PlaylistManager.class);
    	// An expander with its key and modes but no resource arrays is placed in the manager's
    	// slot. The array ids travel in the intent instead, for the manager to read.
    	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    	expander.key = "Audio267302/playlist_749967_495624_267302";
    	expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    	expander.playbackMode = getSavedShuffleMode();
    	expander.repeatMode = getSavedRepeatMode();
    	expander.ownerClassName = getClass().getName();
    	Audio267302_PlaylistManager.setCurrentPlaylist(expander.build());
    	intent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.FILES_RES_ID",
    					R.array.Audio267302_track_files);
    	intent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.TITLES_RES_ID",
    					R.array.Audio267302_track_titles);
    	intent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
    					R.array.Audio267302_track_descriptions);
    	intent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.TRACK_TYPES_RES_ID",
    					R.array.Audio267302_track_types);
    	intent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.FILENAME",
    					"Audio267302_playlist.json");
    	// The manager is asked to save the expanded list to the JSON file itself; the
    	// PLAYLIST_EXPANDED handler here does not save it.
    	intent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	startService(intent);
    	// Progress shows until PLAYLIST_EXPANDED or an expansion error arrives, or until onStop
    	// hides it.
    	showRefreshProgress();
    }

    private void syncCache()
    {
        // Only one sync runs at a time, since a new request cancels the previous one. The task
        // reads the activity through its activity field, which is set before execute.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private void refreshList()
    {
        AudioListAdapter adapter = null;
    	if (trackList == null)
    		return;
    	// The adapter is created once, with this activity as context and as click and menu
    	// listener; later calls only swap its playlist.
    	if (trackList.getAdapter() == null)
        {
    		adapter = new AudioListAdapter(
					this,
					this,
					this,
					this.playlist,
					R.layout.audio_list_row_audio267302);
    		trackList.setAdapter(adapter);
        }
    	else
        {
    		adapter = (AudioListAdapter)trackList.getAdapter();
    		if (adapter != null)
    			adapter.setPlaylist(playlist);
        }

    	// The list scrolls back to the row that savePlaybackState stored, or to row 0.
    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Cache states are reconciled in the background each time the list changes.
        syncCache();

        // Autoplay needs both a playlist and a bound service. Without the service nothing is used
        // up here, and onServiceConnected makes the same decision later.
        if (playlist != null && audioService != null)
        {
            // Example: launched with AutoPlayTrack 2 while the service is stopped, row 2 plays and
            // both autoplay fields are cleared, so a later load does not play again. A service
            // paused on this same playlist is left paused.
            if (autoPlayTrack >= 0)
            {
                Playlist serviceList = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(serviceList);

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Without plain autoplay the method returns early, leaving autoPlayOnStart as it
                // is.
                if (!autoPlayOnStart)
                    return;

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }

            autoPlayOnStart = false;
        }
    }

    // Hands the newly loaded playlist to the service, keeping the current track selected
    private void syncServicePlaylist(Playlist sourcePlaylist)
    {
        // At both call sites, sourcePlaylist is the object just stored in the playlist field, so
        // the isEqualTo test below compares the service's list with the new one.
        if (audioService != null && sourcePlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // An equal list needs no remapping, and a list belonging to a different playlist
                // makes the method return with the service's list untouched.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(sourcePlaylist))
                        return;

                    // The service's stored index is trusted only while it points at the item the
                    // service reports as current in the new list too. Otherwise the item is looked
                    // up in the new list, first as an item, then by uri. Example: a reload inserts
                    // one track at the top, so the playing track moves from 3 to 4 and the lookup
                    // returns 4.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 ||
                        !AudioItem.areSame(sourcePlaylist.getItem(serviceIndex), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            serviceIndex = sourcePlaylist.indexOf(item);
                            if (serviceIndex == -1)
                                serviceIndex = sourcePlaylist.indexOfUri(item.uri);
                        }
                        else
                            serviceIndex = -1;
                    }

                    if (sourcePlaylist.isValidIndex(serviceIndex))
                        sourcePlaylist.setCurrentIndex(serviceIndex);
                }

                // The new list takes the service's playback state before it replaces the service's
                // list.
                sourcePlaylist.playbackState = audioService.getState();
            }

            // Unless the method returned above, the service ends up holding the new list object
            // itself, shared with this screen.
            audioService.setPlaylist(sourcePlaylist);
            audioService.startIndex = 0;
        }
    }

    // Updates the progress bar
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick copies the service position to the bar and the elapsed text. The ticks end
            // once the service reference is gone, the seek bar was dropped in onStop, or playback
            // is no longer running.
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        progressBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        progressBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause shows only while the service is playing this playlist; otherwise play shows. When
        // both buttons exist, exactly one is visible after each call.
        final boolean showPause = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }


	//-----------------------------------
	//  Service connection & receivers
	//-----------------------------------

    private ServiceConnection playerConnection = new ServiceConnection()
	{
		// The binder exposes the service object through binder.serviceReference. After binding, the
		// controls are refreshed first, then the two lists are linked, then any pending autoplay
		// runs.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
		    ServiceBinder binder = (ServiceBinder) service;
		    audioService = (AudioService) binder.serviceReference.get();
			// Set on connection and cleared on disconnect, while audioService itself stays set
			// until onDestroy.
			serviceBound = true;

			refreshPlaybackUi();

            if (audioService != null)
            {
                if (isCurrentPlaylistPlaying())
                {
                    // A service paused on this playlist makes the elapsed time blink.
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            }

            if (playlist != null && audioService != null)
	        {
	            Playlist servicePlaylist = audioService.getPlaylist();
	            // If the service holds a non-empty list of the same playlist, the screen adopts
	            // the service's object, so both share one current row and one state. A null or
	            // empty service list is given this screen's list instead. A non-empty list of
	            // another playlist is left alone.
	            if (servicePlaylist != null && servicePlaylist.size() != 0)
	            {
	                boolean sameList = playlist.isSamePlaylist(servicePlaylist);
	                if (sameList)
	                {
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;

                        audioService.setAutoStart(false);

                        AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
	                }
	            }
	            else
	            {
	                audioService.setPlaylist(playlist);
	                audioService.startIndex = 0;
                    audioService.setAutoStart(false);
	            }

	            // A track from the launch intent wins over plain autoplay of track 0. As in
	            // refreshList, either plays only if the service is stopped, or paused on another list.
	            boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
	            if (autoPlayTrack >= 0)
	            {
                    if (mayPlay)
                        playTrack(autoPlayTrack);
	                autoPlayTrack = -1;
	                autoPlayOnStart = false;
	            }
	            else if (autoPlayOnStart)
	            {
                    if (mayPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
	            }
	        }

            // The indicators follow the saved modes once connected.
            updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only serviceBound changes here. bindRequested stays set, so onStart does not bind
			// again until onStop has unbound.
			serviceBound = false;
		}
	};

	/**
	 * Mirrors the service's broadcasts in the controls, and is registered only between onStart and
	 * onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored unless the service holds this playlist.
			if (!isCurrentPlaylistPlaying())
				return;

			if ("com.pelnoren.lagukunanta.broadcast.POSITION_CHANGED".equals(action))
			{
			    if (progressBar != null)
			    {
	                // SEEK_POSITION defaults to 0 when it is missing.
	                int seekPos = intent.getIntExtra(
	                    "com.pelnoren.lagukunanta.extra.SEEK_POSITION",
	                    0);
	                progressBar.setProgress(seekPos);
	                setCurrentTimeText(TimeFormatter.format(seekPos));
			    }
			}
			else if ("com.pelnoren.lagukunanta.broadcast.STATE_CHANGED".equals(action))
			{
			    String playbackStateStr = intent.getStringExtra("com.pelnoren.lagukunanta.extra.STATE");

			    // The STATE extra is a PlaybackState name, and valueOf needs an exact constant
			    // name.
			    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateStr);
			    switch (playbackState)
			    {
			        // Paused shows the play button and makes the elapsed time blink.
			        case Paused:
			            updatePlayPauseButtons(false);
			            startBlinking();
			            break;

			        // Playing redraws all the controls, which also schedules progressUpdater
			        // again.
			        case Playing:
			            refreshPlaybackUi();
			            updatePlayPauseButtons(true);
			            stopBlinking();
			            break;

	                // Preparing already shows the pause button and zeroed progress, together with
	                // the new title from the service.
	                case Preparing:
	                {
	                    if (audioService != null)
	                        setTrackTitle(audioService.getNowPlayingText());

	                    updatePlayPauseButtons(true);

	                    stopBlinking();

	                    if (progressBar != null)
	                        progressBar.setProgress(0);
	                    setCurrentTimeText("0:00");
	                }
	                break;

			        // Stopped clears the title to empty, unless it already shows the placeholder.
			        case Stopped:
			        {
			            resetProgress();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
			        }
			        break;

			        default:
			            break;
			    }

	        	// The rows are redrawn after every state change.
	        	RecyclerView.Adapter adapter = trackList.getAdapter();
	        	if (adapter != null)
	        		adapter.notifyDataSetChanged();
			}
			else if ("com.pelnoren.lagukunanta.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.pelnoren.lagukunanta.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the placeholder. While the service is stopped, a title other
				// than the placeholder is cleared instead. Example: stopped, with "Song" shown and
				// new text "Other", gives "".
				if (text == null || text.length() == 0)
				    text = getString(R.string.no_track);
				else if (audioService != null &&
				         audioService.getState() == AudioService.PlaybackState.Stopped)
				    if (statusText != null &&
				        !statusText.equals(getString(R.string.no_track)))
				        text = "";
				setTrackTitle(text);
			}
			else if ("com.pelnoren.lagukunanta.broadcast.ERROR".equals(action))
			{
				// Errors replace the title with their message; a missing message changes nothing.
				String message = intent.getStringExtra("com.pelnoren.lagukunanta.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.pelnoren.lagukunanta.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.pelnoren.lagukunanta.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Completes the load and expand requests sent to the playlist manager. The new list is read
     * from the manager's static slot, not from the broadcast.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.pelnoren.lagukunanta.Audio267302.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out against the old list, before it is replaced. It is true when the
                // service holds no list or the same playlist, and false when there is no service.
                boolean playlistIsPlaying = (audioService != null ?
                                             audioService.getPlaylist() == null ||
                                             audioService.getPlaylist().isSamePlaylist(playlist) :
                                             false);

                // The saved modes override whatever modes the loaded list carried.
                RepeatMode repeatMode = getSavedRepeatMode();

                PlaybackMode shuffleMode = getSavedShuffleMode();

                Playlist newPlaylist = Audio267302_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;

                    playlist.playbackMode = shuffleMode;

                    // The service is linked first; then the adapter gets the new list, and
                    // autoplay may run in refreshList.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIcons();

                    // The loaded list is saved back to the JSON file straight away.
                    savePlaylist();

                    // A service that held no list or the same playlist is given the new object.
                    // audioService is non-null here, because the flag is false without it.
                    if (playlistIsPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The controls are redrawn and, if the service is paused, blinking starts, as
                    // in onServiceConnected.
                    refreshPlaybackUi();

                    if (audioService != null)
                    {
                        if (isCurrentPlaylistPlaying())
                        {
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                                startBlinking();
                        }
                    }
                }
            }
            else if ("com.pelnoren.lagukunanta.Audio267302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.pelnoren.lagukunanta.Audio267302.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // An expansion follows the same steps as a load, except that nothing is saved
                // here. The progress is hidden at the end, even when no list arrived.
                boolean playlistIsPlaying = (audioService != null ?
                                             audioService.getPlaylist() == null ||
                                             audioService.getPlaylist().isSamePlaylist(playlist) :
                                             false);

                RepeatMode repeatMode = getSavedRepeatMode();

                PlaybackMode shuffleMode = getSavedShuffleMode();

                Playlist newPlaylist = Audio267302_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;

                    playlist.playbackMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIcons();

                    if (playlistIsPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.pelnoren.lagukunanta.Audio267302.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.pelnoren.lagukunanta.Audio267302.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Errors carry a PlaylistStatus name, and only an expansion error needs action
                // here, ending the refresh progress.
                String statusString = intent.getStringExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.STATUS");
                if (statusString == null)
                    return;
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status)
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

	/**
	 * Runs off the main thread and reads the activity's playlist and services directly through its
	 * activity field. It returns whether any cache record changed, so onPostExecute can redraw.
	 */
	final class CacheSyncTask extends AsyncTask
    {
	    Audio267302 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean dirty = false;

            if (playlist != null && activity.cacheService != null)
            {
                // Both policies are read once per run.
                boolean storageAvailable = CachePolicy.isCachingEnabled();
                boolean downloadAllowed = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // With a service, the current item matters: the item the service is playing
                    // keeps a live state, and every other item loses one.
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem servicePlayingItem = isServicePlaylist ?
                                                   activity.audioService.getCurrentItem() :
                                                   AudioItem.empty();

                    int cnt = activity.playlist.size();
                    for (int i = 0; i < cnt && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String uri = audioItem.uri;
                        boolean isPlaying = audioItem.matches(servicePlayingItem);

                        // Only uris that the cache service tracks have their records reconciled.
                        if (activity.cacheService.isTracked(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                            // A pinned copy whose file is gone, or any pinned copy while caching
                            // is off, is unpinned.
                            if (cacheItem.pinned)
                            {
                                if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName)))
                                {
                                    activity.cacheService.setPinned(uri, false);
                                    dirty = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A finished download whose file is present becomes pinned;
                                // without the file the record goes back to NONE. Example:
                                // DOWNLOADED with the file on disk becomes a pinned copy and marks
                                // the run as dirty.
                                if (storageAvailable && activity.cacheFileExists(cacheItem.fileName))
                                    activity.cacheService.setPinned(uri, true);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                dirty = true;
                            }

                            // state is the value read before any of the changes above.
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are started again when automatic download is allowed
                            // and the item can be cached and is not live.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                            {
                                if (audioItem.isCacheable() && !audioItem.source.isLive())
                                    activity.cacheService.download(audioItem.uri);
                            }
                            else if ((state == CacheItem.CacheState.PLAYING ||
                                      state == CacheItem.CacheState.STREAMING) &&
                                     (!isServicePlaylist || !isPlaying))
                            {
                                // A record still marked as playing or streaming, for an item the
                                // service is not playing, is set to STOPPED.
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                dirty = true;
                            }
                        }

                        // The service's current item gets STREAMING or PLAYING while the service
                        // plays and PAUSED while it is paused. It is left untouched when the
                        // service is neither playing nor paused.
                        if (isServicePlaylist && isPlaying)
                        {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    newState = CacheItem.CacheState.STREAMING;
                                else
                                    newState = CacheItem.CacheState.PLAYING;
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                    continue;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setStatus(uri, newState);
                            dirty = true;
                        }
                    }
                }
                else
                {
                    // Without a service only pinning is reconciled, and no play states change.
                    int cnt = activity.playlist.size();
                    for (int i = 0; i < cnt && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String uri = audioItem.uri;
                        if (activity.cacheService.isTracked(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                            if (cacheItem.pinned)
                            {
                                if (storageAvailable && activity.cacheFileExists(cacheItem.fileName))
                                    continue;
                                activity.cacheService.setPinned(uri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (storageAvailable && activity.cacheFileExists(cacheItem.fileName))
                                    activity.cacheService.setPinned(uri, true);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                            dirty = true;
                        }
                    }
                }
            }

            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean dirty = (Boolean)result;

            // A cancelled run does not touch the list.
            if (isCancelled())
                return;

            // The rows are redrawn only when a record changed.
            if (dirty)
            {
                if (activity.trackList != null)
                {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
		    ServiceBinder binder = (ServiceBinder) service;
		    // As with the player service, the binder hands over the service object itself.
		    Audio267302.this.cacheService = (AudioCacheService) binder.serviceReference.get();
		    cacheBound = true;

		    // The shared cache file is selected first, then this screen's own cache file name is
		    // passed to mergeAndDelete, and only then are the playlist's records reconciled.
		    cacheService.setCurrentFile("audio_cache.dat");
		    cacheService.mergeAndDelete("Audio267302_cache.dat");
		    syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
		    // cacheService itself is kept after a disconnect.
		    cacheBound = false;
		    cacheController = null;
		}
	};

	/**
	 * Each tick flips the elapsed time between visible and invisible, and startBlinking and
	 * stopBlinking control the timer.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkState)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                	currentTimeView.setVisibility(View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
	});


	//--------------
    //  Track info
	//--------------

	private boolean cacheFileExists(String fileName)
	{
	    // False when the service is unbound or the name is null or empty; otherwise the file at
	    // the service's cache path is checked.
	    return cacheService != null && fileName != null && fileName.length() > 0 &&
	           new File(cacheService.getCachePath(fileName)).exists();
	}

	private boolean isNewBadHtml(String uri)
	{
	    // True for any non-null uri except the one that failed last, and a null uri is never
	    // queried.
	    return ((uri != null) && (!uri.equals(lastBadHtml)));
	}
	
	/**
	 * Track-info dialog state. onSaveInstanceState writes all of it to the bundle, and onCreate
	 * reads it back.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * Written from the remote lookup's error callback, and volatile makes the new value visible to
	 * other threads at once.
	 */
	volatile String lastBadHtml;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Inflated for dialog 2 in onCreateDialog.
	 */
	private View trackInfoView;
	/**
	 * The track whose info is being fetched, or null when no lookup is pending.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup, kept so that the cancel listener and onDestroy can stop it.
	 */
	MetadataTask pendingTrackInfoTask;

	/**
	 * Turns a stream lookup result into the dialog fields and shows dialog 2 on the handler's
	 * thread.
	 */
	private void showTrackInfo(final AudioItem track, final StreamInfo info)
	{
	    pendingTrackInfoTask = null;
        pendingItem = null;
	    if (handler != null)
	    {
            handler.post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);

                        StringBuilder sb;
                    	String eol = System.getProperty("line.separator");

                    	// No info, or the StreamInfo.empty() instance itself, gives the plain
                    	// title and no stream status. The check compares references.
                    	if (info == null || info == StreamInfo.empty())
                    	{
                    	    trackInfoTitle = track.title;

                            trackInfoShoutcast = "";
                    	}
                    	else
                    	{
                    	    sb = new StringBuilder();

                    	    // A current song title is added after a blank line. Example: track
                    	    // "Radio" playing "Tune" gives "Radio", two line separators, then
                    	    // "Tune".
                    	    if (info.getSongTitle().length() > 0)
                    	        sb.append(track.title + eol + eol + info.getSongTitle());
                    	    else
                    	        sb.append(track.title);
                    	    trackInfoTitle = sb.toString();
                    	    sb.setLength(0);

                    	    // The stream status block has five lines, joined by the platform line
                    	    // separator: online or offline depending on a non-zero status, current
                    	    // and unique listeners, peak listeners, maximum listeners and bitrate.
                    	    sb.append(getString(info.status != 0 ?
                    	                                   R.string.metadata_status_online :
                    	    	                           R.string.metadata_status_offline));
                    	    sb.append(eol);
                    	    sb.append(getString(R.string.metadata_current_listeners,
                    	                        info.currentListeners,
                    	                        info.uniqueListeners));
                    	    sb.append(eol);
                    	    sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                    	    sb.append(eol);
                    	    sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                    	    sb.append(eol);
                    	    sb.append(getString(R.string.metadata_bitrate, info.bitrate));

                    	    trackInfoShoutcast = sb.toString();
                    	}

                	    // Stream lookups never fill artist, album or year, so those sections are
                	    // hidden.
                	    trackInfoArtist = "";
                	    trackInfoAlbum = "";
                	    trackInfoYear = "";
                	    trackInfoDescription = track.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(2);
                    }
                });
	    }
	}
}
