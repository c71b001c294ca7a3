package com.pelnoren.lagukunanta;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio267300 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio267300 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override public final void run() {
		// working dialog
		owner.removeDialog(3);
		// Values are filled before the title and blank fields are set, unlike
		// ShowTrackInfoCallback; no artist, album or year is ever shown.
		owner.fillTrackInfoVariablesFromItem();
		owner.fillTrackInfoValues();
	    owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.fillTrackInfoVariablesFromMain();
		owner.showingTrackInfo = true;
		// track info dialog
		owner.showDialog(2);
	}		
}
