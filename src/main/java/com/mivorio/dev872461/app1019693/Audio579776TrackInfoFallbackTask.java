/*
 * Opens the track-info dialog using only the item's own title and description. Artist, album, year
 * and the Shoutcast field are left blank, and the progress dialogs and pending request are cleared
 * first.
 */
package com.mivorio.dev872461.app1019693;

final class Audio579776TrackInfoFallbackTask implements Runnable {
    final Audio579770 owner;
    final AudioItem item;

    Audio579776TrackInfoFallbackTask(
        Audio579770 activity,
        AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.dismissProgressDialog();
        owner.clearTrackInfoRequest();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Runs after the fields are blanked, so the owner can replace the empty values before
        // dialog 2 is shown.
        owner.fillTrackDetailsWithDefaults();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
