/*
 * Shows the track-info dialog with only the item's title and description, setting artist, album,
 * year and Shoutcast text to empty strings.
 */
package com.mivorio.dev872461.app1019693;

final class Audio579753TrackInfoFallbackTask implements Runnable {
    final Audio579747 outer;
    final AudioItem item;

    Audio579753TrackInfoFallbackTask(Audio579747 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.dismissProgressDialog();
        // Here the request is cleared before the fields are set, while the details callback clears
        // it just before showing dialog 2.
        outer.clearTrackInfoRequest();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.fillTrackDetailsWithDefaults();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
