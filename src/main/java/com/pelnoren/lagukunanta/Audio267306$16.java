package com.pelnoren.lagukunanta;

final class Audio267306$16 implements RemoteInfoTask.Listener {
    final Audio267306 owner;
    final AudioItem item;

    Audio267306$16(final Audio267306 audio267306, final AudioItem audioItem) {
        this.item = audioItem;
        this.owner = audio267306;
    }
    
    @Override
    public final void onSuccess(final StreamInfo streamInfo) {
        // Hands the stream info to the owner together with the item this request was made for.
        Audio267306.access$3300(this.owner, this.item, streamInfo);
    }
    
    @Override
    public final void onFailure(final String lastBadHtml, final int n) {
        // Only these error codes keep the returned response
        if (n != -3 && n != -1) {
            return;
        }
        this.owner.lastBadHtml = lastBadHtml;
    }
}
