package com.pelnoren.lagukunanta;

/**
 * Told when the state of a cache record changes; name is the record's URI.
 */
public interface CacheStatusListener {
    void onStatusChanged(String name, CacheItem.CacheState state);
}
