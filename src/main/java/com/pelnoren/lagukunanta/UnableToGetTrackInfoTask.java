package com.pelnoren.lagukunanta;

import android.widget.Toast;

/**
 * Removes a dialog and shows a toast, so it must run on the UI thread.
 */
final class UnableToGetTrackInfoTask implements Runnable {
UnableToGetTrackInfoTask(Audio267308 owner) {
    Owner = owner;
}

@Override
public void run() {
	// Dismisses the progress dialog.
	Owner.removeDialog(3);

	// Shows a toast that the track info could not be fetched.
	Toast.makeText(Owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}

final Audio267308 Owner;
}//UnableToGetTrackInfoTask
