/*
 * Static checks with no state of their own: isCachingEnabled tests the app context and the cache
 * directory, isAutoDownloadEnabled adds a connected network on top of that, and isAllowed gives
 * the same answer as isCachingEnabled.
 */
package com.pelnoren.lagukunanta;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Whether the download cache can be used now. The screens ask it from background tasks.
 */
public final class CachePolicy {
    private CachePolicy() {
    }

    /** The cache directory is there or can be made in the app's storage. */
    public static boolean isCachingEnabled() {
        if (AndromoApplication.getAppContext() == null) {
            return false;
        }
        File directory = new File(AudioCacheMap.EMPTY.getDirectory());
        // mkdirs also makes missing parent folders; if it fails, caching counts as off.
        return directory.isDirectory() || directory.mkdirs();
    }

    /** Downloads may be started without the user asking: caching works and a network is up. */
    @SuppressWarnings("deprecation")
    public static boolean isAutoDownloadEnabled() {
        // The connectivity service is looked up only when caching works, so a missing context or
        // cache directory yields false before any network check.
        ConnectivityManager connectivity = isCachingEnabled() ? (ConnectivityManager) AndromoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        NetworkInfo network = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    /** The cache service's gate for downloads and deletes. */
    public static boolean isAllowed() {
        return isCachingEnabled();
    }
}
