package com.pelnoren.lagukunanta;

final class TrackInfoResultListener implements RemoteInfoTask.Listener {
    TrackInfoResultListener(Audio267309 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    final AudioItem item;
    final Audio267309 outer;

    @Override
    public final void onResult(ResultItem result) {
        outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int type) {
        // Only error types -3 and -1 keep the returned html in lastHtml; every other type is
        // ignored.
        if (type == -3 || type == -1) {
            outer.lastHtml = html;
        }
    }
}
