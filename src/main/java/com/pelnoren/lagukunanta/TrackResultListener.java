package com.pelnoren.lagukunanta;

/**
 * Forwards the stream-info lookup result for one item to the activity.
 */
final class TrackResultListener implements StreamInfoFetcher.Listener {
		  final Audio267244 audio;
		  final AudioItem audioItem;

		TrackResultListener(Audio267244 audio267244, AudioItem audioItem) {
			this.audio = audio267244;
		    this.audioItem = audioItem;
		}

		@Override
		public final void onError(String response, int responseCode) {
		    // Only response codes -3 and -1 keep the response body; other errors are ignored.
		    if ((responseCode == -3) || (responseCode == -1))
		    	audio.lastBadHtml = response;
		}

		@Override
		public final void onResult(StreamInfo streamInfo) {
			audio.getTrackInfo(audioItem, streamInfo);
		}
	}
