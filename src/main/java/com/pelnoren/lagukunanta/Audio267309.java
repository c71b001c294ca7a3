/*
 * Shows one section's audio playlist in a RecyclerView and drives playback through a bound
 * AudioService, downloads through a bound AudioCacheService, and system-sound assignment through
 * SetRingtoneService. At creation the playlist is either built at once from resource arrays or
 * requested from the playlist manager service. The manager's answer arrives as a local broadcast,
 * and PlaylistManagerReceiver then adopts the list, syncs it into the player and refreshes the
 * adapter. onStart binds both services and registers three local receivers; onStop unbinds and
 * unregisters them, so every field tied to them is valid only between those two calls. Player
 * broadcasts update the seek bar, title and buttons, but only while the service is holding this
 * activity's playlist. Shuffle and repeat modes are kept in a named preferences file, while the
 * list position and play state go in the activity's own preferences.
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
import android.graphics.Color;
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
 * Activity that lists the tracks of this audio section and controls their playback.
 */
public class Audio267309 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener
{
  private static boolean initialFlag = true;

  // Helper to help with items shared between Audio activities
  private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

  // Dialog ids
  private static final int IDD_TRACK_INFO = 2;
  /**
   * IDD_PROGRESS is shown first when track info is requested. Its onPrepareDialog starts the
   * metadata lookup, and the lookup result removes it and shows IDD_TRACK_INFO in its place.
   */
  private static final int IDD_PROGRESS = 3;

  // Request code used when asking for the "write settings" permission
  private static final int REQ_WRITE_SETTINGS = 50;

  /**
   * The trackInfo* strings are what the track-info dialog displays. showTrackInfo or the tag
   * callback in onPrepareDialog fills them, onPrepareDialog reads them, and onSaveInstanceState
   * and onCreate carry them across recreation so a restored dialog shows the same text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being looked up. The context-menu action sets it before showing
   * IDD_PROGRESS; a finished, failed or cancelled lookup clears it. It is also saved in the
   * bundle, so a lookup still in progress starts again after recreation.
   */
  AudioItem pendingItem;
  /**
   * Task doing the current lookup, kept so that cancelling the progress dialog or destroying the
   * activity can cancel it.
   */
  MetadataTask metadataTask;
  /**
   * URL of the last live stream whose info request reported an error. hasChangedHtml compares
   * against it, so that URL is not requested again and the dialog shows title-only info instead.
   * volatile makes a write from any thread visible to the thread that reads it.
   */
  volatile String lastBadHtml;
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track-info dialog. onSaveInstanceState captures it and
   * onPrepareDialog reapplies it after layout; each new lookup resets it to 0.
   */
  int trackInfoScrollY;
  /**
   * True while the track-info dialog is meant to be open. onPrepareDialog fills the views only
   * when it is set. The dialog's button and its cancel listener clear it, so a dialog the user has
   * closed is not rebuilt after recreation.
   */
  boolean trackInfoShowing;

  /**
   * The list this activity shows. It is replaced when the manager broadcasts a loaded or expanded
   * list, and by the service's copy on connect when both are the same playlist. It can be null
   * until one of those happens, which is why most methods check it.
   */
  private Playlist playlist;

  // Layout manager for the track listing
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * True when the track resources must be expanded through the playlist manager. In that case the
   * list is loaded from and saved to the manager's JSON file, onStop saves it, and onRestart
   * reloads or re-expands it.
   */
  private boolean playlistExpandable;
  /**
   * Set only on a fresh creation that did not come from a notification. It is consumed once, by
   * refreshPlaylistAdapter or by the player connection, to start track 0 if the player is idle.
   */
  private boolean autoPlayPending;
  /**
   * Whether the options menu keeps the refresh item. It is set only for expandable playlists and
   * is kept in the bundle.
   */
  private boolean refreshNeeded;

  /**
   * Track index from the "AutoPlayTrack" intent extra, or -1 for none. It takes precedence over
   * autoPlayPending and is reset to -1 after its first use, whether or not playback started.
   */
  private int autoPlayTrack = -1;

  // Toolbar color -- assigned based on palette swatch
  private int toolbarColor;

  /**
   * Refresh menu item, null until onCreateOptionsMenu runs or when the item was removed. While it
   * is null, showRefreshProgress records the request in progressPending so it can be replayed
   * later.
   */
  private MenuItem refreshItem;

  // Track color (set based on palette swatch)
  private int accentColor = Color.WHITE & 0xdfffffff;
  // Track menu tint (set based on accent color)
  private int iconTint = Color.WHITE & 0xdfffffff;

