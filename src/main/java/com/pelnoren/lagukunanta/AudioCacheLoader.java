/*
 * Loads one cache map per request on the IntentService worker thread, one request at a time. It
 * reports the outcome as a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.pelnoren.lagukunanta;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME from the app's private files and registers the map under that
 * name with AudioCacheService before it broadcasts LOADED; FILE_NOT_FOUND or ERROR otherwise. The
 * broadcast carries the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String name = request.getStringExtra("com.pelnoren.lagukunanta.extra.FILENAME");
        File file = getFileStreamPath(name);
        String outcome = "LOADED";
        // A missing file is not an error: nothing is registered, and receivers learn there is no
        // saved map.
        if (!file.exists()) {
            outcome = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerMap(name, AudioCacheMap.read(file));
            } catch (IOException | RuntimeException e) {
                outcome = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.pelnoren.lagukunanta.AudioCacheLoader.broadcast." + outcome)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }
}
