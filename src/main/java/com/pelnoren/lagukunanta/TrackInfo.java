/*
 * Snapshot of four text tags, taken once from a MediaMetadataRetriever; the fields never change
 * after construction.
 */
package com.pelnoren.lagukunanta;

import android.media.MediaMetadataRetriever;

/** The tags of an asset or local track. A tag the file does not hold is null. */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    /** Reads the tags of the source the retriever has been given. */
    TrackInfo(MediaMetadataRetriever retriever) {
        // Tags are kept as the retriever returns them, untrimmed; the retriever is not released
        // here, so releasing it stays with the caller.
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
