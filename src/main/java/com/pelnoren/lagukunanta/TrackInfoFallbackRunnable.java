package com.pelnoren.lagukunanta;

/**
 * Shows only the item's own title and description. The end state matches TrackInfoLoadedCallback
 * with null track info.
 */
final class TrackInfoFallbackRunnable implements Runnable {
		  final Audio267244 audio;
		  final AudioItem item;

		TrackInfoFallbackRunnable(Audio267244 audio267244, AudioItem audioItem) {
		    this.audio = audio267244;
		    this.item = audioItem;
		}

		@Override
		public final void run() {
			audio.removeDialog(3);
			audio.clearNonActivityTrackInfo();
		    audio.scheduleTrackInfoClear();
		    audio.trackInfoTitle = item.title;
		    audio.trackInfoArtist = "";
		    audio.trackInfoAlbum = "";
		    audio.trackInfoYear = "";
		    audio.trackInfoShoutcast = "";
		    audio.trackInfoDescription = item.description;
		    audio.updateTrackInfoMaps();
		    audio.showingTrackInfo = true;
		    audio.showDialog(2);
		}
	}
