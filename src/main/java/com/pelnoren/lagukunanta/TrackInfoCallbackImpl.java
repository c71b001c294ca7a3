package com.pelnoren.lagukunanta;

/**
 * Replaces any track info shown with the looked-up details. A null trackInfo leaves artist, album
 * and year empty.
 */
final class TrackInfoCallbackImpl implements TrackInfoCallback { 
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before the fields are reset and filled and dialog 2 is shown.
		activity.removeDialog(3);

		activity.resetDisplay();
		
		activity.trackInfoTitle = audioItem.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
	        activity.trackInfoArtist = "";
	        activity.trackInfoAlbum = "";
	        activity.trackInfoYear = "";
		}
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.retrieveTrackInfo();
        activity.showingTrackInfo = true;

		activity.stopAdvancingTrackInfoPage();
		activity.showDialog(2);
	}

	final Audio267293 activity;
	private final AudioItem audioItem;

	TrackInfoCallbackImpl(Audio267293 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}
}
