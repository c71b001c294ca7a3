package com.pelnoren.lagukunanta;

/**
 * Shows the track info dialog using only the item's title and description, with the other fields
 * empty.
 */
final class TrackInfoFallbackTask implements Runnable {
TrackInfoFallbackTask(Audio267308 owner, AudioItem item) {
    Owner = owner;
    Item = item;
}

@Override
public void run() {
	// Dismisses the progress dialog.
	Owner.removeDialog(3);
	Audio267308.access$5300(Owner);

	Audio267308.access$5500(Owner);

	Owner.trackInfoTitle = Item.title;
	Owner.trackInfoArtist = "";
	Owner.trackInfoAlbum = "";
	Owner.trackInfoYear = "";
	Owner.trackInfoShoutcast = "";
	Owner.trackInfoDescription = Item.description;

	Audio267308.access$5100(Owner);
	Owner.showingTrackInfo = true;

	Owner.showDialog(2);
}

final Audio267308 Owner;
final AudioItem Item;
}//TrackInfoFallbackTask
