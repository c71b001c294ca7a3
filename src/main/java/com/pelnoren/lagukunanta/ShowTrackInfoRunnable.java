package com.pelnoren.lagukunanta;

/**
 * Same sequence as TrackInfoCallbackImpl with nothing looked up, so artist, album and year are
 * always blank.
 */
final class ShowTrackInfoRunnable implements Runnable {
	ShowTrackInfoRunnable(Audio267293 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

		activity.resetDisplay();
		activity.stopAdvancingTrackInfoPage();
		
		activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";

        activity.trackInfoDescription = audioItem.description;
		activity.retrieveTrackInfo();
		activity.showingTrackInfo = true;

		activity.showDialog(2);
	}

	final Audio267293 activity;
	private final AudioItem audioItem;
}
