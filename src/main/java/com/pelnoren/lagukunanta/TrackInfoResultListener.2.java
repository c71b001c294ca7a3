package com.pelnoren.lagukunanta;

/**
 * Forwards a remote lookup result for Item to Owner.
 */
final class TrackInfoResultListener implements RemoteInfoTask.ResultListener {
TrackInfoResultListener(Audio267308 owner, AudioItem ai) {
    Owner = owner;
    Item = ai;
}

@Override
public void onResult(ResultItem resultItem) {
	Audio267308.access$3300(Owner, Item, resultItem);
}

@Override
public void onError(String html, int errorCode) {
	// Keeps the response only for these two error codes.
	if (errorCode == -3 ||
		errorCode == -1) {
		// Any other code leaves the previous lastBadHtml in place.
		Owner.lastBadHtml = html;
	}
}

final Audio267308 Owner;
final AudioItem Item;
}//TrackInfoResultListener
