/*
 * Stand-in for the support library's MultiDex. Android 5 and
 * later load every dex file of an app themselves, so there is nothing to install.
 */
package android.support.multidex;

import android.content.Context;

public final class MultiDex {
    private MultiDex() {
    }

    /**
     * This is empty on every version, whereas the library's install loads extra dex files below
     * Android 5.
     */
    public static void install(Context context) {
    }
}
