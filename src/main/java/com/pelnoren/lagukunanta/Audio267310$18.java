package com.pelnoren.lagukunanta;

/**
 * Same as the track info path but without track info: only title and description come from the
 * item.
 */
final class Audio267310$18 implements Runnable {
	final Audio267310 audio;
	final AudioItem item;

	Audio267310$18(Audio267310 paramPlayerActivity, AudioItem paramAudioItem) {
    audio = paramPlayerActivity;
    item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Audio267310.access$5300(audio);
    Audio267310.access$5500(audio);
    audio.trackInfoTitle = this.item.title;
    // Cleared so dialog 2 does not show values from an earlier track.
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = this.item.description;
    Audio267310.access$5100(audio);
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
