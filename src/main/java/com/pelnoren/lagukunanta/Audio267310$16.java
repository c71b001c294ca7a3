package com.pelnoren.lagukunanta;

/**
 * Forwards stream info for the item it was created with.
 */
final class Audio267310$16 implements RemoteInfoTask.Listener {
	final Audio267310 audio;
	final AudioItem item;
	
	Audio267310$16(Audio267310 paramPlayerActivity, AudioItem paramAudioItem) {
    audio = paramPlayerActivity;
    item = paramAudioItem;
  }
  
  @Override
  public final void onStreamInfo(StreamInfo paramStreamInfo)
  {
    Audio267310.access$3300(this.audio, this.item, paramStreamInfo);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 keep the text as lastBadHtml. All other codes are ignored.
    if (paramInt != -3 && paramInt != -1) {
      return;
    }
    audio.lastBadHtml = paramString;
  }
}
