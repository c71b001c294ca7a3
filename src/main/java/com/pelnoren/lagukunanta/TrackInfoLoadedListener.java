package com.pelnoren.lagukunanta;

/**
 * With null trackInfo, artist, album and year are blank. Title and description always come from
 * the item.
 */
final class TrackInfoLoadedListener implements TrackInfoCallback {
    final Audio267243 this$0;
    final AudioItem val$item;

    TrackInfoLoadedListener(Audio267243 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 and the progress dialog are closed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.finishProgressDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";         
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.applyTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.updateTrackInfoText();
        this.this$0.showDialog(2);
    }
}
