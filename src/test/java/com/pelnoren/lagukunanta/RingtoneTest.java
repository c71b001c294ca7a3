/*
 * Drives SetRingtoneService the way the screens do: an AudioItem, a folder name and a
 * RingtoneManager type go in as extras, and the answer is read as the suffix of the local
 * broadcast the service sends. A playable track must be copied into a new MediaStore audio row,
 * flagged and filed for its type, and made the system default. A live stream must be refused with
 * an ERROR broadcast and a toast.
 */
package com.pelnoren.lagukunanta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Extras and broadcast actions both use this prefix; the receiver strips it, so results hold
     * "RINGTONE_SET" or "ERROR".
     */
    private static final String PREFIX = "com.pelnoren.lagukunanta.SetRingtoneService.";

    private final Context app = Host.app();
    private final List<String> results = new ArrayList<String>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A new receiver for each test, registered before any request so no answer is missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    private static AudioItem track(String uri, String type) {
        // Builds a one-entry playlist from the given address and type and returns its only item,
        // titled "Bell".
        return new Playlist.PlaylistExpander("r", "R").expand(new String[]{uri}, new String[]{"Bell"},
                new String[]{""}, new String[]{type}).build().getItem(0);
    }

    /** As the screens ask for it, with the item, its playlist folder and the sound type. */
    private String set(AudioItem item, int type) {
        // Old answers are cleared, then the helper waits for the first broadcast; only that first
        // answer is returned.
        results.clear();
        app.startService(new Intent(app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "audio").putExtra(PREFIX + "RINGTONE_TYPE", type));
        Host.until(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void setsATrackAsRingtoneNotificationSoundAndAlarm() throws Exception {
        byte[] bytes;
        try (InputStream in = app.getAssets().open("audio/bell.wav")) {
            bytes = in.readAllBytes();
        }
        AudioItem bell = track("bell.wav", "asset");
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            // The test expects the i-th insert to get row id i + 1, so it registers the stream
            // that catches the copied bytes on that row before making the request.
            Uri entry = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(i + 1));
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            resolver.registerOutputStream(entry, copy);
            assertEquals("RINGTONE_SET", set(bell, types[i]));
            // Insert statements accumulate across the loop, so index i is this request's insert.
            ContentValues values = resolver.getInsertStatements().get(i).getContentValues();
            assertTrue(values.getAsBoolean(flags[i]));
            assertEquals(folders[i], values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertEquals("Bell", values.getAsString(MediaStore.MediaColumns.TITLE));
            // The row's stream must have received exactly the asset's bytes.
            assertArrayEquals(bytes, copy.toByteArray());
            assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
    }

    @Test
    public void refusesALiveStream() {
        assertEquals("ERROR", set(track("http://127.0.0.1:8765/stream", "stream"), RingtoneManager.TYPE_ALARM));
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        // The refusal comes before any default is set, so the alarm default stays null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
