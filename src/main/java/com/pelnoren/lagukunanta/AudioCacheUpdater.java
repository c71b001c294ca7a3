/*
 * Applies one finished download to a named cache map and writes it back. The path, pinned flag and
 * DOWNLOADED state are set on KEY's record, which is created if needed. The whole map is then
 * written to the file of the same name, and the outcome is sent as a local broadcast.
 */
package com.pelnoren.lagukunanta;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache file that is no longer current: KEY is marked
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the file's),
 * and that file is saved. Broadcasts SAVED or ERROR with the request's extras, autoplay included.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.pelnoren.lagukunanta.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started as a foreground service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(R.id.audio_cache_update_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done).setContentTitle(getString(R.string.status_saving_cache)).build());
        }
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String name = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String uri = request.getStringExtra(EXTRA + "KEY");
        File file = getFileStreamPath(name);
        String outcome = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getMap(name);
            if (map == null) {
                // The registered map is preferred, so the in-memory copy sees the change too.
                // Otherwise the saved file is read, or an empty map is used when there is no file.
                map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            }
            // The path is stored before setState, so a status listener notified there already
            // finds the file name.
            map.setPath(uri, request.getStringExtra(EXTRA + "PATH"));
            map.setPinned(uri, true);
            map.setState(uri, CacheItem.CacheState.DOWNLOADED);
            map.write(file);
        } catch (IOException | RuntimeException e) {
            outcome = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.pelnoren.lagukunanta.AudioCacheUpdater.broadcast." + outcome)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }
}
