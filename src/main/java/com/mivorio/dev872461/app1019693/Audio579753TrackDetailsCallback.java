/*
 * Fills the activity's track-info fields from the fetched details and the item, then swaps dialog
 * 3 for dialog 2.
 */
package com.mivorio.dev872461.app1019693;

final class Audio579753TrackDetailsCallback implements TrackInfoCallback {
    final Audio579747 outer;
    final AudioItem item;

    Audio579753TrackDetailsCallback(Audio579747 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        outer.removeDialog(3);
        outer.dismissProgressDialog();
        outer.trackInfoTitle = item.title;
        // A null details gives empty strings for artist, album and year, never nulls.
        if (details != null) {
            outer.trackInfoArtist = details.artist;
            outer.trackInfoAlbum = details.album;
            outer.trackInfoYear = details.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Runs only after every field above has been assigned, so it sees the final values.
        outer.fillTrackDetailsWithDefaults();
        outer.showingTrackInfo = true;
        outer.clearTrackInfoRequest();
        outer.showDialog(2);
    }
}
