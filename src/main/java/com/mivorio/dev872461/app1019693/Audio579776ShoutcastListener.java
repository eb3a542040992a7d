package com.mivorio.dev872461.app1019693;

/**
 * Listener that passes SHOUTCAST track info to its owning activity, together with the item it was
 * created for.
 */
final class Audio579776ShoutcastListener implements ShoutcastFetchTask.ResultListener {
    final Audio579770 owner;
    final AudioItem item;

    Audio579776ShoutcastListener(Audio579770 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo track) {
        owner.onTrackInfoReady(item, track);
    }

    @Override
    public final void onResponse(String html, int status) {
        // The response is kept only for status values -3 and -1; other values are ignored.
        if (status == -3 || status == -1) {
            // remember the response for these result codes
            owner.lastBadHtml = html;
        }
    }
}
