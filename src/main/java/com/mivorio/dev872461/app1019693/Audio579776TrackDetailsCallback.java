/*
 * Copies the looked-up details into the owner's track-info fields, using blanks when there are
 * none, along with the item's title and description. It then closes the progress dialogs and opens
 * dialog 2.
 */
package com.mivorio.dev872461.app1019693;

final class Audio579776TrackDetailsCallback implements TrackInfoCallback {
    final Audio579770 owner;
    final AudioItem item;

    Audio579776TrackDetailsCallback(Audio579770 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        owner.removeDialog(3);
        owner.dismissProgressDialog();
        owner.trackInfoTitle = item.title;
        if (details != null) {
            owner.trackInfoArtist = details.artist;
            owner.trackInfoAlbum = details.album;
            owner.trackInfoYear = details.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.fillTrackDetailsWithDefaults();
        owner.showingTrackInfo = true;
        owner.clearTrackInfoRequest();
        owner.showDialog(2);
    }
}
