/*
 * Persists one registered cache map per request on the IntentService worker thread. It announces
 * the outcome through a local broadcast that carries the request's extras.
 */
package com.pelnoren.lagukunanta;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's
 * private files, and broadcasts SAVED, CANCELLED (no such map) or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started as a foreground service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later the service shows a notification on the "audio_cache" channel
            // while it runs, titled with the saving status.
            startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done).setContentTitle(getString(R.string.status_saving_cache)).build());
        }
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String name = request.getStringExtra("com.pelnoren.lagukunanta.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(name);
        String outcome = "SAVED";
        // Without a registered map, the file is left untouched.
        if (map == null) {
            outcome = "CANCELLED";
        } else {
            try {
                // FileOutputStream truncates the file, so the map fully replaces what was saved
                // before.
                map.write(getFileStreamPath(name));
            } catch (IOException e) {
                outcome = "ERROR";
            }
        }
        // Receivers tell requests apart by the FILENAME extra copied from the request.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.pelnoren.lagukunanta.AudioCacheSaver.broadcast." + outcome)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }
}
