package com.pelnoren.lagukunanta;

import android.widget.Toast;

final class Audio267306$19 implements Runnable {
    final Audio267306 owner;

    Audio267306$19(final Audio267306 audio267306) {
        this.owner = audio267306;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. The pending dialog 3 is closed first.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
