package com.pelnoren.lagukunanta;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    TrackInfoErrorRunnable(Audio267309 activity) { outer = activity; }

    final Audio267309 outer;

    @Override
    public final void run() {
        outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
