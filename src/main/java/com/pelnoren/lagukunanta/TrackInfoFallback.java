package com.pelnoren.lagukunanta;

/**
 * Leaves the same fields as a null trackInfo result, except that updateTrackInfoText runs before
 * they are set.
 */
final class TrackInfoFallback implements Runnable {
    final Audio267243 this$0;
    final AudioItem val$item;

    TrackInfoFallback(Audio267243 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.finishProgressDialog();
        this.this$0.updateTrackInfoText();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.applyTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
