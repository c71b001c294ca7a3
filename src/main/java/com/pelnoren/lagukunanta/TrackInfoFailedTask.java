package com.pelnoren.lagukunanta;

import android.widget.Toast;

/**
* Removes the dialog and shows a toast saying the track info could not be fetched.
*/
final class TrackInfoFailedTask implements Runnable {
    final Audio267242 outer;

    TrackInfoFailedTask(final Audio267242 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        // On failure only dialog 3 is removed; dialog 2 is not shown.
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
