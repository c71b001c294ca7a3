package com.pelnoren.lagukunanta;

/**
 * Fills Owner's track info fields for Item and then shows the track info dialog.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
TrackInfoLoadedCallback(Audio267308 owner, AudioItem item) {
    Owner = owner;
    Item = item;
}

@Override
public void onTrackInfoLoaded(TrackInfo trackInfo) {
	// Dismisses the progress dialog.
	Owner.removeDialog(3);
	Audio267308.access$5300(Owner);

	Owner.trackInfoTitle = Item.title;
	// A null trackInfo gives empty strings, not nulls, for artist, album and year.
	if (trackInfo != null) {
		Owner.trackInfoArtist = trackInfo.artist;
		Owner.trackInfoAlbum = trackInfo.album;
		Owner.trackInfoYear = trackInfo.year;
	} else {
		Owner.trackInfoArtist = "";
		Owner.trackInfoAlbum = "";
		Owner.trackInfoYear = "";
	}
	Owner.trackInfoShoutcast = "";
	Owner.trackInfoDescription = Item.description;

	Audio267308.access$5100(Owner);
	Owner.showingTrackInfo = true;

	Audio267308.access$5500(Owner);

	// Shows the Track Info dialog.
	Owner.showDialog(2);
}

final Audio267308 Owner;
final AudioItem Item;
}//TrackInfoLoadedCallback
