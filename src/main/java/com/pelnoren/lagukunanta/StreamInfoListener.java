package com.pelnoren.lagukunanta;

/**
* Callback used when fetching stream info.
*/
final class StreamInfoListener implements StreamInfoLoader.Listener {
    /**
     * Holds the activity until the load reports back.
     */
    final Audio267242 outer;

    final AudioItem item;

    /**
    * Constructor.
    *
    * @param item
    *            The track whose data is being fetched.
    */
    StreamInfoListener(final Audio267242 activity, final AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfoLoaded(final StreamInfo streamInfo) {
        Audio267242.access$3300(this.outer, this.item, streamInfo);
    }

    @Override
    public final void onStreamInfoError(final String channel, final int error) {
        // Only error codes -3 and -1 are remembered
        if (error == -3 || error == -1) {
            // Other codes leave lastFailedUrl unchanged, keeping any earlier failed channel.
            this.outer.lastFailedUrl = channel;
        }
    }
}
