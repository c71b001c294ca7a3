package com.pelnoren.lagukunanta;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Plays the screens' playlists. This part holds the playlist it plays and takes in the copies
 * that the playlist managers load or expand.
 */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** The created instance, or null; the managers' callbacks reach it through this. */
    private static volatile AudioService running;

    private Playlist playlist;

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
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
     * user's modes and its current track selected.
     */
    private static void takeOver(final Playlist fresh) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                if (service == null || fresh == null || !fresh.isSamePlaylist(service.playlist)) {
                    return;
                }
                Playlist old = service.playlist;
                AudioItem current = old.getCurrentItem();
                if (current != null) {
                    fresh.setCurrentIndex(fresh.indexOfUri(current.uri));
                }
                fresh.playbackMode = old.playbackMode;
                fresh.repeatMode = old.repeatMode;
                if (fresh.playbackMode == Playlist.PlaybackMode.SHUFFLE) {
                    fresh.shuffle();
                }
                fresh.playbackState = old.playbackState;
                service.setPlaylist(fresh);
            }
        });
    }
}
