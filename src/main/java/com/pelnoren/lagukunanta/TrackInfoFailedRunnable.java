package com.pelnoren.lagukunanta;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of any track info.
 */
final class TrackInfoFailedRunnable implements Runnable {
	TrackInfoFailedRunnable(Audio267293 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio267293 activity;
}
