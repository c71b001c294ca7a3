package com.pelnoren.lagukunanta;

/** Receives, on the main thread, the tags AssetInfoTask or LocalInfoTask read. */
interface TrackInfoCallback {
    /** info is null when the track could not be read. */
    void onTrackInfo(TrackInfo info);
}
