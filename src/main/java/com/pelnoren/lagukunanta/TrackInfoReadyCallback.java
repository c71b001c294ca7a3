package com.pelnoren.lagukunanta;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    /**
     * These ids must match the ones the activity uses in its dialog handling.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    TrackInfoReadyCallback(Audio267309 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    final AudioItem item;
    final Audio267309 outer;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, with artist, album and year blank.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;

        }
   	    else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is always blank on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        // The fields are set and the views updated before the flag, refresh and dialog, so the
        // dialog opens with current values.
        outer.trackInfoShowing = true;
        outer.refreshTrackInfo();
        outer.showDialog(DIALOG_TRACK_INFO);
    }
}
