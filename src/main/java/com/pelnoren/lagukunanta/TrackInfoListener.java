package com.pelnoren.lagukunanta;

final class TrackInfoListener implements RemoteInfoTask.Listener
{
	final Audio267302 audio;
	final AudioItem item;
	
	TrackInfoListener( final Audio267302 audio, final AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded( final StreamInfo result )
	{
		audio.onStreamInfoLoaded( item, result );
	}

	/**
	 * Only status codes -3 and -1 keep the returned HTML in lastBadHtml; other errors are dropped
	 * here.
	 */
	@Override
	public final void onError( final String html, final int statusCode )
	{
		switch ( statusCode )
		{
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		}
	}
}
