package com.pelnoren.lagukunanta;

/**
* Shows the track info dialog using only the item's title and description.
*/
final class ShowTrackInfoTask implements Runnable {
    final Audio267242 outer;

    final AudioItem item;

    ShowTrackInfoTask(final Audio267242 activity, final AudioItem i) {
        this.outer = activity;
        this.item = i;
    }

    @Override
    public final void run() {
        // Same outcome as a null result in TrackInfoLoadedCallback, except access$5500 runs before
        // the fields are set rather than after.
        this.outer.removeDialog(3);
        Audio267242.access$5300(this.outer);
        Audio267242.access$5500(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // Only title and description come from the item; every other field is cleared.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio267242.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
