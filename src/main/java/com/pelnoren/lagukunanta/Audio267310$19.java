package com.pelnoren.lagukunanta;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows no track dialog.
 */
final class Audio267310$19 implements Runnable {
	final Audio267310 audio;

	Audio267310$19(Audio267310 paramPlayerActivity) {
    audio = paramPlayerActivity;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }
}
