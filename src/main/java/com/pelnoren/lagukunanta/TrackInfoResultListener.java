package com.pelnoren.lagukunanta;

/**
 * Passes results to the activity. Only codes -3 and -1 on error keep the html.
 */
final class TrackInfoResultListener implements RemoteInfoTask.Listener { 
	TrackInfoResultListener(Audio267293 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onError(String html, int code) {
		// Every other code is ignored.
		switch (code) {
			case -3:
			case -1:
				activity.lastHtml = html;
				return;
		}
		
		// Do nothing in this case.
	}

	@Override
	public final void onResult(StreamInfo streamInfo) {
		activity.showTrackInfo(audioItem, streamInfo);
	}

	final Audio267293 activity;
	private final AudioItem audioItem;
}
