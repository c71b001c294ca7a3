package com.pelnoren.lagukunanta;

final class Audio267306$18 implements Runnable {
    final Audio267306 owner;
    final AudioItem item;

    Audio267306$18(final Audio267306 audio267306, final AudioItem audioItem) {
        this.item = audioItem;
        this.owner = audio267306;
    }
    
    @Override
    public final void run() {
        // Fallback when no track info is available: only the title and description are filled, and
        // all other fields are emptied. Unlike the callback path, access$5500 runs before the
        // fields are set.
        this.owner.removeDialog(3);
        Audio267306.access$5300(this.owner);
        Audio267306.access$5500(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio267306.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
