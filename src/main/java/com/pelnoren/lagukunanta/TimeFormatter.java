/*
 * Turns a millisecond count into a minutes-and-seconds label; hours are not split out.
 */
package com.pelnoren.lagukunanta;

import java.util.Locale;

/**
 * Formats a playback time for the time labels. Times are in milliseconds, the unit of
 * AudioService's position and duration and of the screens' seek bars.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Minutes and seconds, as "m:ss": 61000 gives "1:01", 3600000 gives "60:00". */
    public static String format(int millis) {
        // Integer division drops the leftover milliseconds, so 1999 shows as 0:01.
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
