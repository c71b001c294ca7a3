package com.pelnoren.lagukunanta;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast. The track info fields are left unchanged.
 */
final class TrackInfoErrorToast implements Runnable {
    final Audio267243 this$0;

    TrackInfoErrorToast(Audio267243 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
