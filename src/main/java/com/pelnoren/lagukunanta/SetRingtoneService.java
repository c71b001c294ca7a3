/*
 * Handles each request on the IntentService worker thread, one at a time. onHandleIntent turns
 * live streams away; otherwise setSound inserts a media-store entry, fills it with the bytes that
 * open reads from an asset, the web or a file, and makes it the default. The outcome is kept as a
 * string resource id, which chooses both the broadcast and whether a toast is shown.
 */
package com.pelnoren.lagukunanta;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm: it copies the track into the
 * shared folder for that kind of sound, registered with the media store, and sets the copy as the
 * default. The screens start it with the item, its playlist's folder and the RingtoneManager type;
 * it answers with a local RINGTONE_SET or ERROR broadcast, and tells the user why on failure.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.pelnoren.lagukunanta.SetRingtoneService.";
    static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // Without this extra the phone ringtone is set.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Resource id of the failure reason; 0 means success, since resource ids are never 0.
        int failure = 0;
        if (item.source.isLive()) {
            failure = R.string.unable_to_set_live_stream;
        } else {
            try {
                setSound(item, folder, type);
            } catch (IOException e) {
                // Read and write errors, and a media store that refuses the entry, all end here.
                e.printStackTrace();
                failure = R.string.unable_to_set_sound;
            }
        }
        if (failure != 0) {
            // The reason takes the sound's name as its format argument; for an alarm that is the
            // alarm_sound text.
            final String message = getString(failure, getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound :
                    type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone));
            // onHandleIntent runs on a worker thread, so the toast is shown from the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
                }
            });
        }
        // With this category, only receivers whose filters list CATEGORY_DEFAULT match.
        Intent result = new Intent(failure == 0 ? RINGTONE_SET : ERROR).addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Registers the copy with the media store, writes it into the shared folder for the sound
     * type (through the media store from Android 10, as a file before) and makes it the default.
     */
    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
                type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The copy keeps the track's file name, tune.mp3 for a path ending in /tune.mp3, and that
        // name is also the title when the item has none.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        File file = null;
        // From Android 10 the media store creates the file under the relative path; before that,
        // the service writes the file itself and records its path in DATA.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File shared = Environment.getExternalStoragePublicDirectory(directory);
            // The result is ignored; a folder that cannot be made shows up as an IOException when
            // the file is opened.
            shared.mkdirs();
            file = new File(shared, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        // Inserted before the copy because, from Android 10, the entry's uri is the only way this
        // code writes the bytes.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("the media store did not take " + name);
        }
        try (InputStream in = open(item, folder);
             OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        // Reached only after a complete copy, with both streams closed.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /** The track's bytes: an asset under the playlist folder, a web address or a file path. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset items are read from folder/uri in the app's assets.
            return getAssets().open(folder + "/" + item.uri);
        }
        if (item.uri.startsWith("http://") || item.uri.startsWith("https://")) {
            return new URL(item.uri).openStream();
        }
        // Anything else is taken as a plain file path.
        return new FileInputStream(item.uri);
    }
}
