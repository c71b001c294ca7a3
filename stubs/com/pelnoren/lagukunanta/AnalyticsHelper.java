/*
 * Stand-in for the analytics helper. Analytics are a service
 * that is not rebuilt: it sends nothing, and only keeps the user's consent, which decides whether
 * analytics count as enabled.
 */
package com.pelnoren.lagukunanta;

import android.content.Context;

public final class AnalyticsHelper {
    private static boolean enabled;

    private AnalyticsHelper() {
    }

    public static boolean isAnalyticsEnabled() {
        return enabled;
    }

    public static void onConsentGranted() {
        enabled = true;
    }

    public static void onConsentDenied(Context context) {
        enabled = false;
    }
}
