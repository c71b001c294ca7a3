package com.pelnoren.lagukunanta;

import android.widget.Toast;

/**
 * Closes the working dialog and shows a long toast instead of the track info dialog.
 */
final class ShowTrackInfoFailedRunnable implements Runnable {
	final Audio267300 owner;

	ShowTrackInfoFailedRunnable(
			Audio267300 owner) {
		this.owner = owner;
	}

	@Override public final void run() {
		// working dialog
		owner.removeDialog(3);
		Toast.makeText(owner, 
		               R.string.unable_to_get_track_info, 
		               Toast.LENGTH_LONG)
			.show();
	}
}
