package com.pelnoren.lagukunanta;

/**
 * Passes a RemoteInfoTask result for one item to its owner; an error shows nothing and keeps the
 * HTML only for some codes.
 */
final class ShowTrackInfoListener implements RemoteInfoTask.Listener {
	final Audio267300 owner;
	final AudioItem item;
	
	ShowTrackInfoListener(Audio267300 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override public final void onSuccess(StreamInfo streamInfo) {
		owner.showTrackInfo(item, streamInfo);
	}

	@Override public final void onError(String htmlContents,
	                                   int errorCode) {
	    // Only these error codes keep the received contents.
	    switch (errorCode) {
	    case -3:
	    case -1:
	        owner.lastBadHtml = htmlContents;
	        break;
		default:
			break;
		}
	}
}
