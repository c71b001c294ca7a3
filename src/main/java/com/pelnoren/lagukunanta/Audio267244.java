/*
 * Shows one fixed playlist of audio tracks in a RecyclerView, with a bottom control bar. Playback
 * runs in a bound AudioService: the activity sends it intents and follows its local broadcasts.
 * The playlist is built straight from resource arrays, or, when it is expandable, loaded or
 * expanded by a separate playlist manager service. That service hands the result back through a
 * static shared playlist slot and a LOADED or EXPANDED broadcast. A second bound service tracks
 * cached downloads, and CacheSyncTask reconciles its entries with playback once it connects.
 * Shuffle and repeat modes live in shared preferences and are pushed to both this activity's
 * playlist and the service's. Per-track context menus cover info, playback, downloads and
 * ringtone-type assignment; the last of these crosses several permission callbacks through the
 * pending request fields.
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
import android.content.res.Resources;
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
 * The activity handles clicks on the control bar buttons and also serves as the adapter's
 * track-click and context-menu callback. refreshList passes this same instance in both roles when
 * it builds the AudioListAdapter, so the adapter calls back into onTrackClick and
 * onCreateTrackContextMenu here.
 */
public class Audio267244 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
    /**
     * This helper is static, so every instance of the activity shares it. Only isParentReachable
     * consults it.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    /**
     * Stays -1 until onCreate resolves it through AppInfo. It feeds the app-name fallback used
     * when a share message would otherwise be empty.
     */
    int appNameId = -1;
    /**
     * All three receivers are null while unregistered. onStart creates and registers each one only
     * if its field is null, and onStop unregisters each and nulls it again, so a start/stop pair
     * never registers a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Only assigned when onToolbarSwatchReady receives a value other than -1. It is then used as
     * the background of the music control bar.
     */
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;
    private TextView titleView;
    /**
     * The trackInfo strings are filled by showTrackInfo and read by onPrepareDialog when dialog 2
     * is shown. onSaveInstanceState and onCreate also save and restore them, so an open info
     * dialog can be rebuilt after the activity is recreated without running the lookup again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Tracks the pending permission request
    private int pendingRequestCode = -1;
    /**
     * Holds the track position that goes with pendingRequestCode; -1 means no request is pending.
     * Both values are written together and cleared together whenever a dialog is declined or
     * cancelled or a permission result arrives.
     */
    private int pendingTrackIndex = -1;
    /**
     * The last text passed to setTrackTitle. It is kept even when the title view is missing, so it
     * can be saved in the instance state. updateSeekBar and the receivers compare it with the
     * no_track string to decide whether a title may be replaced or cleared.
     */
    private String statusText;
    // Whether the playlist can be expanded
    private boolean playlistExpandable;
    // Might need to play first track if activity was opened fresh and not from a notification
    private boolean autoPlayFirst;
    // Set when the activity is being recreated due to a configuration change
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Display rotation at creation
    private int displayRotation = -1;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and also null when that item is
     * removed. startProgressWhenReady records a progress request made while the item did not exist
     * yet, so the progress can be started once the menu is built.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    /**
     * Becomes true in showTrackInfo and false when the info dialog's button is pressed or the
     * dialog is cancelled. onPrepareDialog fills the dialog only while it is set, and onCreate
     * uses it to force an immediate playlist refresh.
     */
    boolean showingTrackInfo;
    /**
     * Set in onServiceConnected from the binder and nulled in onDestroy. Callers test it for null
     * before use, since it is also null before the first connection.
     */
    private AudioService audioService;

    // Track info dialog stuff
    private View trackInfoView;
    /**
     * The vertical scroll offset of the info dialog's ScrollView. It is captured in
     * onSaveInstanceState, reset to 0 for each new lookup, and reapplied when the description
     * group is shown.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. Clearing it in showTrackInfo marks the lookup as
     * finished. While it is non-null, onSaveInstanceState stores it under GettingTrackInfo, which
     * makes a recreated activity reload the playlist immediately.
     */
    AudioItem pendingItem;
    /**
     * The URL of the last live stream whose info lookup reported an error. isNewBadHtml makes the
     * next request for that same URI skip the remote lookup and show the dialog with empty stream
     * info instead.
     */
    volatile String lastBadHtml;
    /**
     * The lookup task currently running for dialog 3. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and nulled when results arrive.
     */
    MetadataTask infoTask;
    // Tracks whether the refresh button should be present
    private boolean needRefreshAction;
    /**
     * The playlist shown by the list. It is replaced when the playlist manager broadcasts LOADED
     * or EXPANDED, and on service connection it is swapped for the service's own object when both
     * are the same playlist.
     */
    private Playlist currentPlaylist;
    /**
     * Comes from the AutoPlayTrack extra of the launching intent. Whichever of refreshList and
     * onServiceConnected first runs with both a playlist and a service consumes it and resets it
     * to -1, whether or not playback actually started.
     */
    private int autoPlayTrack = -1;
    private AudioCacheService cacheService;
    private AudioCacheController cacheController;
    private boolean cacheBound;
    /**
     * Both colors are overwritten by applyToolbarColors, which onCreate calls with -1 and
     * onToolbarSwatchReady calls again with the toolbar's icon color.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * The reconciliation task started on each cache service connection. onStop cancels it and
     * drops the reference.
     */
    private Audio267244.CacheSyncTask cacheTask;

    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    // Tracks if service is bound
    private boolean serviceBound = false;
    // Tracks bind request and prevents duplicate attempts
    private boolean bindRequested = false;
    // Music control views
    private SeekBar seekBar;
    /**
     * The control views are looked up lazily on first use. onStop resets titleView and seekBar so
     * they are found again after the activity returns.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * These flags are checked both when a context menu entry is added and again when it is
     * selected, so turning one off hides and disables that action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether the options menu keeps the share item, which is then pinned as an
     * always-visible action.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Builds the share text for a playlist item. The title comes first. Any of artist, album and
     * year that are present follow in parentheses, separated by commas, and the URI is appended
     * when hasUri allows it. For example, a title "Song" with album "Live" and year "2001" but no
     * artist gives "Song (Live, 2001)". An item without a title contributes only its URI.
     */
    private String buildNowPlayingText(AudioItem item) {
        String t = "";

        if (item != null) {
            // Add text in descending order of importance
            String title = item.title;

            if (title != null && title.length() > 0) {
                t = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parenthesis is opened only when at least one of the three parts exists, so a
                // bare title such as "Song" gets no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    t += " (";

                    if (hasArtist) {
                        t += artist;

                        if (hasAlbum) {
                            t += ", " + album;
                        }

                        if (hasYear) {
                            t += ", " + year;
                        }
                    } else if (hasAlbum) {
                        t += album;

                        if (hasYear) {
                            t += ", " + year;
                        }
                    } else if (hasYear) {
                        t += year;
                    }

                    t += ")";
                }

                // Append the URI where the item provides one
                if (item.hasUri()) {
                    if (t.length() > 0) {
                        t += " ";
                    }

                    t += item.uri;
                }
            } else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    t = item.uri;
                }
            }
        }

        // The assembled text is the argument of the listening_to format string. It can be empty,
        // namely when the item is null or has neither a title nor a URI.
        return getString(R.string.listening_to, t);
    }

    /**
     * Setting a ringtone-type sound needs external storage write access before setAsMedia runs.
     * With access already granted, the sound is set at once. When the system wants a rationale, a
     * dialog asks first. Otherwise the permission is requested directly and
     * onRequestPermissionsResult finishes the job.
     */
    private void requestSaveToStorage(int code, int trackIndex) {
        // Code and track index are stored first: the rationale dialog, onRequestPermissionsResult
        // and onActivityResult read them back. Code picks ringtone (1), notification (2) or alarm
        // (3).
        pendingRequestCode = code;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The negative button and cancellation both clear the pending fields, so a later
                // permission result or settings return finds no request to finish.
                showDialogWithListeners(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingRequestCode when
                                        // the button is pressed, not from the method argument;
                                        // both hold the same 1, 2 or 3 unless something changes
                                        // the field while the dialog is open.
                                        ActivityCompat.requestPermissions(Audio267244.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The request code is the same 1, 2 or 3, so onRequestPermissionsResult can pick
                // the ringtone type, while the track position waits in pendingTrackIndex.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
        } else {
            // Code 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other
            // code sets nothing, but it still clears the pending fields below.
            switch (code) {
                case 1:
                    setAsMedia(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsMedia(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsMedia(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Loads the playlist using PlaylistManager.
     *
     * @param maxAgeMillisecs the maximum allowable age of the file in milliseconds. If the current
     *                        file is older than this, it will be refreshed.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // Asks the playlist manager service to load the saved JSON playlist file, refreshing it
        // when it is older than maxAgeMillisecs. The answer comes back as a broadcast.
        // PLAYLIST_LOADED installs the playlist, and PLAYLIST_NOT_LOADED makes
        // PlaylistManagerReceiver fall back to expandPlaylist.
        Intent i = new Intent("com.pelnoren.lagukunanta.Audio267244.PlaylistManager.action.LOAD", null,
                this, Audio267244_PlaylistManager.class);

        i.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.FILENAME", "Audio267244_playlist.json");
        i.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(i);
    }

    /**
     * Shows the track info dialog for the given item and stream info.
     *
     * @param item - the AudioItem being shown
     * @param result - the StreamInfo containing the extracted data
     * @param tags - the tags an asset or local track holds, or null
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo result, final TrackInfo tags) {
        // Clearing these marks the lookup as finished. From here on, cancelling the progress
        // dialog no longer reaches a task, and onSaveInstanceState stops saving GettingTrackInfo.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            // The dialog swap is posted to the handler created with the activity, so it runs on
            // the activity's main thread whichever thread the lookup callback used.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Managed dialogs are cached per id, so removing dialog 3, rather than only
                    // dismissing it, makes the next lookup build a fresh progress dialog.
                    removeDialog(3);

                    // Generate info text
                    String shoutcast;

                    // Comparing with StreamInfo.empty() by reference covers the local and asset
                    // paths, which always pass that value. Those paths show only the item title
                    // and no stream section.
                    if (result == null || result == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");

                        // A non-empty song title from the stream goes below the item title after a
                        // blank line. For example, "Radio" and "Artist - Tune" become "Radio", an
                        // empty line, then "Artist - Tune".
                        if (result.getSongTitle().length() != 0) {
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status picks the online text. The other lines show the
                        // current and unique listeners, the peak, the maximum and the bitrate, one
                        // per line, all taken from the StreamInfo fields.
                        shoutcast = getString(result.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners)
                                + newline +
                                getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + newline +
                                getString(R.string.metadata_max_listeners, result.maxListeners)
                                + newline +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    trackInfoShoutcast = shoutcast;
                    // Without tags, artist, album and year are cleared so onPrepareDialog hides
                    // those groups for this dialog.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;
                    // Each new lookup starts the dialog at the top. Only a saved and restored
                    // offset scrolls it elsewhere.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) calls onCreateDialog only the first time. onPrepareDialog runs
                    // on every show, and that is where the fields set above reach the views.
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Updates the shuffle indicator icon and color for the given mode.
     *
     * @param mode - PlaybackMode to show
     */
    private void updateShuffleIndicator(Playlist.PlaybackMode mode) {
        // The shuffle button is tinted with primaryColor when shuffling and with accentColor
        // otherwise. Only the sequential branch resets the icon drawable.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            int color;

            switch (mode) {
                case SHUFFLE:
                    color = primaryColor;
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the playback mode, updates playlists and the shuffle indicator, shows an optional
     * message.
     *
     * @param mode - PlaybackMode to set
     * @param message - message to show or null to not show a message
     */
    private void setShuffleMode(Playlist.PlaybackMode mode, String message) {
        // The activity's playlist is shuffled before the service playlist is checked, so
        // hasSameOrder compares the service list against the newly shuffled order.
        if (currentPlaylist != null) {
            currentPlaylist.playbackMode = mode;

            if (mode == Playlist.PlaybackMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.playbackMode = mode;

            if (mode == Playlist.PlaybackMode.SHUFFLE) {
                if (currentPlaylist != null && servicePlaylist.hasSameOrder(currentPlaylist)) {
                    // Same items as the current playlist, no need to shuffle again
                } else {
                    // Either no current playlist or items differ
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // The mode is stored as its enum name under PLAYLIST_MODE, where getShuffleMode reads it
        // back with valueOf; renaming an enum constant would break saved values.
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();

            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }

        // Show message if having one
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the repeat indicator icon and color for the given mode.
     *
     * @param mode - RepeatMode to show
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK shows the repeat-one icon, and the other two modes show the plain repeat icon.
        // Both active modes are tinted with primaryColor and OFF with accentColor. The SRC_IN
        // filter applied at the end determines the final tint.
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            int color = accentColor;
            Resources r = getResources();

            switch (mode) {
                case ONE_TRACK:
                    repeatView.setImageDrawable(r.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(r.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                case OFF:
                default:
                    repeatView.setImageDrawable(r.getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
            }

            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets repeat state, updates playlists, shows correct icon in the bottom bar.
     *
     * @param mode - RepeatMode to set
     * @param message - message to show
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Set in service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Set in playlists
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        // Update icon
        updateRepeatIndicator(mode);

        // Save to prefs
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();

            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }

        // Show message if having one
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows a dialog with the given message and listeners.
     *
     * @param message - message to display
     * @param onClickListener - listener for positive and negative buttons
     * @param onCancelListener - listener for when dialog is cancelled
     */
    private void showDialogWithListeners(String message,
                                         DialogInterface.OnClickListener onClickListener,
                                         DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener receives both buttons and tells them apart by the which
        // argument. The cancel listener covers the back key and touches outside the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(onClickListener)
                .setNegativeButton(onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Enables/disables play and pause buttons based on playback state.
     *
     * @param isPlaying - true for playing sound or false for not playing
     */
    private void updatePlayControls(boolean isPlaying) {
        // A true argument survives only while the service holds this activity's playlist, so pause
        // is shown only for this list's playback. Playback of another list leaves the play button
        // visible.
        if (isPlaying) {
            isPlaying = isCurrentPlaylistPlaying();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false when the cache service is not bound or the name is empty. Otherwise it checks
     * that the file exists at the path the cache service builds for that name.
     */
    private boolean hasCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Checks whether the provided value differs from the last bad HTML value.
     *
     * @param html - value to check
     *
     * @return true if it is non-null and differs, false otherwise
     */
    private boolean isNewBadHtml(String html) {
        // Returns false for a null value, so a null URI never triggers a remote lookup.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * On Android 6.0 and later, changing system sounds needs the user's write-settings toggle. The
     * positive button opens the system screen for this app's package with request code 50.
     * onActivityResult then checks the toggle and continues into requestSaveToStorage with the
     * stored code and track.
     */
    private void requestWriteSettings(int code, int trackIndex) {
        pendingRequestCode = code;
        pendingTrackIndex = trackIndex;
        showDialogWithListeners(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pelnoren.lagukunanta"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands the given playlist to the service, keeping the current track where possible.
     */
    private void syncServicePlaylist(Playlist playlist) {
        // Hands the newly received playlist to the service, moving the current-track index over
        // where the service was already playing from the same playlist. When the service list
        // differs from the new one and is not the same playlist, the method returns before
        // setPlaylist, so the service keeps its own list.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    // Example: the service index is 3, but the new list has a different item at 3
                    // and the playing item at 5. The lookup below then finds 5, and that becomes
                    // the new list's current index.
                    int index = servicePlaylist.getCurrentIndex();

                    // The service's own index is kept only while it points at the service's
                    // current item in the new list; otherwise that item is looked up in the new
                    // list, first as an item, then by URI, and the index is -1 when the service
                    // has no current item.
                    if (index == -1 || !AudioItem.areSame(playlist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            index = playlist.indexOf(current);

                            if (index == -1) {
                                index = playlist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // Copies the service's state into the playlist, so rows drawn from it show the
                // real playing or paused state.
                playlist.playbackState = audioService.getState();
            }

            // Every path that gives the service a playlist resets startIndex to 0.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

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
     * Resolves colors based on flag, toolbar theme, and primary color.
     *
     * @param color - requested color or -1 to use theme color
     */
    private void applyToolbarColors(int color) {
        // Assume -1 means use theme colors.
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0) {
                color = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        accentColor = primaryColor;

        int toolbarThemeId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
        }

        // Update controls that use toolbar text color
        ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);

        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);

        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);

        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Update controls that use toolbar accent color
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);

        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    /**
     * @param type - ringtone type
     */
    private void setAsMedia(int trackIndex, int type) {
        // Checks run in this order: external storage mounted, a playlist present, a valid index, a
        // stream that is not live, and telephony present when the type is TYPE_RINGTONE. When all
        // pass, the item, its playlist folder and the type go to SetRingtoneService; each failure
        // shows its own long toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem item =
                        currentPlaylist.isValidIndex(trackIndex) ?
                                currentPlaylist.getItem(trackIndex) : null;

                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // hasTelephony also returns true when no TelephonyManager is available, so
                        // only a reported PHONE_TYPE_NONE blocks ringtones here.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            // Can't set on devices with no telephony
                            Toast.makeText(this,
                                    getString(R.string.unable_to_set_ringtone_on_wifi),
                                    Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.pelnoren.lagukunanta.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.pelnoren.lagukunanta.SetRingtoneService.AUDIO_FOLDER",
                                    currentPlaylist.folder);
                            intent.putExtra("com.pelnoren.lagukunanta.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            getString(R.string.error_could_not_get_selected_item),
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                        getString(R.string.error_no_playlist),
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes trackIndex the playlist's current track, hands the playlist to the service and sends
     * the service's play action with TRACK_INDEX. The adapter item is used only to check that the
     * position exists. Without a bound service nothing happens, because audioService is then null.
     */
    private void playTrack(int trackIndex) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ?
                adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.pelnoren.lagukunanta.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Forces the next setTrackTitle to look up the view again. In updateSeekBar a null
            // titleView also lets the service's now-playing text replace the current title.
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                // If the player is not bound yet, the same play intent is used to bind.
                // onServiceConnected then refreshes the controls, so updateSeekBar is called
                // directly only when already bound.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to their label strings. Any other value throws
     * IllegalArgumentException; setAsMedia passes only those three.
     */
    private String getTypeLabel(int type) {
        int id;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * statusText is stored even when the view cannot be found, so the text survives into the saved
     * state and is reapplied in onCreate.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Creates a PlaylistExpander with the current activity's data and invokes the expand
     * method of PlaylistManager via an intent to expand the playlist. Shows refresh progress.
     */
    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the playlist from the track resource arrays and
        // save it afterwards. The manager answers with PLAYLIST_EXPANDED or an ERROR broadcast,
        // and both paths hide the refresh progress shown here.
        Intent i = new Intent("com.pelnoren.lagukunanta.Audio267244.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio267244_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = "Audio267244/playlist_749967_495624_267244";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playbackMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The expander's playlist is placed in the manager's shared slot before startService is
        // called, so it is in place whenever the manager handles the EXPAND action. It carries the
        // preference modes and this class name as its owner.
        Audio267244_PlaylistManager.setSharedPlaylist(expander.build());
        i.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio267244_track_files);
        i.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio267244_track_titles);
        i.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio267244_track_descriptions);
        i.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio267244_track_types);
        i.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.FILENAME", "Audio267244_playlist.json");
        i.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        showRefreshProgress();
    }

    /**
     * Installs currentPlaylist into the list, creating the adapter on the first call and swapping
     * its playlist afterwards. It then scrolls to the saved position and may start playback. When
     * the service is not connected yet, autoPlayTrack and autoPlayFirst are left as they are, so
     * onServiceConnected can act on them later.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null) {
            adapter = new AudioListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio267244);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = recyclerView.getAdapter();

            if (adapter != null) {
                ((AudioListAdapter) adapter).setPlaylist(currentPlaylist);
            }
        }

        // Restore scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start playing a requested track or the first track
        if (currentPlaylist != null && audioService != null) {
            // A requested track is tried once. autoPlayTrack is reset even when the service is
            // busy with this playlist, so a later refresh does not retry it.
            if (autoPlayTrack >= 0) {
                boolean matchesService = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                // Playback starts only when the service reports isStopped(), or when it is paused
                // on a playlist other than this one.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !matchesService)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }

                boolean matchesService = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !matchesService)) {
                    playTrack(0);
                }
            }

            // autoPlayFirst is dropped after the first attempt made with both a playlist and a
            // service, so a later LOADED or EXPANDED broadcast never restarts the first track.
            autoPlayFirst = false;
        }
    }

    /**
     * A named preferences file that holds the PLAYLIST_MODE and REPEAT_MODE enum names. It is
     * separate from the activity-private file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pelnoren.lagukunanta.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Gets repeat mode from:
     * Preferences, playlist (if present), or service (if present) and otherwise returns
     * the default. Does NOT initialize playlists using mode or make changes to the
     * playlist or service.
     *
     * @return loaded or default mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Because the preference read supplies OFF as its default, the mode is already non-null
        // whenever a preferences object exists. The playlist, service and default fallbacks run
        // only when getPrefs returns null.
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode mode = null;

        if (preferences != null) {
            String stateName = preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());

            mode = Playlist.RepeatMode.valueOf(stateName);
        }

        if (mode == null) {
            // Load from playlist or service or just default
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Gets playback mode from:
     * Preferences, playlist (if present), or service (if present) and otherwise returns
     * the default. Does NOT initialize playlists using mode or make changes to the
     * playlist or service.
     *
     * @return loaded or default mode
     */
    private Playlist.PlaybackMode getShuffleMode() {
        // As in getRepeatMode, SEQUENTIAL is the read default, so the fallbacks apply only when no
        // preferences object is returned.
        SharedPreferences preferences = getPrefs();
        Playlist.PlaybackMode mode = null;

        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE",
                    Playlist.PlaybackMode.SEQUENTIAL.name());
            mode = Playlist.PlaybackMode.valueOf(modeName);
        }

        if (mode == null) {
            // Load from playlist or service or just default
            if (currentPlaylist != null) {
                mode = currentPlaylist.playbackMode;
            } else if (audioService != null) {
                mode = audioService.getPlaybackMode();
            } else {
                mode = Playlist.PlaybackMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the first visible list index and playback state to shared preferences.
     */
    private void savePlaybackState() {
        // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row fits entirely,
        // for example one row taller than the screen, and 0 is saved then. Playback state and
        // current track are written only when a playlist exists.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            // Save first visible item
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();

                if (e != null) {
                    e.putInt("listIndex", index);

                    if (currentPlaylist != null) {
                        e.putString("playerState",
                                currentPlaylist.playbackState.name());
                        // Save the current track
                        e.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    e.commit();
                }
            }
        }
    }

    /**
     * Despite its name, this is true whenever the service holds the same playlist as this
     * activity, whether playing, paused or stopped. Most UI paths use it to decide whether service
     * state belongs to this list.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && currentPlaylist != null
                && currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android 6.0, write-settings access is granted at install time, so the check returns
     * true there.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }

        return hasPermission;
    }

    /**
     * Only a TelephonyManager that reports PHONE_TYPE_NONE counts as having no telephony; a
     * missing manager counts as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Shows the refresh progress, or remembers to do so once the menu item exists.
     */
    private void showRefreshProgress() {
        // Expanding the refresh item's action view shows the progress. Without the item, the flag
        // defers that to onCreateOptionsMenu and is also kept in the saved state.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Hides refresh progress.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again on each call and fills the whole control bar from the service.
     * When there is no service or it holds another playlist, everything is reset to 0:00, no_track
     * and the play button. Otherwise the seek bar range, position, times and title come from the
     * service, and while it is playing, progressUpdater repeats the update every 1000 ms.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when the view has not been looked up yet, no text has
                // been set, or the no_track placeholder is showing, so text set by broadcasts is
                // kept.
                if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();

                // getPosition and getDuration return -1 when unknown, and both are then shown as
                // 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();

                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Keep updating while playing
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is set again on every call. User drags always update the time text, but
            // they seek the service only while it holds this activity's playlist.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Update the time text and seek if this playlist is playing
                    if (fromUser) {
                        if (audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Update play/pause controls
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Saves playlist to storage.
     */
    private void savePlaylist() {
        // Prepare intent
        Intent intent = new Intent("com.pelnoren.lagukunanta.Audio267244.PlaylistManager.action.SAVE", null,
                this, Audio267244_PlaylistManager.class);

        intent.putExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.FILENAME", "Audio267244_playlist.json");

        // Hand the playlist over to the manager
        Audio267244_PlaylistManager.setSharedPlaylist(currentPlaylist);

        startService(intent);
    }

    /**
     * Blinking needs currentTimeView to have been looked up already, which setCurrentTime does.
     * The view is made visible so each blink cycle starts from a shown state.
     */
    private void startBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A background pass over the playlist that brings cache entries in line with the files on disk
     * and the service's playback state. It returns whether anything changed, and onPostExecute
     * then redraws the list. The activity field must be set before execute(), as cacheConnection
     * does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio267244 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] p1) {
            boolean changed = false;

            // Without a playlist or a bound cache service, nothing is checked and the result is
            // false.
            if (activity.currentPlaylist != null && activity.cacheService != null) {
                boolean cachingEnabled = CachePolicy.isCachingEnabled();
                boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();

                // Update statuses, pinned, delete invalid
                if (activity.audioService != null) {
                    boolean sameList = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is matched
                    // against, so no item here counts as the current track.
                    AudioItem currentItem =
                            (sameList) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.currentPlaylist.size();

                    // isCancelled is checked before each item, so onStop's cancel ends the loop at
                    // the next item.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.matches(currentItem);

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.pinned) {
                                    // A pinned entry stays pinned only while the caching policy
                                    // allows it and its file exists.
                                    boolean fileExists = cachingEnabled && activity.hasCachedFile(cacheItem.fileName);

                                    if (!fileExists) {
                                        // Unpin
                                        activity.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cachingEnabled && activity.hasCachedFile(cacheItem.fileName);

                                    if (fileExists) {
                                        // Pin
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        // Reset status
                                        activity.cacheService
                                                .setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // Next, queued entries are downloaded when auto-download is on and
                                // the item is cacheable and not live. PLAYING or STREAMING entries
                                // are set STOPPED unless they are the service's current track in
                                // this playlist.
                                CacheItem.CacheState state = cacheItem.state;

                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!sameList || !currentTrack) {
                                        activity.cacheService
                                                .setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // If this track is playing, set the status
                            if (sameList && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService
                                                .setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService
                                            .setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service
                    int n = activity.currentPlaylist.size();

                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                boolean fileExists;

                                if (cacheItem.pinned) {
                                    fileExists = cachingEnabled && activity.hasCachedFile(cacheItem.fileName);

                                    if (!fileExists) {
                                        // Unpin
                                        activity.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = cachingEnabled && activity.hasCachedFile(cacheItem.fileName);

                                    if (fileExists) {
                                        // Pin
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        // Reset status
                                        activity.cacheService
                                                .setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object oresult) {
            Boolean result = (Boolean) oresult;

            // The Boolean result is unboxed here. The adapter is refreshed only when a change was
            // made and the task was not cancelled.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
    }

    /**
     * The group id of each entry encodes its action, and the item id is the track position;
     * onContextItemSelected reads both back. The groups are 6 info, 14 play, 15 resume, 16 pause,
     * 17 stop, 18 rewind, 11 download and play, 12 download, 13 cancel, 19 delete, 1 ringtone, 2
     * notification, 3 alarm and 4 share.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // If current playlist isn't present or position for context menu item isn't valid, do nothing
        if (currentPlaylist == null || !currentPlaylist.isValidIndex(position)) {
            return;
        }

        AudioItem item = currentPlaylist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);

            // Another row can be played; the player's current track resumed or paused, stopped
            // and rewound.
            if (isCurrentPlaylistPlaying() && audioService.hasTrack() && currentPlaylist.isCurrentIndex(position)) {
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

            // A remote file can be downloaded (and played) while the cache has no copy, cancelled
            // while it is fetched, and its copy deleted.
            if (item.isCacheable()) {
                // With no bound cache service, an empty CacheItem stands in. It is neither queued,
                // downloading nor pinned, so both download entries are offered.
                CacheItem cached = cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
                if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (cached.pinned) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires telephony, matching the check in setAsMedia.
        if (ringtoneEnabled && hasTelephony()) {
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
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio267244_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettings. The result code is not trusted; the toggle
     * is checked directly. When it is on and a request is still pending, the flow continues into
     * requestSaveToStorage, which may then ask for the storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSaveToStorage(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts its current index, or 0 without a
     * playlist. Pause and stop send the service's actions. Previous and next go through the
     * service only while it holds this playlist; otherwise they just move this playlist's current
     * index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.pelnoren.lagukunanta.extra.TRACK_INDEX",
                        currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.pelnoren.lagukunanta.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            boolean serverCalled = isCurrentPlaylistPlaying();

            if (serverCalled) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (currentPlaylist != null) {
                    currentPlaylist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            getString(R.string.error_no_playlist),
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (viewId == R.id.next) {
            boolean serverCalled = isCurrentPlaylistPlaying();

            if (serverCalled) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            getString(R.string.error_no_playlist),
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The mode read from preferences is toggled, and the toast text reports the new state.
            if (getShuffleMode() == Playlist.PlaybackMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaybackMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            Playlist.RepeatMode next;
            String message;

            // Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
            // matching toast for each step.
            switch (mode) {
                case OFF:
                    next = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    next = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    next = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    break;
                default:
                    return;
            }

            setRepeatMode(next, message);
        }
    }

    /**
     * Returns true for every handled group, including those where nothing could be done. Unknown
     * groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are the track positions set in onCreateTrackContextMenu; -1 goes to super.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int selectedGroupId = item.getGroupId();
        Intent startIntent = null;

        switch (selectedGroupId) {
            // pendingItem is set before showDialog(3), because onPrepareDialog for the progress
            // dialog reads it to choose and start the lookup.
            case 6:
                // Track info
                if (currentPlaylist != null) {
                    AudioItem selected = currentPlaylist.getItem(position);

                    if (selected != null) {
                        pendingItem = selected;
                        showDialog(3);
                    }
                }
                break;
            // Missing write-settings access is requested first, then storage. Both helpers store
            // the code and position, so the flow can resume from the settings screen or the
            // permission result.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSaveToStorage(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSaveToStorage(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSaveToStorage(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    if (currentPlaylist != null) {
                        AudioItem selected = currentPlaylist.getItem(position);

                        if (selected != null) {
                            String text = buildNowPlayingText(selected);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
                            }

                            // Prepare intent
                            Intent intent = new Intent(Intent.ACTION_SEND);

                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                            startIntent = intent;
                        } else {
                            Toast.makeText(this,
                                    getString(R.string.error_could_not_get_selected_item),
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.error_no_playlist),
                                Toast.LENGTH_LONG)
                                .show();
                    }

                    if (startIntent != null) {
                        startActivity(startIntent);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                break;
            // The download is queued with an immutable PendingIntent that, once the download is
            // done, sends the service a PLAY intent for this track. That intent carries the
            // playlist id, the manager prefix, the title and a second PendingIntent that reloads
            // the playlist file. Each PendingIntent gets its own request code from
            // NotificationIds.nextId, so an older one with an equal intent is not reused.
            case 11:
                // Download and play when done
                if (currentPlaylist != null) {
                    AudioItem selected = currentPlaylist.getItem(position);

                    if (selected != null && selected.isCacheable() && !selected.source.isLive()) {
                        int requestCode = NotificationIds.nextId();
                        Playlist playlist = currentPlaylist;
                        String title = selected.title;
                        Intent downloadSuccessIntent = new Intent("com.pelnoren.lagukunanta.audio.action.PLAY",
                                null, this, AudioService.class);

                        downloadSuccessIntent.putExtra("com.pelnoren.lagukunanta.extra.TRACK_INDEX", position);
                        downloadSuccessIntent.putExtra("com.pelnoren.lagukunanta.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            downloadSuccessIntent.putExtra("com.pelnoren.lagukunanta.extra.PLAYLIST_ID", playlist.id);
                        }

                        downloadSuccessIntent.putExtra("com.pelnoren.lagukunanta.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio267244_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            downloadSuccessIntent.putExtra("com.pelnoren.lagukunanta.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio267244_PlaylistManager.createLoadIntent(this,
                                "Audio267244_playlist.json");

                        downloadSuccessIntent.putExtra("com.pelnoren.lagukunanta.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                        PendingIntent successPendingIntent =
                                PendingIntent.getService(this, requestCode, downloadSuccessIntent, PendingIntent.FLAG_IMMUTABLE);

                        // Without a bound cache service, the DOWNLOAD action is started directly,
                        // with AUTOPLAY and the same success intent.
                        if (successPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(selected.uri, false, true, successPendingIntent);
                            } else {
                                Intent sintent = new Intent("com.pelnoren.lagukunanta.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                sintent.putExtra("com.pelnoren.lagukunanta.extra.FROM_URI", selected.uri);
                                sintent.putExtra("com.pelnoren.lagukunanta.extra.AUTOPLAY", true);
                                sintent.putExtra("com.pelnoren.lagukunanta.extra.AUTOPLAY_INTENT", successPendingIntent);
                                startService(sintent);
                            }
                        } else {
                            Toast.makeText(this,
                                    getString(R.string.error_unable_to_start_audio_service),
                                    Toast.LENGTH_LONG)
                                    .show();
                            return true;
                        }
                    }
                }
                break;
            case 12:
                // Download without playing
                if (currentPlaylist != null) {
                    AudioItem selected = currentPlaylist.getItem(position);

                    if (selected != null && selected.isCacheable() && !selected.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(selected.uri);
                        } else {
                            Intent sintent = new Intent("com.pelnoren.lagukunanta.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            sintent.putExtra("com.pelnoren.lagukunanta.extra.FROM_URI", selected.uri);
                            sintent.putExtra("com.pelnoren.lagukunanta.extra.AUTOPLAY", false);
                            startService(sintent);
                        }

                        return true;
                    }
                }
                break;
            case 13:
                // Cancel download
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem selected = currentPlaylist.getItem(position);

                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case 19:
                // Delete cached file
                if (currentPlaylist != null) {
                    AudioItem selected = currentPlaylist.getItem(position);

                    if (selected != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(selected.uri);
                        } else {
                            Intent sintent = new Intent("com.pelnoren.lagukunanta.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            sintent.putExtra("com.pelnoren.lagukunanta.extra.FROM_URI", selected.uri);
                            startService(sintent);
                        }

                        return true;
                    }
                }
                break;
            case 16:
                // Pause
                if (audioService != null) {
                    boolean hasValidPlaylist = (currentPlaylist != null)
                            && currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(position);

                    if (hasValidPlaylist) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                // Stop
                if (audioService != null) {
                    boolean hasValidPlaylist = (currentPlaylist != null)
                            && currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(position);

                    if (hasValidPlaylist) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            // When the service is on this track, playback seeks to 0 and the cached progress is
            // zeroed. Otherwise only the cached progress is zeroed, which needs the cache service.
            // The rows are redrawn when either was done.
            case 18:
                // Reset position
                if (audioService != null && currentPlaylist != null) {
                    boolean valid = false;

                    // Check if this is the current playlist and service has valid position
                    boolean hasValidPlaylist =
                            currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                                    currentPlaylist.isCurrentIndex(position);

                    if (hasValidPlaylist) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(currentPlaylist.getItemUri(position), 0);
                        }

                        valid = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(currentPlaylist.getItemUri(position), 0);
                        valid = true;
                    }

                    if (valid) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Setup happens in this order: inflate the control bar, attach click listeners, create the
     * list, restore saved fields before any title is set, read the launch intent, then choose the
     * playlist source. A non-expandable playlist is built at once from resources. An expandable
     * one is loaded through the manager unless the manager is already busy, for example after
     * recreation during a load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prepare broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio267244_activity_title);

        // Inflate music control toolbar
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            // NO_ID as the inflated id leaves the inflated layout's own root id in place instead
            // of giving it the stub's id.
            musicStub.setInflatedId(View.NO_ID);

            View inflated = musicStub.inflate();

            if (inflated == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        // Initialize music control toolbar views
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

        // Initialize recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean restoringTrackInfo = false;

        // Restore saved state variables (need to do before calling setTrackTitle)
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key LastBad7Html must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = (pendingItem != null);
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

            // Retrieve refresh button state
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Handle any intents
        boolean fromNotification = false;
        Intent startIntent = getIntent();

        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        // Only a fresh launch that is not from a notification may auto-play the first track.
        // Recreation and notification launches keep whatever is playing.
        autoPlayFirst = (savedInstanceState == null && !fromNotification);

        // Initialize playlists if needed
        if (!Audio267244_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio267244_track_types,
                    R.array.Audio267244_track_files);

            if (playlistExpandable) {
                // Load playlist in background, refreshing a day-old file unless restoring track info
                needRefreshAction = true;
                // With a max age of 0 any stored file is older than the limit, so it is refreshed.
                loadPlaylist((showingTrackInfo || restoringTrackInfo)
                        ? 0L
                        : DateUtils.DAY_IN_MILLIS);
            } else {
                // Build playlist from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.key = "Audio267244/playlist_749967_495624_267244";

                Playlist.PlaylistExpander withTracks = expander.withResources(this, R.array.Audio267244_track_files,
                        R.array.Audio267244_track_titles,
                        R.array.Audio267244_track_descriptions,
                        R.array.Audio267244_track_types);

                withTracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                withTracks.playbackMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.ownerClassName = getClass().getName();

                currentPlaylist = withTracks.build();
                refreshList();
            }
        } else {
            // When recreated during a load, these flags came from the saved state; only a fresh
            // start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio267244_track_types, R.array.Audio267244_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show refresh progress if expanding hasn't completed
            if (Audio267244_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Set volume control streams
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add ads
        LinearLayout content = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.loadContentAd(this, content);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set colors
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs are built here once per id and cached until removeDialog. Dialog 3 is an
     * indeterminate progress dialog whose cancellation stops the running lookup. Dialog 2 hosts
     * the track info view and clears showingTrackInfo when it is closed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 3:
                ProgressDialog info = new ProgressDialog(this);

                info.setMessage(getString(R.string.getting_track_info));
                info.setIndeterminate(true);
                info.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = info;
                break;
            case 2:
                LayoutInflater vi = LayoutInflater.from(this);

                View v = vi.inflate(R.layout.audio_track_info, null);

                trackInfoView = v;

                AlertDialog.Builder alert = new AlertDialog.Builder(this);

                dialog = alert.a()
                        .setView(v)
                        .setPositiveButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            default:
                return super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The share item is pinned as an always-shown action when enabled. The refresh item is kept
     * only when needRefreshAction is set, and a progress request deferred earlier by
     * showRefreshProgress is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu XML
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Initialize share item
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);

            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Add ads
        LinearLayout content = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.loadContentAd(this, content);
    }

    /**
     * Cancelling the lookup and clearing pendingItem and the service reference keeps late
     * callbacks from acting on a destroyed activity's service.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * The refresh id matches no case in the switch, so the refresh flag handles it afterwards by
     * saving the list position and expanding the playlist. Share prefers the service's now-playing
     * text plus its item URI, falls back to this playlist's current item, and finally to the app
     * name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        String message;
        boolean refresh = (id == R.id.refresh);

        switch (id) {
            case R.id.goto_current_track:
                message = getString(R.string.no_current_track);

                Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            case R.id.share:
                message = "";

                // Build now playing
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();

                    if (item2 != null && item2.hasUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += item2.uri;
                    }
                } else {
                    if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                        message = buildNowPlayingText(currentPlaylist.getCurrentItem());
                    }
                }

                if (message.length() == 0) {
                    // Fall back to app name
                    message = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
                }

                // Prepare intent
                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
        }

        // Handle refreshing playlist
        if (refresh) {
            // Save playlist position
            savePlaybackState();

            // Expand playlist, refresh button
            expandPlaylist();

            handled = true;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * The list position is saved on every pause, so refreshList can restore it when the playlist
     * is next installed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For dialog 2, each of the artist, album, year, stream and
     * description groups shows its heading, divider and text only when its string is non-empty.
     * For dialog 3, it chooses and starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Update track info dialog appearance here
        TextView textView;
        View v;
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    // Set title
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle
                                : getString(R.string.track_has_no_title);

                        textView.setText(title);
                    }

                    // Initialize group visibility
                    v = trackInfoView.findViewById(R.id.artist_heading);

                    final View artistHeading = v;

                    v = trackInfoView.findViewById(R.id.artist_line);

                    final View artistLine = v;

                    v = trackInfoView.findViewById(R.id.artist_text);

                    final TextView artistText = (TextView) v;

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);

                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);

                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);

                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    // Initialize group visibility
                    v = trackInfoView.findViewById(R.id.album_heading);

                    final View albumHeading = v;

                    v = trackInfoView.findViewById(R.id.album_line);

                    final View albumLine = v;

                    v = trackInfoView.findViewById(R.id.album_text);

                    final TextView albumText = (TextView) v;

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);

                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);

                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);

                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    // Initialize group visibility
                    v = trackInfoView.findViewById(R.id.year_heading);

                    final View yearHeading = v;

                    v = trackInfoView.findViewById(R.id.year_line);

                    final View yearLine = v;

                    v = trackInfoView.findViewById(R.id.year_text);

                    final TextView yearText = (TextView) v;

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);

                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);

                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);

                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    // Initialize group visibility
                    v = trackInfoView.findViewById(R.id.shoutcast_heading);

                    final View shoutcastHeading = v;

                    v = trackInfoView.findViewById(R.id.shoutcast_line);

                    final View shoutcastLine = v;

                    v = trackInfoView.findViewById(R.id.shoutcast_text);

                    final TextView shoutcastText = (TextView) v;

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);

                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);

                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);

                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    // Initialize group visibility
                    v = trackInfoView.findViewById(R.id.description_heading);

                    final View descriptionHeading = v;

                    v = trackInfoView.findViewById(R.id.description_line);

                    final View descriptionLine = v;

                    v = trackInfoView.findViewById(R.id.description_text);

                    final TextView descriptionText = (TextView) v;

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);

                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted rather than applied at once, so it runs on
                                // a later pass after the description text is set.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);

                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);

                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }

                break;
            // Live streams use RemoteInfoTask, unless the same URI failed before. Asset tracks
            // read their tags through an AssetFileDescriptor, and other tracks use LocalInfoTask
            // on the URI. Every success path ends in showTrackInfo, which removes this progress
            // dialog.
            case 3:
                final AudioItem item = pendingItem;

                if (item != null) {
                    if (item.source.isLive()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;

                            RemoteInfoTask.Listener listener = new RemoteInfoTask.Listener() {
                                @Override
                                public void onResult(StreamInfo info) {
                                    Audio267244.this.showTrackInfo(item, info, null);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    lastBadHtml = url;
                                }
                            };

                            RemoteInfoTask task = new RemoteInfoTask(listener);

                            infoTask = task;
                            task.execute(new String[] {item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty(), null);
                        }
                    } else {
                        pendingItem = item;

                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                Audio267244.this.showTrackInfo(item, StreamInfo.empty(), info);
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);

                            infoTask = task;

                            try {
                                String uri = item.uri;
                                String folder = currentPlaylist.folder;
                                // The playlist folder prefixes the asset path: folder "audio" and
                                // URI "a.mp3" give "audio/a.mp3". A null or empty folder leaves
                                // the URI as it is.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

                                AssetFileDescriptor aid = getAssets().openFd(path);

                                task.execute(new AssetFileDescriptor[] {aid});
                            } catch (IOException e) {
                                e.printStackTrace();

                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissDialog(3);
                                            Toast.makeText(Audio267244.this,
                                                    getString(R.string.getting_track_info_error),
                                                    Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                    });
                                }

                            }
                        } else {
                            LocalInfoTask task = new LocalInfoTask(listener);

                            infoTask = task;
                            task.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dismissDialog(3);
                                Toast.makeText(Audio267244.this,
                                        getString(R.string.getting_track_info_error),
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                    }
                }

                break;
        }
    }

    /**
     * Checks the submenu entry matching the stored shuffle mode, and likewise for the repeat mode.
     * Both modes are read through the same getters the toggle buttons use.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle mode in its submenu
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();

            if (submenu != null) {
                Playlist.PlaybackMode mode = getShuffleMode();
                int checkId = (mode == Playlist.PlaybackMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkItem = submenu.findItem(checkId);

                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkId = R.id.repeat_mode_off;

                switch (mode) {
                    case OFF:
                        checkId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem checkItem = submenu.findItem(checkId);

                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestSaveToStorage. The track position still waits in
     * pendingTrackIndex. The pending fields are cleared after every result, whether granted,
     * denied or passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex still holds the track position stored by
                    // requestSaveToStorage.
                    setAsMedia(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are rechecked. The stored status EXPANDED triggers a new
     * expansion, SAVED a load within the one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Check if playlist needs to be created or recreated
            AdHelper.onActivityRestart();

            PlaylistStatus status =
                    Audio267244_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Same one-day limit as in onCreate.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match those read in onCreate. The info dialog's scroll offset is
     * taken from the live ScrollView, so reopening resumes at the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The player service is bound only when neither bound nor requested. The cache service is
     * bound on every start, and onStop releases it through cacheBound. The receivers are
     * registered on the local broadcast manager, and updateSeekBar sets the control bar from
     * whatever state is known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind player service if it isn't already
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.pelnoren.lagukunanta.audio.action.START", null, this,
                    AudioService.class);

            intent.putExtra("com.pelnoren.lagukunanta.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Set receiver if it isn't already
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.pelnoren.lagukunanta.broadcast.STATE_CHANGED");

            filter.addAction("com.pelnoren.lagukunanta.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelnoren.lagukunanta.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelnoren.lagukunanta.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelnoren.lagukunanta.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.pelnoren.lagukunanta.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.pelnoren.lagukunanta.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.pelnoren.lagukunanta.Audio267244.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelnoren.lagukunanta.Audio267244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelnoren.lagukunanta.Audio267244.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelnoren.lagukunanta.Audio267244.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelnoren.lagukunanta.Audio267244.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * The playlist is saved unless the manager is already saving or expanding. Then the sync task
     * is cancelled, both services are unbound, all receivers are unregistered, and the cached
     * views are dropped. Nulling seekBar also ends the progressUpdater loop at its next run.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist if it needs it
        if (playlistExpandable
                && !Audio267244_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel cache update task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * @param toolbarColor - color of the toolbar or -1 if it uses the theme
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int iconColor) {
        // -1 means the toolbar uses the theme, so the control bar background is left as is. The
        // icon color passes through the same -1 rule in applyToolbarColors.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            // Update music buttons' background color
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (musicLayout != null) {
                musicLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(iconColor);

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED install the shared playlist with
     * the preference modes, sync it to the service and redraw. NOT_LOADED falls back to expanding,
     * and an ERROR with ERROR_EXPANDING status hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelnoren.lagukunanta.Audio267244.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Replace any current playlist
                boolean sameList = (audioService != null)
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                // Use repeat and shuffle states from preferences
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackMode mode = getShuffleMode();
                Playlist playlist = Audio267244_PlaylistManager.getSharedPlaylist();

                if (playlist != null) {
                    // Set current playlist to the new playlist
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playbackMode = mode;
                    syncServicePlaylist(currentPlaylist);

                    // Show the list of tracks
                    refreshList();

                    // Set shuffle and repeat indicators accordingly
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save playlist
                    savePlaylist();

                    if (sameList) {
                        // Change service's playlist if same one being played
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // Stopping blinkTimer ends the time blink started by startBlink
                    // while playback is paused.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        blinkTimer.stop();
                    }
                }
            } else if ("com.pelnoren.lagukunanta.Audio267244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Try to expand/create/recreate playlist instead
                expandPlaylist();
            } else if ("com.pelnoren.lagukunanta.Audio267244.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Replace any current playlist
                boolean sameList =
                        (audioService != null) && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                // Use states from preferences
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackMode mode = getShuffleMode();
                Playlist playlist =
                        Audio267244_PlaylistManager.getSharedPlaylist();

                if (playlist != null) {
                    // Set current playlist to the new playlist
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playbackMode = mode;
                    syncServicePlaylist(currentPlaylist);

                    // Show the list of tracks
                    refreshList();

                    // Set shuffle and repeat indicators accordingly
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (sameList) {
                        // Change service's playlist if same one being played
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }

                // Hide expanding progress
                hideRefreshProgress();
            } else if ("com.pelnoren.lagukunanta.Audio267244.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.pelnoren.lagukunanta.Audio267244.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.pelnoren.lagukunanta.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    // valueOf requires the STATUS extra to be a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            // Pass
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this activity's playlist. Preparing,
     * Playing and Stopped start the time blink, Paused stops it, and Playing also calls
     * updateSeekBar, which restarts the progress updater.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.pelnoren.lagukunanta.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.pelnoren.lagukunanta.extra.STATE");

                // The STATE extra must hold an AudioService.PlaybackState name; valueOf throws on null or
                // an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayControls(true);
                        startBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayControls(false);
                        startBlink();

                        // When stopped, the title is cleared unless the no_track placeholder is
                        // already shown.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayControls(true);
                        startBlink();
                        break;
                    case Paused:
                        updatePlayControls(false);
                        blinkTimer.stop();
                        break;
                    default:
                        break;
                }

                // Update RecyclerView
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelnoren.lagukunanta.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED is applied only after the seek bar has been looked up; a
                // missing SEEK_POSITION extra counts as 0.
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.pelnoren.lagukunanta.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.pelnoren.lagukunanta.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.pelnoren.lagukunanta.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no_track placeholder. Non-empty text is blanked instead
                // when the service is stopped and a real title is already showing.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Player is stopped and a title is showing, so clear the text
                    text = "";
                }

                setTrackTitle(text);
            } else if ("com.pelnoren.lagukunanta.broadcast.TRACK_CHANGED".equals(action)) {
                // Not needed
            } else if ("com.pelnoren.lagukunanta.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.pelnoren.lagukunanta.extra.ERROR_MESSAGE");

                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service reports playing. The loop ends once
     * playback stops, or when onStop clears seekBar or onDestroy clears the service.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Update seek bar and its time based on progress
            if (audioService == null || seekBar == null) {
                return;
            }

            // Update the seek bar position and time current
            int position = audioService.getPosition();

            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                // setProgress clamps the -1 up to the bar's minimum of 0.
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            // Keep updating while playing
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * On connection, the service reference comes from the binder and the controls are refreshed.
     * When the service already holds a non-empty copy of this playlist, the activity adopts the
     * service's object, so both share index and state. An empty or missing service playlist is
     * replaced by this one. Auto-play then follows the same rule as refreshList: only when the
     * service is stopped, or paused on another playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Update seek bar and play button
            updateSeekBar();

            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                blinkTimer.stop();
            }

            // Switch service to this playlist
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist that is a different playlist is left alone, so
                // another list's playback is not interrupted.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Play requested track or start fresh, as refreshList does: only if the service is
                // stopped, or paused on another playlist
                boolean mayPlay = audioService.isStopped()
                        || (audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }

            // Update shuffle and repeat indicator
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection, the cache file is selected and mergeAndDelete is called with this activity's
     * cache file name. Both calls happen before CacheSyncTask starts, so the task works on the
     * resulting entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio267244_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio267244.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheController = null;
        }
    };

    /**
     * Each tick toggles the current time view between visible and invisible. blinkOn flips only
     * while the view exists.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Used for blinking time view
    private boolean blinkOn = false;

    /**
     * Created during construction on the main thread. showTrackInfo and the lookup error paths
     * post dialog and toast work through it.
     */
    private final Handler handler = new Handler();
}
