/*
 * Immutable holder of one status page's numbers and title, built from a parsed page; a failed
 * fetch gets the empty instance instead of null.
 */
package com.pelnoren.lagukunanta;

/**
 * A live stream's state as its server's status page tells it. empty() is the one shared instance
 * that stands for "no stream info"; the screens compare with it by reference.
 */
final class StreamInfo {
    /**
     * All zero, so its status reads as offline, with an empty title.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    /** Nonzero while the stream is online. */
    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    /**
     * Parameters come in the status page's order, which differs from the fields' declaration
     * order, so callers pass currentListeners first and status second.
     */
    StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static StreamInfo empty() {
        return EMPTY;
    }

    /** The song now playing on the stream; "" when the server names none. */
    String getSongTitle() {
        return songTitle;
    }
}
