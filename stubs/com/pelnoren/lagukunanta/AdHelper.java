/*
 * Stand-in for the ad network helper. Ads are a service that
 * is not rebuilt: it loads and shows no ad, and a screen's content ad layout stays empty.
 */
package com.pelnoren.lagukunanta;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    public static void init() {
    }

    /** Would fill the screen's content ad layout, which may be null; no ad is shown. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would reload the ads of a screen that comes back from the background. */
    public static void onActivityRestart() {
    }
}
