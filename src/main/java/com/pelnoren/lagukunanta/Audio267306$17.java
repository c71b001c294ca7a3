package com.pelnoren.lagukunanta;

final class Audio267306$17 implements TrackInfoCallback {
    final Audio267306 owner;
    final AudioItem item;

    Audio267306$17(final Audio267306 audio267306, final AudioItem audioItem) {
        this.item = audioItem;
        this.owner = audio267306;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        this.owner.removeDialog(3);
        Audio267306.access$5300(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio267306.access$5100(this.owner);
        // Set before showDialog(2), so the dialog sees that track info is being shown.
        this.owner.showingTrackInfo = true;
        Audio267306.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
