/*
 * Contract between download-cache clients and the cache: start or cancel downloads, query and pin
 * records, and store playback positions. Records are keyed by track URI; only setCurrentFile takes
 * a name instead.
 */
package com.pelnoren.lagukunanta;

/**
 * What a client of the download cache can ask of it. Keys are the tracks' URIs.
 */
public interface AudioCacheController {
    boolean download(String uri);

    void cancelDownload(String uri);

    void setCurrentFile(String name);

    boolean isCached(String uri);

    boolean isTracked(String uri);

    String getCachePath(String uri);

    CacheItem getCacheItem(String uri);

    void setPinned(String uri, boolean pinned);

    void setProgress(String uri, int progress);
}
