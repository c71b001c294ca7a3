/*
 * Reads one setting, the player type, from a private preferences file; it is stored as the enum
 * constant's name and turned back with valueOf.
 */
package com.pelnoren.lagukunanta;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player settings the audio screens read when they start.
 */
public final class PodcastPreferences {
    static final String PREFS_NAME = "com.pelnoren.lagukunanta.PodcastPreferences";
    static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /** The stored player type, by its name; STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A stored name that matches no PlayerType constant makes valueOf throw
        // IllegalArgumentException instead of falling back to STREAM.
        return PlayerType.valueOf(prefs.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
