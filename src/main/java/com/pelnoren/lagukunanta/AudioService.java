/*
 * Background player for the screens' playlists. Commands arrive as start intents in
 * onStartCommand, while bound screens read state through the getters. They also follow the local
 * broadcasts sent on every change of track, state, position or error. play() builds a fresh
 * MediaPlayer per track and picks its source in order: asset, cached copy, then the URI itself.
 * onPrepared starts the track and onCompletion picks the next one. setState keeps the foreground
 * notification in step with playback. Lists loaded or expanded by the playlist managers arrive
 * through the static callbacks, which hop to the main thread and find the service through running.
 */
package com.pelnoren.lagukunanta;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the screens' playlists with MediaPlayer: asset tracks, remote tracks, or the download
 * cache's copy of a remote track. The screens bind to it (with the audio.action.START intent) for
 * its state and hand it their playlist; they start it with the play, pause, stop, previous and
 * next actions, and follow it through its local broadcasts. While it plays it shows a
 * notification with those controls. It also takes in the copies of its list that the playlist
 * managers load or expand.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    /**
     * Mirrored into Playlist.playbackState so the list rows can show it; Preparing lasts from
     * prepareAsync to onPrepared.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.pelnoren.lagukunanta.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    static final String STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String ERROR = PREFIX + "broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_player";

    /** The created instance, or null; the managers' callbacks reach it through this. */
    private static volatile AudioService running;

    /**
     * The track the service starts at when it starts a list by itself, which it does only with
     * auto start on. The screens reset it to 0 whenever they hand over a list.
     */
    public int startIndex;
    /**
     * On while a play request waits for its list: a PLAY for a list the service does not hold
     * (sent after a download) asks the list's manager to load it, and the loaded list then starts
     * at startIndex. The screens turn it off, so binding alone never begins playback.
     */
    private boolean autoStart;
    /**
     * The list and track title a pending PLAY waits for; the title finds the track again if the
     * loaded list moved it.
     */
    private String awaitedPlaylistId;
    private String awaitedTitle;
    /** Ends the wait when the awaited list's manager reports that it could not load it. */
    private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // setAutoStart(false) also unregisters this receiver, so one failure report ends it.
            setAutoStart(false);
        }
    };

    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * Set per track in play(). Only an http or https URI that is not cached counts.
     */
    private boolean streaming;
    private String nowPlayingText;
    /**
     * Taken once per service instance, so the notification keeps one id across tracks and states.
     */
    private int notificationId;
    private LocalBroadcastManager broadcastManager;
    /** The download cache, whose copy of a remote track is played instead of the stream. */
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Until this runs, cacheService is null and play() streams remote tracks even when a
            // downloaded copy exists.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so a list arriving through takeOver can reach this instance from the moment
        // it exists.
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationId = NotificationIds.nextId();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // On O and later a notification needs an existing channel, so this one is created
            // before any is posted; low importance keeps it silent.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // BIND_AUTO_CREATE creates the cache service if needed and keeps it alive while this
        // binding lasts.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Cleared first, so runnables posted by takeOver after this point find no service.
        running = null;
        unbindService(cacheConnection);
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent falls through every branch.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                int before = playlist.getCurrentIndex();
                if (ACTION_NEXT.equals(action)) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                } else {
                    playlist.previous();
                }
                // At either end of the list without repeat-all the track stays as it is.
                if (playlist.getCurrentIndex() != before || state == PlaybackState.Stopped) {
                    // When stopped, the same track plays again even if the index did not move.
                    play(playlist.getCurrentIndex());
                }
            }
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until a new
        // command arrives.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
        // Turning it off also drops the manager receiver, which ends any pending wait.
        if (!autoStart) {
            broadcastManager.unregisterReceiver(managerReceiver);
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is loaded: its position and duration can be read. */
    public boolean hasTrack() {
        // Preparing is excluded: the player cannot report position or duration before it is
        // prepared.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** The current track comes over the network rather than from an asset or a cached file. */
    public boolean isStreaming() {
        // The flag stays from the last track after a stop, so the state is checked too.
        return state != PlaybackState.Stopped && streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Milliseconds into the track, or -1 without one. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, or -1 without a track or for a live stream. */
    public int getDuration() {
        int duration = hasTrack() ? player.getDuration() : -1;
        // A non-positive duration, which MediaPlayer gives when it has none, as for a live stream,
        // becomes -1.
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            // Completion comes back through onSeekComplete, which broadcasts POSITION_CHANGED.
            player.seekTo(position);
        }
    }

    public Playlist.PlaybackMode getPlaybackMode() {
        return playlist != null ? playlist.playbackMode : Playlist.PlaybackMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Plays the track the intent names. A PLAY for another list than the one held (the cache
     * service sends it once a download is done) has the list's manager load it first.
     */
    private void onPlay(Intent intent) {
        // Without an index extra, as from the notification's Play button, startIndex is used.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // The request names a list this service does not hold: that list's manager is asked to
        // load it, and playback starts when the list arrives through takeOver.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
            if (load != null && managerPrefix != null) {
                // Ends any earlier wait, unregistering its receiver, before the new one is set up.
                setAutoStart(false);
                awaitedPlaylistId = playlistId;
                awaitedTitle = intent.getStringExtra(EXTRA_TITLE);
                startIndex = index;
                // Set directly rather than through setAutoStart, which only acts when turning it
                // off.
                autoStart = true;
                IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
                filter.addAction(managerPrefix + "broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                // Listens for the manager's failure broadcasts, so a list that never loads does
                // not leave the wait on.
                broadcastManager.registerReceiver(managerReceiver, filter);
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent ends the wait at once.
                    setAutoStart(false);
                }
            }
            // Returns whether or not a load was requested; without a load intent or manager
            // prefix, the request is dropped.
            return;
        }
        if (playlist == null) {
            return;
        }
        // Resuming the paused track keeps its position instead of preparing it again; areSame is
        // false while currentItem is null.
        if (state == PlaybackState.Paused && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // No track chosen yet: the first of the play order.
            playlist.setCurrentIndex(-1);
            playlist.next(Playlist.AdvanceReason.MANUAL);
            index = playlist.getCurrentIndex();
        }
        play(index);
    }

    /** Starts preparing the track at index of the playlist; it plays once prepared. */
    private void play(int index) {
        AudioItem item = playlist.getItem(index);
        // When the list has no item there, the current player and state stay untouched.
        if (item == null) {
            return;
        }
        // Only one MediaPlayer exists at a time; the old one is released before the new track is
        // prepared.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // An empty or missing title falls back to the URI for the notification and screens.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                streaming = false;
                // Asset URIs are relative to the list's folder: folder "music" and uri "a.mp3"
                // open "music/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor is closed once the player has the data source.
                fd.close();
            } else if (cacheService != null && cacheService.isCached(item.uri)) {
                streaming = false;
                player.setDataSource(cacheService.getCachePath(item.uri));
            } else {
                streaming = item.uri.startsWith("http://") || item.uri.startsWith("https://");
                player.setDataSource(item.uri);
            }
            // Preparation runs asynchronously; onPrepared starts playback and onError ends it.
            player.prepareAsync();
        } catch (IOException e) {
            // fail() stops the service and reports the error; the broadcasts below are skipped.
            fail();
            return;
        }
        broadcast(new Intent(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        broadcast(new Intent(TRACK_CHANGED));
        // Screens get the new text and track before the Preparing state, which also moves the
        // service to the foreground.
        setState(PlaybackState.Preparing);
    }

    private void pause() {
        // Pausing while preparing or stopped does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service; it is destroyed once no screen is bound.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** The track cannot be played: playback stops and the screens show why. */
    private void fail() {
        // The message is built before stop(), which clears the current item but not
        // nowPlayingText, so the text still names the failed track.
        String message = getString(R.string.unable_to_play, nowPlayingText);
        stop();
        broadcast(new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        player.start();
        setState(PlaybackState.Playing);
    }

    /** The track ended: the next one by the repeat mode and play order, or a stop at the end. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        int index = playlist.getCurrentIndex();
        // ONE_TRACK replays the same index. Otherwise the list advances, and an index that did not
        // move means the end was reached: repeat OFF then stops, and any other mode replays the
        // track. For example, a one-track list under a repeat mode other than OFF stays at 0 and
        // plays again.
        if (playlist.repeatMode != Playlist.RepeatMode.ONE_TRACK) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            if (playlist.getCurrentIndex() == index && playlist.repeatMode == Playlist.RepeatMode.OFF) {
                stop();
                return;
            }
        }
        play(playlist.getCurrentIndex());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        broadcast(new Intent(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcast(new Intent(STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
        // Stopped removes the notification. Paused leaves the foreground but keeps the
        // notification, re-posted with a Play button. Preparing and Playing hold the foreground
        // with a Pause button.
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else if (newState == PlaybackState.Paused) {
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(notificationId, buildNotification());
        } else {
            startForeground(notificationId, buildNotification());
        }
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * The current track with previous, play or pause, next and stop buttons. A tap opens the
     * screen the list belongs to, marked as opened from the notification.
     */
    @SuppressWarnings("deprecation")
    private Notification buildNotification() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        // Not ongoing only while paused, so only a paused notification can be swiped away.
        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist != null ? playlist.title : null)
                .setOngoing(state != PlaybackState.Paused)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.notification_previous), actionIntent(ACTION_PREVIOUS));
        if (state == PlaybackState.Paused) {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.notification_play), actionIntent(ACTION_PLAY));
        } else {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.notification_pause), actionIntent(ACTION_PAUSE));
        }
        builder.addAction(android.R.drawable.ic_media_next, getString(R.string.notification_next), actionIntent(ACTION_NEXT))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.notification_stop), actionIntent(ACTION_STOP));
        // Without an owner the launch intent is used. It can be null, and then the notification
        // has no tap action.
        Intent open = playlist != null && playlist.ownerClassName != null ?
                new Intent().setClassName(this, playlist.ownerClassName) : getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (open != null) {
            open.putExtra("fromNotification", true);
            // FLAG_UPDATE_CURRENT refreshes the extras of the single content PendingIntent,
            // request code 0, each time the notification is rebuilt.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private PendingIntent actionIntent(String action) {
        // All buttons share request code 0, yet they get separate PendingIntents because their
        // actions differ.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
    }

    /** A manager loaded a saved playlist; called on the manager's worker thread. */
    static void onPlaylistLoaded(Playlist playlist) {
        takeOver(playlist);
    }

    /** A manager expanded a playlist; called on the manager's worker thread. */
    static void onPlaylistExpanded(Playlist playlist) {
        takeOver(playlist);
    }

    /**
     * On the main thread, the running service takes a new copy of the list it plays, keeping the
     * user's modes and its current track selected, or starts the list a play request waits for.
     */
    private static void takeOver(final Playlist fresh) {
        // The managers call in on worker threads; posting to the main looper keeps every change to
        // the service's list on the main thread, where play() and the listeners run.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                // A null list, or one arriving after the service was destroyed, is dropped.
                if (service == null || fresh == null) {
                    return;
                }
                // A list that a play request is waiting for takes priority over a copy of the
                // current one, and the wait ends before playing.
                if (service.autoStart && fresh.id != null && fresh.id.equals(service.awaitedPlaylistId)) {
                    service.setAutoStart(false);
                    service.startAwaited(fresh);
                    return;
                }
                // A list that is not the same as the one held is ignored.
                if (!fresh.isSamePlaylist(service.playlist)) {
                    return;
                }
                Playlist old = service.playlist;
                AudioItem current = old.getCurrentItem();
                if (current != null) {
                    // The current track is found again by URI, since the new copy may order or
                    // number its tracks differently.
                    fresh.setCurrentIndex(fresh.indexOfUri(current.uri));
                }
                fresh.playbackMode = old.playbackMode;
                fresh.repeatMode = old.repeatMode;
                // The fresh copy has its own order, so shuffle mode needs a new shuffle.
                if (fresh.playbackMode == Playlist.PlaybackMode.SHUFFLE) {
                    fresh.shuffle();
                }
                // The playback state carries over, so the rows keep showing the current track's
                // state.
                fresh.playbackState = old.playbackState;
                service.setPlaylist(fresh);
            }
        });
    }

    /** Plays the awaited track of a loaded list: at startIndex, or found by its title if moved. */
    private void startAwaited(Playlist loaded) {
        int index = startIndex;
        AudioItem item = loaded.getItem(index);
        // Searches only when startIndex does not hold the awaited title, and stops at the first
        // match. For example, awaiting "B" with startIndex 1, where the list now has "C" at 1 and
        // "B" at 3, gives index 3. Without a match, the index stays at startIndex.
        for (int i = 0; awaitedTitle != null && (item == null || !awaitedTitle.equals(item.title)) && i < loaded.size(); i++) {
            if (awaitedTitle.equals(loaded.getItem(i).title)) {
                index = i;
                item = loaded.getItem(i);
            }
        }
        setPlaylist(loaded);
        play(index);
    }
}
