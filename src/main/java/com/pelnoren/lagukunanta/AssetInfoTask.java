/*
 * Extracts a track's tags off the main thread. doInBackground points a MediaMetadataRetriever at
 * the asset's byte range and wraps it in a TrackInfo, and onPostExecute hands the result to the
 * callback, null when the asset is unreadable.
 */
package com.pelnoren.lagukunanta;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track, from the descriptor a screen opened, and closes it. */
final class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            // TrackInfo is built before the finally block releases the retriever, so it must read
            // everything it needs now.
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // Not media the retriever can read.
            return null;
        } finally {
            try {
                retriever.release();
                file.close();
            } catch (IOException e) {
                // Nothing more to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
