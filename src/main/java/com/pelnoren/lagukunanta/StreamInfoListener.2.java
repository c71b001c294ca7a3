package com.pelnoren.lagukunanta;

/**
 * Bound to one activity and one item.
 */
final class StreamInfoListener implements StreamInfoFetcher.Listener {
    final Audio267243 this$0;
    final AudioItem val$item;

    StreamInfoListener(Audio267243 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        this.this$0.displayStreamInfo(this.val$item, streamInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 store the HTML. Other errors leave lastBadHtml unchanged.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
