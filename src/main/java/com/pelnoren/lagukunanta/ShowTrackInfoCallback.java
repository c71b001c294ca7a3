package com.pelnoren.lagukunanta;

final class ShowTrackInfoCallback implements TrackInfoCallback {
	final Audio267300 owner;
	final AudioItem item;
	
	ShowTrackInfoCallback(Audio267300 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Order matters: the item values are filled first, then overridden here, then merged from main
	 * before the values are filled for display.
	 */
	@Override public final void onTrackInfo(
			final TrackInfo trackInfo) {
		// working dialog
		owner.removeDialog(3);
		owner.fillTrackInfoVariablesFromItem();
	    owner.trackInfoTitle = item.title;
		// Without track info, artist, album and year are shown blank.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.fillTrackInfoVariablesFromMain();
		owner.showingTrackInfo = true;
		owner.fillTrackInfoValues();
		// track info dialog
		owner.showDialog(2);
	}
}
