package com.pelnoren.lagukunanta;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audio267302 audio;
	final AudioItem item;
	
	TrackInfoLoadedCallback( final Audio267302 audio, final AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Every track-info field is set before showDialog(2), so the dialog shows this item's values.
	 */
	@Override
	public final void onTrackInfoLoaded( TrackInfo trackInfo )
	{
		audio.removeDialog( 3 );
		audio.cancelTrackInfoTimeout( );

		audio.trackInfoTitle = item.title;
		// With a null result the dialog still opens, with artist, album and year blank instead of
		// the previous track's values.
		if ( null != trackInfo )
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.captureAlbumArt( );
		audio.showingTrackInfo = true;
		audio.createAlbumArtFromTrackInfo( );
		audio.showDialog( 2 );
	}
}