    /**
     * Local broadcast manager obtained in onCreate. Every receiver registration in onStart and
     * every unregistration in onStop goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    // Set while the activity is being recreated for a configuration change
    private boolean retainingConfiguration;

  private AudioCacheController cacheController;

    /**
     * soundType uses 1 for ringtone, 2 for notification and 3 for alarm. The same numbers serve as
     * the permission request codes, so onRequestPermissionsResult can map a result back to a sound
     * type. The pending fields are stored first, because the asynchronous permission paths need
     * the track index later.
     */
    private void setAsSoundWithPermission(int soundType, int trackIndex) {
        pendingPermissionType = soundType;
        pendingPermissionTrack = trackIndex;
        int permCheck = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage permission is missing. The system decides whether to show a rationale first; in
        // either case the work continues in onRequestPermissionsResult.
        if (permCheck != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The request code is the pending sound type (1 to 3), which is the value
                    // onRequestPermissionsResult switches on.
                    ActivityCompat.requestPermissions(Audio267309.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    // Declining drops the pending request, so a later result cannot act on a stale
                    // track.
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
              }
            }
        );
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
      }
    } else {
      // Permission is already held, so the type is mapped to a RingtoneManager constant at once.
      // For example, 2 becomes TYPE_NOTIFICATION; any value outside 1 to 3 does nothing.
      switch(pendingPermissionType) {
        case 1:
          setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      // Cleared after the direct path too, so the fields hold a value only while a permission
      // answer is outstanding.
      pendingPermissionType = -1;
      pendingPermissionTrack = -1;
    }
  }

    /**
     * Asks the playlist manager service to load this section's saved JSON file, passing maxAge in
     * milliseconds unchanged. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast in PlaylistManagerReceiver, and the latter falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.pelnoren.lagukunanta.Audio267309.PlaylistManager.action.LOAD",
            null, this, Audio267309_PlaylistManager.class);
        intent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.FILENAME", "Audio267309_playlist.json");
        intent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called with a stream-info result, or with StreamInfo.empty() when the URL failed before. It
     * clears the task and pending item first, then posts the dialog swap to handler. The handler
     * was created with the activity, so the dialogs are touched on the main thread even when the
     * callback comes from elsewhere.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(IDD_PROGRESS);
                    String shoutcast = "";
                    // Null or the empty marker, compared by reference, produces only the item
                    // title and an empty shoutcast block, which onPrepareDialog then hides.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A song title is appended after a blank line. For example, item "Radio"
                        // with song "Tune" becomes "Radio", an empty line, then "Tune".
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator +
                                            streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined by the platform line separator: online or offline
                        // (online when status is nonzero), current and unique listeners, peak
                        // listeners, maximum listeners, and bitrate.
                        shoutcast =
                                getString(streamInfo.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                        lineSeparator +
                                        getString(R.string.metadata_current_listeners,
                                                streamInfo.currentListeners, streamInfo.uniqueListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_peak_listeners,
                                                streamInfo.peakListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_max_listeners,
                                                streamInfo.maxListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_bitrate,
                                                streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // The stream path supplies no tags, so artist, album and year are blanked and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(IDD_TRACK_INFO);
                }
            });

        }
    }

    /**
     * Keys in the named mode preferences file. Each stores the enum constant's name, which is read
     * back with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Applies the mode to the local list and to the player's active list, then updates the
     * indicator, persists the mode and shows the toast. When the local list was just shuffled and
     * the active list already has the same order, the active list is not shuffled again, so both
     * keep matching orders.
     */
    private void setPlaylistMode(Playlist.PlaybackMode playbackMode, String toastMsg) {
        if (playlist != null) {
            playlist.playbackMode = playbackMode;
            if (playbackMode == Playlist.PlaybackMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // If we have an activated playlist, we need to change that too.
        Playlist activePlaylist = null;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }
        if (activePlaylist != null) {
            activePlaylist.playbackMode = playbackMode;
            if ((playbackMode == Playlist.PlaybackMode.SHUFFLE) &&
                (playlist == null || !activePlaylist.hasSameOrder(playlist))) {
                activePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(playbackMode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_PLAYLIST_MODE, playbackMode.name());
                // commit writes synchronously, so the mode is stored before anything reads it
                // back. The shuffle button's next toggle reads the stored value, not the playlist
                // field.
                ed.commit();
            }
        }
        // Menu selections pass null here, so they change the mode without a toast.
        if (toastMsg != null && toastMsg.length() > 0) {
            showToastIfNeeded(toastMsg);
        }
    }

    /**
     * SEQUENTIAL and any unexpected value reset the icon and apply the inactive tint. SHUFFLE only
     * re-tints with the accent color and keeps whatever drawable is set.
     */
    private void updateShuffleIndicator(Playlist.PlaybackMode playbackMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (playbackMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sends the mode to the player through its setter, then sets the local list's field, updates
     * the indicator and persists the mode. The player is updated even when no local playlist
     * exists yet.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_REPEAT_MODE, repeatMode.name());
                ed.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToastIfNeeded(toast);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint. ONE_TRACK shows the repeat-one icon in
     * the accent color, and ALL_TRACKS shows the plain icon in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument. The
     * cancel listener covers dismissal by back press or by touching outside the dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(clickListener)
            .setNegativeButton(clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Found lazily by updatePlayPauseButtons and onCreate, and reused after that.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True only with a bound service, a local playlist, and the service holding a playlist that
     * isSamePlaylist matches. Broadcast handling, seek-bar updates and prev/next routing all
     * depend on this test.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Exactly one of the two buttons is visible at a time. For example, isplaying is true but the
     * player holds another section's list, so Play stays visible here.
     */
    private void updatePlayPauseButtons(boolean isplaying) {
    // Show the Pause button only while this playlist is playing; otherwise show the Play button.
    boolean showPause = isplaying && isPlayingPlaylist();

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
     * False for a missing service or a null or empty path. Otherwise the name is mapped through
     * getCachePath and the file's existence is checked on disk. CacheSyncTask calls this from
     * doInBackground, so the file check stays off the main thread.
     */
    private static boolean cachedFileExistsCheck(AudioCacheService cacheService, String path) {
        return cacheService != null && path != null && path.length() > 0
            && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Returns whether the cached file with the given name exists.
     */
    private boolean cachedFileExists(String path) {
        return cachedFileExistsCheck(cacheService, path);
    }

    /**
     * True for a non-null URL that differs from the last failing one. A null URL gives false, so a
     * live item without a URI gets title-only info.
     */
    private boolean hasChangedHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Utility method for showing simple toasts, ignoring empty strings.
     *
     * @param toastMsg
     */
    private void showToastIfNeeded(String toastMsg) {
        // One Toast is reused: a new message replaces its text instead of queuing another toast
        // behind it.
        if (toastMsg != null && toastMsg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMsg);
                toast.show();
            }
        }
    }
    // Single toast instance for showing toasts.
    private Toast toast = null;

    /**
     * Name resource id, -1 until onCreate looks it up. It feeds the app name into the share
     * fallback text.
     */
    int appNameId = -1;

    /**
     * WHITE stands for "no palette color": in that case the toolbar theme's icon color becomes the
     * accent, if the theme attribute exists, and otherwise the accent is left unchanged. iconTint
     * is then derived from the accent as the theme's inactive color. Transport controls and time
     * texts get the accent, and the shuffle and repeat indicators get the inactive tint, which
     * updateIndicators later overrides for an active mode.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                swatchColor = ThemeUtils.getIconColor(themedContext);
                accentColor = swatchColor;
            }
        } else {
            accentColor = swatchColor;
        }
        iconTint = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            iconTint = ThemeUtils.getInactiveColor(themedContext, accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(accentColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(accentColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(accentColor);
    }

    /**
     * Feature switches, read both when the context menu is built and when an entry is selected, so
     * a disabled action can neither appear nor run. shareMenuEnabled governs the toolbar share
     * item instead.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true; // controls presence of top toolbar menu

  /**
   * statusText records what the title shows. It is saved in the bundle and compared against the
   * no_track string elsewhere. The view is looked up lazily, and onStop and playTrackAt clear the
   * cached view so the next call finds it again.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) trackTitleView.setText(title);
  }
  private TextView trackTitleView;

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and, for ringtones, a phone service. Each failed check shows a long toast and stops.
     * Only when all checks pass does it start SetRingtoneService with the item, the playlist
     * folder and the sound type.
     */
    private void setAsSound(final int trackIndex, final int ringtoneType) {
        // Check to see whether we've got external storage mounted.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // An out-of-range index yields a null item and the "could not get selected item"
                // toast.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    // If this is a live stream, we can't use it as a ringtone.
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else {
                        // If the device doesn't have a phone service, don't bother trying to set
                        // the ringtone.
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            // For example, a device reporting PHONE_TYPE_NONE refuses a ringtone
                            // but still accepts the same track as a notification or alarm sound.
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.pelnoren.lagukunanta.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.pelnoren.lagukunanta.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.pelnoren.lagukunanta.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage is unavailable.
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Utility method for getting a ringtone name in legal sentence form.
     *
     * @param ringtoneType
     * @return
     */
    private String getSoundTypeName(int ringtoneType) {
    // Maps the three RingtoneManager types to string resources for toast text. Any other value
    // throws IllegalArgumentException, so callers pass only those three constants.
    int resId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(resId);
  }

    /**
     * Below API 23 (M) writing system settings needs no runtime grant, so it reports true there;
     * from M on, the system's Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the pending type and track, then asks the user. The positive button opens the system
     * screen that grants write-settings access for this package. The result returns through
     * onActivityResult with REQ_WRITE_SETTINGS, which checks again and carries on with the
     * storage-permission step.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = trackIndex;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Setting system sounds needs the user's explicit permission.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.pelnoren.lagukunanta"));
                            startActivityForResult(intent, REQ_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            }
        );
    }

    /**
     * Hands aPlaylist to the player. If the player holds a list that is neither equal to the local
     * field nor the same playlist as aPlaylist, it returns and leaves the player alone, so another
     * section's playback continues. If the player has no list, aPlaylist is installed directly
     * without carrying over index or state.
     */
    private void syncPlaylist(Playlist aPlaylist) {
        // If the player has a playlist, sync it with the given playlist.
        if (audioService != null && aPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(aPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while the item at that index in
                    // aPlaylist is the service's current item. Otherwise the current item is looked
                    // up in aPlaylist, first as the same item and then by URI. If neither finds it,
                    // or there is no current item, the index is -1 and aPlaylist keeps its own index.
                    int curIndex = audioServicePlaylist.getCurrentIndex();
                    if (curIndex == -1 ||
                        !AudioItem.areSame(aPlaylist.getItem(curIndex),
                            audioService.getCurrentItem())) {
                        AudioItem curAudioItem = audioService.getCurrentItem();
                        if (curAudioItem != null) {
                            // For example, the player reports index 3, but a refreshed list has
                            // moved the current item to index 5: areSame fails at 3, indexOf
                            // returns 5, and aPlaylist is set to 5.
                            curIndex = aPlaylist.indexOf(curAudioItem);
                            if (curIndex == -1) {
                                // See if we can find the item by URI.
                                curIndex = aPlaylist.indexOfUri(curAudioItem.uri);
                            }
                        } else {
                            curIndex = -1;
                        }
                    }
                    if (aPlaylist.isValidIndex(curIndex)) {
                        aPlaylist.setCurrentIndex(curIndex);
                    }
                }
                // The player's state is copied even when no index was carried over, so the list's
                // rows can show play state straight away.
                aPlaylist.playbackState = audioService.getState();
            }
            // Each place that hands a playlist to the player also resets startIndex to 0;
            // playTrackAt, onClick and the receivers do the same.
            audioService.setPlaylist(aPlaylist);
            audioService.startIndex = 0;
        }
    }

    private String statusText;
    private boolean cacheBound;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Started once the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Looks the seek bar up again on every call. Without this playlist playing, it disables and
     * zeroes the bar, shows no_track, stops blinking and refreshes the rows. Otherwise it enables
     * the bar, sets its maximum to the duration, shows position and total time (a -1 from the
     * player shows 0:00), starts the progress updater while playing and installs the drag
     * listener.
     */
    private void updatePlaybackControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                // We're not playing this playlist, so stop blinking.
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when nothing has been shown yet or it reads
                    // no_track, so an error message or a blanked stopped title is left as it is.
                    if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position == -1) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    int duration = audioService.getDuration();
                    if (duration == -1) {
                        setTotalTimeText("0:00");
                    } else {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second updater. progressUpdater reposts itself for
                        // as long as the player keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Programmatic setProgress calls from the updater and the receivers
                            // arrive with fromUser false and are ignored, so they never feed back
                            // into seekTo.
                            if (fromUser) {
                                if (audioService != null) {
                                    // If we're already playing, set the position of the underlying
                                    // service.
                                    if (isPlayingPlaylist()) {
                                        // When the player holds another playlist, a drag changes
                                        // only the shown time and does not move playback.
                                        audioService.seekTo(progress);
                                    }
                                    // Update the text field to show the current time
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    }
                );

                updatePlayPauseButtons(audioService.isPlaying());

            }
        }
    }

    // Runnable to update the progress
    private Runnable progressUpdater = new Runnable() {

        // Runs through seekBar.postDelayed and reposts itself after 1000 ms while the player is
        // playing. The chain ends when playback stops, when audioService is null, or when onStop
        // has cleared seekBar.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position == -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Sets the time text of the current track
     *
     * @param timeText
     */
    private void setCurrentTimeText(String timeText) {
        // Found lazily and reused; the blinker also uses this cached view.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Sets the total time text of the current track
     *
     * @param timeText
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Used for the Stopped state: zero progress and a 0:00 current time, with the total time left
     * as it was.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Created with the activity, so its runnables run on the main thread. Metadata callbacks post
     * dialog and field updates here.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick flips the current-time view between visible and invisible. startBlinking runs it
     * while paused, and the other playback states stop it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // blinkVisible starts false, so the first tick hides the time and the next one
                // shows it again.
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stop the blinker, if it's running.
     */
    private void stopBlinking() {
        // If we've got a blinker running, stop it and make sure the
        // current time text is visible
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the persisted modes, not the playlist fields, so the indicators match what the toggles
     * and menus will read next.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * Receives the player's local broadcasts. Every action is ignored unless the player holds this
     * playlist. Preparing shows the new title and Pause and zeroes the time; Stopped resets the
     * bar and blanks the title; Playing does a full control refresh; Paused shows Play and starts
     * blinking. After any state change the rows are refreshed.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // If we aren't playing THIS PLAYLIST, then we can't respond to broadcasts.
            if (!isPlayingPlaylist()) {
                return;
            }
            if (strStateChanged.equals(action)) {
                String stateValue = intent.getStringExtra(strExtraState);
                // valueOf needs the extra to name a PlaybackState constant exactly; a missing or
                // unknown name throws.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateValue);
                switch (playbackState) {

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // If we're stopped, our "state" text should be empty
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Let the list update its rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (strPositionChanged.equals(action)) {
                if (seekBar != null) {
                    // If the extra is absent the position defaults to 0.
                    int seekPosition = intent.getIntExtra(strExtraSeekPosition, 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if (strNowPlayingTextChanged.equals(action)) {
                // The text may be missing, so substitute as needed.
                String nowPlayingText = intent.getStringExtra(strExtraNowPlayingText);
                // Empty or missing text becomes no_track. Real text is blanked while the player is
                // stopped and the title is not no_track, matching the Stopped handling above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // If stopped, don't show "Now Playing" string.
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (strTrackChanged.equals(action)) {
                // Not used
            } else if (strError.equals(action)) {
                // An error message replaces the title only when the broadcast carries one.
                String info = intent.getStringExtra(strExtraErrorMessage);
                if (info != null) {
                    setTrackTitle(info);
                }
            }
        }
    }

    /**
     * Registered in onStart and unregistered and nulled in onStop, so a null field means the
     * receiver is not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Both LOADED and EXPANDED compute isServicePlaylist before the playlist field is replaced. It
     * must stay in that order: the check compares the service's playlist with the old local one,
     * and after the swap it would compare against the new list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED: if the manager has a list, it is adopted with the saved modes, synced into
            // the player, shown, and written back through savePlaylist. If the player was holding
            // the old list or none, the new one is handed over. Then the controls are refreshed
            // and blinking resumes if this list is paused.
            if (strPlaylistLoaded.equals(action)) {
                // Also true when the player has no list at all, so an idle player is given the
                // loaded list.
                boolean isServicePlaylist =
                    audioService != null &&
                        (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist));
                // A play list has been loaded from local storage. Copy the
                // saved playback mode and repeat mode.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaybackMode playbackMode = getSavedShuffleMode();
                Playlist managerPlaylist = Audio267309_PlaylistManager.getLoadedPlaylist();
                // A null result from the manager leaves the current list, adapter and player
                // untouched.
                if (managerPlaylist != null) {

                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = playbackMode;
                    // Now, sync the player playlist with this playlist
                    syncPlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateIndicators();

                    // Save the playlist, since we got it from local storage.
                    savePlaylist();
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackControls();
                    if (audioService != null && isPlayingPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if (strPlaylistNotLoaded.equals(action)) {
                // No saved file could be used, so the list is rebuilt from the resource arrays;
                // the EXPANDED broadcast follows.
                expandPlaylist();
            } else if (strPlaylistExpanded.equals(action)) {
                boolean isServicePlaylist =
                    audioService != null &&
                        (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist));
                // A play list has been expanded from the resource file. Copy the
                // saved playback mode and repeat mode.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaybackMode playbackMode = getSavedShuffleMode();

                Playlist managerPlaylist = Audio267309_PlaylistManager.getLoadedPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = playbackMode;
                    // Now, sync the player playlist with this playlist
                    syncPlaylist(playlist);

                    // Notify the adapter of the change.
                    refreshPlaylistAdapter();

                    updateIndicators();

                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Playlist has been expanded, stop refreshing
                hideRefreshProgress();
            } else if (strPlaylistSaved.equals(action)) {
                // Do nothing for now.
            } else if (strPlaylistError.equals(action)) {
                // The status travels as an enum name; valueOf throws if the name is not a
                // PlaylistStatus constant.
                String statusName = intent.getStringExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Only expansion errors stop the spinner, since expansion is what started
                        // it. Save and load errors leave the screen as it is.
                        case ERROR_EXPANDING:
                            // Expanding failed, so no refresh progress is needed.
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Expands the play list from the resources.
     */
    private void expandPlaylist() {
        // Seeds the manager's static slot with an empty list carrying the key, saved modes and
        // owner class, then starts EXPAND with the ids of the four resource arrays and asks for a
        // save afterwards. The answer comes back as PLAYLIST_EXPANDED or as ERROR with
        // ERROR_EXPANDING, and either one hides the spinner shown here.
        Intent intent = new Intent(
            "com.pelnoren.lagukunanta.Audio267309.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio267309_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio267309/playlist_749967_495624_267309";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playbackMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The seed is placed before startService, so the manager finds it when it handles the
        // intent.
        Audio267309_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio267309_track_files);
        intent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio267309_track_titles);
        intent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio267309_track_descriptions);
        intent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio267309_track_types);
        intent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.FILENAME", "Audio267309_playlist.json");
        intent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    @Override
    public final void onTrackClick(int hitIndex) {
        // A negative index means the adapter could not resolve a row, so the click is ignored.
        if (hitIndex < 0) {
            return;
        }
        playTrackAt(hitIndex);
    }

    /**
     * These keys live in the activity's own getPreferences file, separate from the named mode
     * file.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";

    /**
     * The first call creates the adapter with this activity as click and menu listener; later
     * calls only swap the list. The saved scroll position is restored each time. Auto-play
     * follows, and if the service is not bound yet the flags are left for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio267309));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // A first visit has no saved index, so the list starts at row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Auto-play happens only when the player is stopped or paused on another section.
                // For example, with AutoPlayTrack 2 and the player paused on this same list,
                // nothing starts and autoPlayTrack is still reset.
                boolean isMatch =
                    playlist.isSamePlaylist(audioService.getPlaylist());

                // Play if the player is stopped, or paused on another playlist.
                boolean shouldPlay = audioService.isStopped() ||
                    (audioService.isPaused()
                        && !isMatch
                    );

                if (shouldPlay) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isMatch =
                    playlist.isSamePlaylist(audioService.getPlaylist());

                // Play if the player is stopped, or paused on another playlist.
                boolean shouldPlay = audioService.isStopped() ||
                    (audioService.isPaused()
                        && !isMatch
                    );

                if (shouldPlay) {
                    playTrackAt(0);
                }

            } else {
                // No auto-play was requested, so there is nothing to clear.
                return;
            }

            // Cleared on both auto-play paths, so a later call cannot start track 0 after a
            // requested track has already been handled.
            autoPlayPending = false;
        }
    }

    /**
     * Name of the preferences file holding shuffle and repeat modes, kept apart from the
     * activity's own preferences.
     */
    private static final String PREF_FILE_NAME = "com.pelnoren.lagukunanta.AudioActivity";

    private SharedPreferences getModePreferences() {
        return getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
    }

    /**
     * Reads the stored name, defaulting to OFF, and converts it with valueOf, which throws for an
     * unknown name. The playlist, service and OFF fallbacks apply only when no preferences object
     * is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            final String defaultRepeatMode = Playlist.RepeatMode.OFF.name();
            repeatMode = Playlist.RepeatMode.valueOf(
                prefs.getString(PREF_REPEAT_MODE, defaultRepeatMode));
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
     * Same scheme as the repeat mode, with SEQUENTIAL as the default.
     */
    private Playlist.PlaybackMode getSavedShuffleMode() {
        Playlist.PlaybackMode playbackMode = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            final String defaultPlaylistMode =
                Playlist.PlaybackMode.SEQUENTIAL.name();
            playbackMode = Playlist.PlaybackMode.valueOf(
                prefs.getString(PREF_PLAYLIST_MODE, defaultPlaylistMode));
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
     * Saves the current playback state.
     */
    private void savePlaybackState() {
        // Stores the first fully visible row, or 0 when no row is fully visible (-1), together
        // with the list's play state name and current index. onPause calls it, and so does
        // refresh, so a reload scrolls back to the same place.
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == -1) {
                firstPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(PREF_LIST_INDEX, firstPosition);
                    if (playlist != null) {
                        ed.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        ed.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Reports no phone service only when a TelephonyManager exists and says PHONE_TYPE_NONE; a
     * missing manager counts as having one.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasService = false;
        }
        return hasService;
    }

    /**
     * On connect: refresh the controls, resume blinking if this list is paused, then reconcile the
     * lists. If the player holds the same playlist, its copy replaces the local one so both share
     * index and state. If the player's list is missing or empty, the local one is installed.
     * Pending auto-play runs as in refreshPlaylistAdapter, then the indicators are updated.
     */
    private ServiceConnection playerConnection =
        new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName arg0, IBinder arg1) {
                // We've bound to AudioService, cast the IBinder and get
                // AudioService instance
                audioService = (AudioService) ((ServiceBinder) arg1).serviceReference.get();
                serviceBound = true;

                updatePlaybackControls();
                if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }

                // If the service is holding this playlist, use its copy.
                if (playlist != null &&
                    audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // When the player holds a different, non-empty playlist, neither side's list
                    // changes, so another section's playback continues.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            AudioListAdapter adapter =
                                (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // Service playlist was empty, so we need to advertise ours
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    }
                    // Play if the player is stopped, or paused on another playlist, as refreshPlaylistAdapter does.
                    boolean shouldPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                    // Whichever branch runs clears both flags, so auto-play fires at most once per
                    // creation.
                    if (autoPlayTrack >= 0) {
                        if (shouldPlay) {
                            playTrackAt(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (shouldPlay) {
                            playTrackAt(0);
                        }
                        autoPlayPending = false;
                    }
                }
                updateIndicators();
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // Only the flag changes; audioService keeps its last value until onDestroy.
                serviceBound = false;
            }
        };
    /**
     * bindRequested is set when a bind is issued and serviceBound when the connection arrives.
     * onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;

    private AudioService audioService;

    // Connection for the cache service
    private ServiceConnection cacheConnection =
        new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName arg0, IBinder arg1) {
                // CacheSyncTask needs cacheService, so it is started only here, once the binding
                // exists. It is pointed at this activity before execute.
                cacheService = (AudioCacheService) ((ServiceBinder) arg1).serviceReference.get();
                cacheBound = true;
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeAndDelete("Audio267309_cache.dat");
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio267309.this;
                cacheSyncTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                cacheBound = false;
                cacheController = null;
            }
        };

    private AudioCacheService cacheService;

    // Sound type and track waiting for a permission
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio267309_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and the list, restores track-info and refresh state from the
        // bundle, and works out the auto-play flags. Then it obtains the playlist. If the manager
        // is idle, an expandable list is loaded from its file and a plain list is built at once
        // from resources. If the manager is busy, the activity waits for its broadcast and shows
        // the spinner while an expansion is running.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio267309_activity_title);
        // Inflate the controls layout stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own id instead of taking one from the
            // stub.
            viewStub.setInflatedId(View.NO_ID);
            View stubView = viewStub.inflate();
            if (stubView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler is used without null checks in many methods, so the layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);
        // -1 means the id has not been looked up yet, so it is always fetched on the first create.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean restoringTrackInfo = false;

        // restoringTrackInfo is true when the dialog was open or a lookup was running, and it
        // shortens the playlist load below.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = trackInfoShowing;
            // These bundle keys must match onSaveInstanceState exactly, or the values come back as
            // null, false or 0.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = restoringTrackInfo || pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the status text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Read "autoPlayTrack" from the intent, if specified.
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // -1 when the extra is absent, meaning no specific track to start.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Don't autoplay if savedInstanceState isn't null.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        if (!Audio267309_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Audio267309_track_types,
                    R.array.Audio267309_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                boolean isTrackInfoShowing = trackInfoShowing || restoringTrackInfo;
                // The max age is one day. A maxAge of 0 is passed
                // while a track-info dialog is being restored.
                loadPlaylist(isTrackInfoShowing ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // A non-expandable list is built synchronously, so the adapter exists at once and
                // no manager broadcast is expected.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio267309/playlist_749967_495624_267309";
                builder = builder.withResources(this,
                    R.array.Audio267309_track_files,
                    R.array.Audio267309_track_titles,
                    R.array.Audio267309_track_descriptions,
                    R.array.Audio267309_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Set the playlist mode and repeat mode from preferences, if available.
                builder.playbackMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                // Refresh the adapter based on the new playlist.
                refreshPlaylistAdapter();
            }
        } else {
            // Use saved instance state if we're waiting for a load or an expand.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Audio267309_track_types,
                        R.array.Audio267309_track_files);
                // After recreation these come from the bundle; they are recomputed only on a fresh
                // start.
                refreshNeeded = playlistExpandable;
            }
            if (Audio267309_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Set volume control level to music level
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // WHITE means no palette swatch yet, so the theme's colors are used; onToolbarSwatchReady
        // applies the real swatch later.
        applyThemeColors(Color.WHITE);
    }

    /**
     * Remembers a spinner request made before the refresh item existed. onCreateOptionsMenu
     * replays it, and it is saved in the bundle.
     */
    private boolean progressPending;

    /**
     * Expands the refresh item's action view when the item exists. Otherwise only the request is
     * recorded.
     */
    private void showRefreshProgress() {
        boolean reselect = false;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        } else {
            reselect = true;
        }
        progressPending = reselect;
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Places the current list in the manager's static slot, then starts SAVE with this section's
     * file name; the PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelnoren.lagukunanta.Audio267309.PlaylistManager.action.SAVE",
            null, this, Audio267309_PlaylistManager.class);
        intent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.FILENAME", "Audio267309_playlist.json");
        Audio267309_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onDestroy() {
        // Cancelled with interruption allowed, and the pending item dropped, so a late result is
        // not tied to this activity's dialog state.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen. resultCode is not used, because
        // canWriteSettings reads the actual grant. If granted and a request is pending, the
        // storage-permission step follows; otherwise the request is dropped.
        if (requestCode == REQ_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    setAsSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case IDD_TRACK_INFO:
                // A fresh view is inflated each time the dialog is created, and onPrepareDialog
                // fills it. Both the button and cancel clear trackInfoShowing, so a closed dialog
                // is not rebuilt after recreation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).a().setView(trackInfoView)
                    .setPositiveButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            trackInfoShowing = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            trackInfoShowing = false;
                        }
                    })
                    .create();
            // Indeterminate dialog shown during a lookup. Cancelling it cancels the task, drops
            // the item and removes the managed dialog, so the next showDialog creates it again.
            case IDD_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(IDD_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, including when managed dialogs are re-shown after recreation,
        // which is why a pending lookup restarts here.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case IDD_TRACK_INFO:
                // Artist, album, year, shoutcast and description each show their heading, divider
                // and text only when the text is non-empty; otherwise all three are gone.
                if (trackInfoShowing && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    // An empty or null title shows the track_has_no_title string instead.
                    if (titleView != null) titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));

                    // Set artist details
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artist != null) artist.setVisibility(View.GONE);
                    }

                    // Album details
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (album != null) album.setVisibility(View.GONE);
                    }

                    // Year details
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (year != null) year.setVisibility(View.GONE);
                    }

                    // Shoutcast info
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcast != null) shoutcast.setVisibility(View.GONE);
                    }

                    // Song description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after layout; before layout the
                                // view has no height to scroll through.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (description != null) description.setVisibility(View.GONE);
                    }
                }
                break;
            case IDD_PROGRESS:
                // The lookup source depends on the item. A live stream uses RemoteInfoTask, unless
                // its URL failed last time. A packaged asset uses AssetInfoTask with a descriptor
                // opened from assets. Anything else uses LocalInfoTask on the URI.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.source.isLive()) {
                        // Only fetch the stream info if it may have changed.
                        if (hasChangedHtml(item.uri)) {
                            RemoteInfoTask.Listener listener = new RemoteInfoTask.Listener() {
                                @Override
                                public void onResult(StreamInfo streamInfo) {
                                    showTrackInfo(item, streamInfo);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only the URL is recorded, so the next lookup for it goes
                                    // straight to title-only info.
                                    lastBadHtml = url;
                                }
                            };
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // A stream that failed before shows its title-only info at once
                            // without any request.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                // The listener may be called off the main thread, so all dialog
                                // and field updates are posted to the handler. If the task read
                                // no tags, the selected item's are used instead.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        metadataTask = null;
                                        pendingItem = null;
                                        removeDialog(IDD_PROGRESS);
                                        trackInfoTitle = info != null ? info.title : item.title;
                                        trackInfoArtist = info != null ? info.artist : item.artist;
                                        trackInfoAlbum = info != null ? info.album : item.album;
                                        trackInfoYear = info != null ? info.year : item.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        trackInfoShowing = true;
                                        showDialog(IDD_TRACK_INFO);
                                    }
                                });
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            metadataTask = task;
                            try {
                                String filepath = item.uri;
                                // A lookup restored before the list is back has no folder, and
                                // the asset then fails to open as handled below.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null &&
                                    !("").equals(folder)) {
                                    // For example, folder "music" and URI "a.mp3" open
                                    // "music/a.mp3"; with a null or empty folder the URI is used
                                    // as is.
                                    filepath = folder + "/" + filepath;
                                }
                                // openFd throws an IOException for a missing asset or one stored
                                // compressed, and the catch below then removes the progress dialog
                                // without showing info.
                                AssetFileDescriptor fd = getAssets().openFd(filepath);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(IDD_PROGRESS);
                                        }
                                    });
                                }
                            }
                        } else {
                            LocalInfoTask task = new LocalInfoTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to look up, so the progress dialog is
                    // removed, posted rather than removed inside its own prepare call.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(IDD_PROGRESS);
                            }
                        });
                    }
                }
                break;
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private int lastRotation = -1;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A non-white vibrant swatch paints the music controls' background. The dark swatch then
     * drives text and icon colors through applyThemeColors, where WHITE falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrant, int dark) {
        if (vibrant != Color.WHITE) {
            toolbarColor = vibrant;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(dark);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Save the playlist on stop, unless the playlist manager is already saving.
        if (playlistExpandable && !Audio267309_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            // Both connections were bound together in onStart, so both are unbound together.
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes the next lookup fresh, and clearing seekBar ends the
        // progress updater's repost chain on its next run.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save anything relevant to the track info
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // If we're showing the track info, record the scroll position so we can
        // put it back later.
        if (trackInfoShowing && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // The status value to save is just whatever's displayed on the screen
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Get the player type from preferences
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding with BIND_AUTO_CREATE creates both services if they are not running. The
        // connections deliver audioService and cacheService later, asynchronously.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.pelnoren.lagukunanta.audio.action.START",
                null, this, AudioService.class);
            startIntent.putExtra("com.pelnoren.lagukunanta.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Ensure we've got a broadcast receiver for the player.
        if (audioReceiver == null) {
            // The filter's actions are the same strings as the str* constants compared in
            // AudioServiceReceiver.
            IntentFilter iFilter =
                new IntentFilter("com.pelnoren.lagukunanta.broadcast.STATE_CHANGED");
            iFilter.addAction("com.pelnoren.lagukunanta.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.pelnoren.lagukunanta.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.pelnoren.lagukunanta.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.pelnoren.lagukunanta.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, iFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter iFilter =
                new IntentFilter("com.pelnoren.lagukunanta.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.pelnoren.lagukunanta.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter iFilter = new IntentFilter(
                "com.pelnoren.lagukunanta.Audio267309.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.pelnoren.lagukunanta.Audio267309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.pelnoren.lagukunanta.Audio267309.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.pelnoren.lagukunanta.Audio267309.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.pelnoren.lagukunanta.Audio267309.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, iFilter);
            }
        }

        // Runs before any connection arrives on a first start, so the controls begin in their idle
        // state and onServiceConnected refreshes them.
        updatePlaybackControls();
    }

    /**
     * Invoked whenever the user opts to start playing a track.
     *
     * @param trackIndex
     */
    private void playTrackAt(int trackIndex) {
        // Sets the local current index, then needs both an adapter item at that index and a
        // service. It hands the list to the player and sends the play action with the index. If
        // the service is not bound, it binds with the same intent; otherwise the controls are
        // refreshed right away. Without a service only the index changes.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent startIntent = new Intent(
                audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra(
                "com.pelnoren.lagukunanta.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);
            // Make the old track title refresh now
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
              updatePlaybackControls();
            }
        }
    }

    // Broadcast and extra names
    private static final String strPositionChanged = "com.pelnoren.lagukunanta.broadcast.POSITION_CHANGED";
    private static final String strStateChanged = "com.pelnoren.lagukunanta.broadcast.STATE_CHANGED";
    private static final String strNowPlayingTextChanged = "com.pelnoren.lagukunanta.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String strTrackChanged = "com.pelnoren.lagukunanta.broadcast.TRACK_CHANGED";
    private static final String strError = "com.pelnoren.lagukunanta.broadcast.ERROR";

    /**
     * Extra naming the track URI in download and delete requests to the cache service.
     */
    private static final String strExtraFromUri = "com.pelnoren.lagukunanta.extra.FROM_URI";
    private static final String strExtraState = "com.pelnoren.lagukunanta.extra.STATE";
    private static final String strExtraSeekPosition = "com.pelnoren.lagukunanta.extra.SEEK_POSITION";
    private static final String strExtraNowPlayingText = "com.pelnoren.lagukunanta.extra.NOW_PLAYING_TEXT";
    private static final String strExtraErrorMessage = "com.pelnoren.lagukunanta.extra.ERROR_MESSAGE";

    private static final String strPlaylistLoaded = "com.pelnoren.lagukunanta.Audio267309.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String strPlaylistNotLoaded = "com.pelnoren.lagukunanta.Audio267309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String strPlaylistExpanded = "com.pelnoren.lagukunanta.Audio267309.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String strPlaylistSaved = "com.pelnoren.lagukunanta.Audio267309.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String strPlaylistError = "com.pelnoren.lagukunanta.Audio267309.PlaylistManager.broadcast.ERROR";

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react here. After an expansion the list is expanded again; after a
        // save it is reloaded with a one-day age limit; any other status leaves it alone.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio267309_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves list position and play state each time the activity leaves the foreground.
        savePlaybackState();
        retainingConfiguration = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound types used as request codes by setAsSoundWithPermission. A
        // grant runs setAsSound for the pending track. The pending fields are cleared afterwards
        // in every case, including denial and other codes.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Play hands the list to the player and starts at the list's current index. Pause and stop
     * just send their actions. Prev and next go to the player when it holds this list; otherwise
     * they move only the local index and refresh the rows. Shuffle toggles between two modes, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent startIntent = new Intent(
                        audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int startTrack = playlist != null ?
                            playlist.getCurrentIndex() :
                            0;
                    startIntent.putExtra(
                        "com.pelnoren.lagukunanta.extra.TRACK_INDEX", startTrack);
                    startIntent.putExtra(
                        "com.pelnoren.lagukunanta.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent startIntent = new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent startIntent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(startIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(startIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles from the stored mode. For example, stored SEQUENTIAL turns shuffle on,
                // and anything else turns it off.
                Playlist.PlaybackMode playbackMode = getSavedShuffleMode();
                if (playbackMode == Playlist.PlaybackMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaybackMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaybackMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

                    default:
                        break;
                }
            }

        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Show a context menu for the item; the group id selects the action
        // and the item id carries the track position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                // Another row can be played; the player's current track resumed or paused,
                // stopped and rewound.
                if (isPlayingPlaylist() && audioService.hasTrack() && playlist.isCurrentIndex(position)) {
                    if (audioService.isPaused()) {
                        menu.add(15, position, 0, R.string.audio_context_menu_resume);
                    } else {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                } else {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                }
            } else {
                // A null item still gets the sound and share entries under a generic header.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Group ids pick the action: 1 to 3 sound types (the same numbers
            // setAsSoundWithPermission uses), 4 share, 6 info, 11 to 13 and 19 downloads, 14 to 18
            // playback. The item id carries the row position back to onContextItemSelected.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // A remote file can be downloaded (and played) while the cache has no copy, cancelled
            // while it is fetched, and its copy deleted.
            if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                // Without a bound cache service, CacheItem.empty() stands in, so the entries
                // offered depend only on that object's state and pinned flag.
                CacheItem cached = cacheService != null ? cacheService.getCacheItem(audioItem.uri) : CacheItem.empty();
                if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (cached.pinned) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group id selects the action and the item id carries the track position.
        int position = item.getItemId();
        if (position != -1) {
            Intent startIntent = null;
            switch (item.getGroupId()) {
                case 6: // track info
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(position);
                        if (selItem != null) {
                            // Only the item is recorded here; showing IDD_PROGRESS runs
                            // onPrepareDialog, which starts the lookup.
                            pendingItem = selItem;
                            showDialog(IDD_PROGRESS);
                        }
                    }
                    break;
                case 1: // ringtone
                    if (ringtoneEnabled) {
                        // Two steps: write-settings access first (from API 23 on), then storage
                        // permission, each forwarding the same type and position.
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                        return true;
                    }
                    break;
                case 2: // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                        return true;
                    }
                    break;
                case 3: // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                        return true;
                    }
                    break;
                case 4: // share
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem selItem = playlist.getItem(position);
                            if (selItem != null) {
                                String shareMessage = buildNowPlayingText(selItem);
                                if (shareMessage.length() == 0) {
                                    shareMessage = getString(R.string.listening_to,
                                        AppInfo.getName(this, appNameId));
                                }
                                startIntent = new Intent(Intent.ACTION_SEND);
                                startIntent.setType("text/plain");
                                startIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (startIntent != null) {
                            startActivity(startIntent);
                            return true;
                        }
                    }
                    break;

                case 11: // download and play when done
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(position);
                        if (selItem != null && selItem.isCacheable() && !selItem.source.isLive()) {
                            // Each PendingIntent gets its own request code from
                            // NotificationIds.nextId(). Two PendingIntents with equal intents and
                            // equal codes would be treated as the same one, so the play and load
                            // intents, and downloads for different tracks, must not share a code.
                            int intentCode = NotificationIds.nextId();
                            String title = selItem.title;
                            // The play request carries the track index, player type, playlist id,
                            // manager prefix and optional title, plus a nested PendingIntent for
                            // the manager's load request for this section's file.
                            Intent playStartIntent = new Intent(
                                "com.pelnoren.lagukunanta.audio.action.PLAY", null,
                                this, AudioService.class);
                            playStartIntent.putExtra(
                                "com.pelnoren.lagukunanta.extra.TRACK_INDEX", position);
                            playStartIntent.putExtra(
                                "com.pelnoren.lagukunanta.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playStartIntent.putExtra(
                                    "com.pelnoren.lagukunanta.extra.PLAYLIST_ID", playlist.id);
                            }
                            playStartIntent.putExtra(
                                "com.pelnoren.lagukunanta.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio267309_PlaylistManager.getPackagePrefix());
                            if (title != null && !title.isEmpty()) {
                                playStartIntent.putExtra(
                                    "com.pelnoren.lagukunanta.extra.TITLE", title);
                            }
                            Intent loadPlaylistIntent =
                                Audio267309_PlaylistManager.createLoadIntent(
                                this, "Audio267309_playlist.json");
                            // FLAG_IMMUTABLE prevents whoever later sends these PendingIntents
                            // from filling in or changing their extras.
                            playStartIntent.putExtra(
                                "com.pelnoren.lagukunanta.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.nextId(),
                                loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE));
                            PendingIntent playIntent = PendingIntent.getService(this,
                                intentCode, playStartIntent, PendingIntent.FLAG_IMMUTABLE);
                            // With the cache service bound, the download is queued directly with
                            // the play intent; otherwise a DOWNLOAD action carrying the same
                            // intent starts the service. A null PendingIntent shows an error
                            // toast, and the selection is consumed either way.
                            if (playIntent != null) {
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(
                                            selItem.uri, false, true, playIntent
                                    );
                                } else {
                                    Intent svcIntent = new Intent(
                                        "com.pelnoren.lagukunanta.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                        AudioCacheService.class);
                                    svcIntent.putExtra(strExtraFromUri, selItem.uri);
                                    svcIntent.putExtra("com.pelnoren.lagukunanta.extra.AUTOPLAY", true);
                                    svcIntent.putExtra("com.pelnoren.lagukunanta.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                    startService(svcIntent);
                                }
                                return true;
                            }
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;

                case 12: // download
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(position);
                        if (selItem != null && selItem.isCacheable() && !selItem.source.isLive()) {
                            // Same choice between a direct call and a service intent as above, but
                            // without auto-play.
                            if (cacheService != null) {
                                cacheService.download(selItem.uri);
                                return true;
                            }
                            Intent svcIntent =
                                new Intent("com.pelnoren.lagukunanta.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                    AudioCacheService.class);
                            svcIntent.putExtra(strExtraFromUri, selItem.uri);
                            svcIntent.putExtra("com.pelnoren.lagukunanta.extra.AUTOPLAY", false);
                            startService(svcIntent);
                            return true;
                        }
                    }
                    break;

                case 13: // cancel download
                    // Cancelling needs the bound cache service; without it the selection falls
                    // through.
                    if (playlist != null && cacheService != null) {
                        AudioItem selItem = playlist.getItem(position);
                        if (selItem != null) {
                            cacheService.cancelDownload(selItem.uri);
                            return true;
                        }
                    }
                    break;

                // Play and resume both go through playTrackAt, which sends the play action with
                // the row's index.
                case 14:
                case 15: // play
                    playTrackAt(position);
                    return true;

                case 16: // pause
                    // Acts only if the row is still the player's current track in this list;
                    // otherwise it breaks, and the final return still consumes the selection.
                    if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startIntent = new Intent(
                                audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(startIntent);
                        return true;
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                        startService(startIntent);
                        return true;
                    }
                    break;

                case 18: // restart from the beginning
                    // For the player's current row: seek to 0 and reset its stored progress. For
                    // another row: only reset its stored progress, which needs the cache service.
                    // The rows are refreshed after either case.
                    if (audioService != null && playlist != null) {
                        boolean processed = false;
                        boolean isMatch =
                                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isMatch) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                            processed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                            processed = true;
                        }
                        if (processed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                case 19: // delete download
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(position);
                        if (selItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(selItem.uri);
                                return true;
                            }
                            Intent svcIntent = new Intent(
                                    "com.pelnoren.lagukunanta.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            svcIntent.putExtra(strExtraFromUri, selItem.uri);
                            startService(svcIntent);
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Reached by break from any listed group, so the selection counts as handled here even
            // when its guards failed.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the "now playing" text used for sharing.
     *
     * @param currentItem
     * @return
     */
  private String buildNowPlayingText(AudioItem currentItem) {
        // Builds the title with whichever of artist, album and year exist, in that order, then the
        // URI, all wrapped in the listening_to format. For example, title "T", artist "A", album
        // "B" and a URI give "T (A, B)", a space, then the URI.
        String npText = "";
        if (currentItem != null) {
            if (currentItem.title != null && currentItem.title.length() > 0) {
                String artist = currentItem.artist,
                    album = currentItem.album,
                    year = currentItem.year;

                boolean hasArtist = artist != null && artist.length() > 0,
                    hasAlbum = album != null && album.length() > 0,
                    hasYear = year != null && year.length() > 0;

                npText = currentItem.title;
                if (hasArtist || hasAlbum || hasYear) {
                    npText = npText + " (";
                    if (hasArtist) {
                        npText = npText + artist;
                        if (hasAlbum) {
                            npText = npText + ", " + album;
                        }
                        if (hasYear) {
                            npText = npText + ", " + year;
                        }
                    } else if (hasAlbum) {
                        npText = npText + album;
                        if (hasYear) {
                            npText = npText + ", " + year;
                        }
                    } else if (hasYear) {
                        npText = npText + year;
                    }
                    npText = npText + ")";
                }
                if (currentItem.hasUri()) {
                    if (npText.length() > 0) {
                        npText = npText + " ";
                    }
                    npText = npText + currentItem.uri;
                }

            } else { // no title is available
                // Without a title only the URI is used. With neither, the format gets an empty
                // argument.
                String url = currentItem.uri;
                if (url != null && url.length() > 0) {
                    npText = currentItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, npText);
  }

    /**
     * Runs each time the menu is shown, so the checked submenu entries follow the stored modes
     * even after button toggles.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleModeMenu = shuffleMode.getSubMenu();
            // Check the item that matches the current shuffle mode.
            if (shuffleModeMenu != null) {
                Playlist.PlaybackMode playbackMode = getSavedShuffleMode();
                MenuItem checkedItem = shuffleModeMenu.findItem(
                    playbackMode == Playlist.PlaybackMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on
                );
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatModeMenu = repeatMode.getSubMenu();
            // Check the item that matches the current repeat mode.
            if (repeatModeMenu != null) {
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                // OFF and any unexpected value check the "off" entry.
                int repeatItemId = R.id.repeat_mode_off;
                switch (savedRepeatMode) {

                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem checkedItem = repeatModeMenu.findItem(repeatItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with its own icon; otherwise it is removed
        // from the inflated menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh is possible. It is stored so show and hide
        // can reach it, and a spinner requested earlier is replayed now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        Playlist.RepeatMode repeatMode;
        Playlist.PlaybackMode shuffleMode;
        switch (item.getItemId()) {
            // With a loaded track, shares the player's now-playing text (unless it is no_track)
            // followed by the URI. Otherwise it shares the local current item, and if the text is
            // still empty it falls back to the app name.
            case R.id.share:
                String shareMessage = "";
                if (audioService != null && audioService.hasTrack()) {
                    // Share the currently playing item.
                    String mediaInfo = audioService.getNowPlayingText();
                    if (mediaInfo != null && mediaInfo.length() > 0 &&
                        !mediaInfo.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, mediaInfo);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (shareMessage.length() > 0) {
                            shareMessage = shareMessage + " ";
                        }
                        shareMessage = shareMessage + currentItem.uri;
                    }
                } else {
                    if (playlist != null &&
                            (playlist.getCurrentIndex() != -1)) {
                        shareMessage = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to,
                        AppInfo.getName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                processed = true;
                break;

            case R.id.goto_current_track:
                processed = true;
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                break;

            // processed stays false for both shuffle entries, so after the mode change the item is
            // still passed to the superclass.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.PlaybackMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.PlaybackMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;

            // The repeat entries need a playlist; without one the item goes on to the superclass.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;

            case R.id.refresh:
                // Save the list position before reloading the playlist.
                savePlaybackState();
                expandPlaylist();
                processed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                        new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;

            default:
                break;
        }

        if (processed) {
            return true;
        }
        // Otherwise, let the superclass try to interpret the menu items
        boolean superProcessed = super.onOptionsItemSelected(item);
        if (superProcessed) {
            return true;
        }
        return false;
    }

    /**
     * Brings the cache states of the playlist items in line with the cached files
     * and the player.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Must be set before execute; cacheConnection does this. doInBackground reads the
         * activity's playlist and services off the main thread.
         */
        Audio267309 activity;
        @Override
        protected Boolean doInBackground(Object... params) {
            Playlist aPlaylist = activity.playlist;
            boolean changed = false;
            // Needs both a playlist and a bound cache service; otherwise it reports no change.
            if (aPlaylist != null && activity.cacheService != null) {

                boolean cachingEnabled = CachePolicy.isCachingEnabled();
                boolean downloadAllowed = CachePolicy.isAutoDownloadEnabled();

                // With a player: for each tracked item, a pin is dropped when caching is off or
                // its file is gone, and a downloaded unpinned item is pinned if its file exists
                // and is otherwise reset to NONE. Queued items download when auto-download is
                // allowed, and a playing or streaming state on a non-current item becomes STOPPED.
                // The current item's state is then set from the player, whether or not it is
                // tracked.
                if (activity.audioService != null) {
                    boolean playingPlaylist =
                        activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem curItem = playingPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int ii = 0; ii < itemCount && !isCancelled(); ii++) {
                        AudioItem item = activity.playlist.getItem(ii);
                        if (item != null) {
                            String trackurl = item.uri;
                            boolean isCurItem = item.matches(curItem);

                            if (activity.cacheService.isTracked(trackurl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackurl);
                                if (cacheItem.pinned) {
                                    if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setPinned(trackurl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(trackurl, true);
                                    } else {
                                        activity.cacheService.setStatus(trackurl,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // This is the state as read before the pin adjustments above, not
                                // the value those calls set.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !isCurItem)) {
                                    // Stop play/stream if no longer the current item
                                    activity.cacheService.setStatus(trackurl,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingPlaylist && isCurItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(trackurl,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(trackurl,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(trackurl,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the pin and file checks run. Unchanged items are
                    // skipped with continue, and every item that gets past them counts as a
                    // change.
                    int itemCount = activity.playlist.size();
                    for (int ii = 0; ii < itemCount && !isCancelled(); ii++) {
                        AudioItem item = activity.playlist.getItem(ii);
                        if (item != null) {
                            String trackurl = item.uri;
                            if (activity.cacheService.isTracked(trackurl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackurl);
                                if (cacheItem.pinned) {
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(trackurl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(trackurl, true);
                                    } else {
                                        activity.cacheService.setStatus(trackurl, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Tells onPostExecute whether the rows need redrawing.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Runs on the main thread. Rows are refreshed only if the task was not cancelled,
            // something changed, and the recycler still exists.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
