package com.pelnoren.lagukunanta;

/**
 * Fills the activity's track-info fields from the item and any looked-up info, then shows dialog
 * 2.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
		  final Audio267244 audio;
		  final AudioItem item;

		TrackInfoLoadedCallback(Audio267244 audio267244, AudioItem audioItem) {
				this.audio = audio267244;
		    this.item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			audio.removeDialog(3);
			audio.clearNonActivityTrackInfo();
			audio.trackInfoTitle = item.title;
			if (trackInfo != null) {
				audio.trackInfoArtist = trackInfo.artist;
				audio.trackInfoAlbum = trackInfo.album;
				audio.trackInfoYear = trackInfo.year;
			}
		    else {
		    	audio.trackInfoArtist = "";
		    	audio.trackInfoAlbum = "";
		    	audio.trackInfoYear = "";
		    }
		    audio.trackInfoShoutcast = "";
		    audio.trackInfoDescription = item.description;
		    audio.updateTrackInfoMaps();
		    audio.showingTrackInfo = true;
		    audio.scheduleTrackInfoClear();
		    // All fields and maps are filled before showDialog(2) is called.
		    audio.showDialog(2);
		}
	}
