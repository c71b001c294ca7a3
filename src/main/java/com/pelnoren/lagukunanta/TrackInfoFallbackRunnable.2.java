package com.pelnoren.lagukunanta;

final class TrackInfoFallbackRunnable implements Runnable { 	 
    /**
     * These ids must match the ones the activity uses for its track dialogs.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    TrackInfoFallbackRunnable(Audio267309 activity, AudioItem item) {
        outer = activity; 
        this.item = item;
    }

    final AudioItem item;
    final Audio267309 outer;

    @Override
    public final void run() {
        outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
        outer.clearTrackInfo();
        outer.refreshTrackInfo();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.trackInfoShowing = true;
        outer.showDialog(DIALOG_TRACK_INFO);
    }
}
