/*
 * Loading, saving and expanding each have an in-progress state and an error state; loading and
 * expanding can also end cancelled.
 */
package com.pelnoren.lagukunanta;

/**
 * What a playlist manager is doing or last did. The names are stored in the managers' preferences
 * and sent in their broadcasts, so they must not change.
 */
public enum PlaylistStatus {
    UNKNOWN, FRESH, STALE, NOT_FOUND, LOADING, SAVING, SAVED, EXPANDING, EXPANDED,
    ERROR_LOADING, ERROR_SAVING, ERROR_EXPANDING, CANCELLED_LOADING, CANCELLED_EXPANDING
}
