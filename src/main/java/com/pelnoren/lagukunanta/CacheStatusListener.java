/*
 * Callback keyed by the record's URI string rather than by the record itself.
 */
package com.pelnoren.lagukunanta;

/**
 * Told when the state of a cache record changes, given the record's URI.
 */
public interface CacheStatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState state);
}
