/*
 * Adding or reordering constants would change the ordinal that receivers read from the play
 * intents.
 */
package com.pelnoren.lagukunanta;

/**
 * How the player plays a track. Streaming is the only kind offered; the play intents send its
 * ordinal, 0, as extra.PLAYER_TYPE.
 */
public enum PlayerType {
    STREAM
}
