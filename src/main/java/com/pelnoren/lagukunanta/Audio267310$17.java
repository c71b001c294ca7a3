package com.pelnoren.lagukunanta;

final class Audio267310$17 implements TrackInfoCallback {
	final Audio267310 audio;
	final AudioItem item;
	
	Audio267310$17(Audio267310 paramPlayerActivity, AudioItem paramAudioItem) {
    audio = paramPlayerActivity;
    item = paramAudioItem;
  }
  
  /**
   * Removes dialog 3 first, then fills every track info field before dialog 2 is shown.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    audio.removeDialog(3);
    Audio267310.access$5300(audio);
    audio.trackInfoTitle = this.item.title;
    // Without track info, artist, album and year are blanked so dialog 2 does not show values from
    // an earlier track.
    if (paramTrackInfo != null)
    {
      audio.trackInfoArtist = paramTrackInfo.artist;
      audio.trackInfoAlbum = paramTrackInfo.album;
      audio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    // Always blank on this path.
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = this.item.description;
    Audio267310.access$5100(audio);
    audio.showingTrackInfo = true;
    Audio267310.access$5500(audio);
    audio.showDialog(2);
  }
}
