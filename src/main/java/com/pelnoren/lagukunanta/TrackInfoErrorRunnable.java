package com.pelnoren.lagukunanta;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a toast in place of track info.
 */
final class TrackInfoErrorRunnable implements Runnable {
		  final Audio267244 audio;

		 TrackInfoErrorRunnable(Audio267244 audio267244) {
		    this.audio = audio267244;
		}

		@Override
		public final void run() {
		    audio.removeDialog(3);
		    // A duration of 1 equals Toast.LENGTH_LONG.
		    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
		}
	}
