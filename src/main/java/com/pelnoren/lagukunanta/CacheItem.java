/*
 * A plain mutable holder whose public fields callers read and set directly; a new record starts in
 * NONE, unpinned, with an empty file name and position 0.
 */
package com.pelnoren.lagukunanta;

/**
 * One record of the download cache: what is known about one track URI.
 */
public class CacheItem {

    /** The names are written to the map file and broadcast, so they must not change. */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** True while a downloaded copy is kept. */
    public boolean pinned;
    /** The copy's file name inside the cache directory, "" if none. */
    public String fileName = "";
    /** The stored playback position. */
    public int progress;

    /**
     * Each call makes a new record, so changing it affects no other record.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
