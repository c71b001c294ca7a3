/*
 * Opens the first given string with MediaMetadataRetriever on a background thread, wraps what it
 * reads in a TrackInfo, and hands that, or null when reading fails, to the callback on the main
 * thread.
 */
package com.pelnoren.lagukunanta;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track that is neither live nor an asset: a file path or a URL. */
final class LocalInfoTask extends MetadataTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    LocalInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A path is read from the file; a URL (http:, file:, ...) through its scheme.
            retriever.setDataSource(uris[0]);
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // Missing, or not media the retriever can read.
            return null;
        } finally {
            // Release runs on both paths, so the retriever is freed even when setDataSource
            // throws.
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing more to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // The callback receives null for a track that could not be read and has to handle it.
        callback.onTrackInfo(info);
    }
}
