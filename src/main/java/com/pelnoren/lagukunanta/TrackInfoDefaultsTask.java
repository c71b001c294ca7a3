package com.pelnoren.lagukunanta;

final class TrackInfoDefaultsTask implements Runnable
{
	final Audio267302 audio;
	final AudioItem item;
	
	TrackInfoDefaultsTask( final Audio267302 audio, final AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}
	
	/**
	 * Shows the same dialog using only the item's title and description, with all looked-up fields
	 * blank.
	 */
	@Override
	public final void run( )
	{
		audio.removeDialog( 3 );
		audio.cancelTrackInfoTimeout( );
		audio.createAlbumArtFromTrackInfo( );
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.captureAlbumArt( );
		audio.showingTrackInfo = true;
		audio.showDialog( 2 );
	}
}
