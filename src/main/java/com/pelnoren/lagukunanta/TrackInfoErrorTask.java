package com.pelnoren.lagukunanta;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	final Audio267302 audio;
	
	TrackInfoErrorTask( final Audio267302 audio )
	{
		this.audio = audio;
	}
	
	/**
	 * Closes dialog 3 and shows a toast; no track-info fields change.
	 */
	@Override
	public final void run( )
	{
		audio.removeDialog( 3 );
		Toast.makeText( audio, R.string.unable_to_get_track_info,
								Toast.LENGTH_LONG ).show( );
	}
}
