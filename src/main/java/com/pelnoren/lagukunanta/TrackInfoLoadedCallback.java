package com.pelnoren.lagukunanta;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio267242 outer;

    final AudioItem item;

    TrackInfoLoadedCallback(final Audio267242 activity, final AudioItem i) {
        this.outer = activity;
        this.item = i;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is removed first, so it never stays up behind dialog 2.
        this.outer.removeDialog(3);
        Audio267242.access$5300(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // A null result still opens the dialog; artist, album and year become empty so no values
        // from a previous track remain.
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Always cleared here, whatever the result.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio267242.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        Audio267242.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
