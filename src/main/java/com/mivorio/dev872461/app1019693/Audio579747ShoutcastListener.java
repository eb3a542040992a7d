/*
 * Forwards a Shoutcast fetch result for one audio item to the activity, and keeps the returned
 * html when the fetch reports status -3 or -1.
 */
package com.mivorio.dev872461.app1019693;

final class Audio579747ShoutcastListener implements ShoutcastFetchTask.ResultListener {
    final Audio579747 outer;
    final AudioItem item;

    Audio579747ShoutcastListener(Audio579747 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo shoutcastInfo) {
        outer.loadTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onResponse(String html, int statusCode) {
        // Only these two codes store the html; any other code leaves lastBadHtml as it was.
        if (statusCode == -3 || statusCode == -1) {
            outer.lastBadHtml = html;
        }
    }
}
