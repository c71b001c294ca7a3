/*
 * Stand-in for the ad network helper (decision 2 of the project notes). Ads are a service that
 * is not rebuilt: it loads and shows no ad.
 */
package com.pelnoren.lagukunanta;

public final class AdHelper {
    private AdHelper() {
    }

    public static void init() {
    }
}
