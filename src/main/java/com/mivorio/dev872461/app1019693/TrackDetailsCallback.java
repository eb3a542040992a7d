/*
 * Receives a track details lookup result, fills the owner's track info fields from it and opens
 * dialog 2 after removing dialog 3 and the progress dialog.
 */
package com.mivorio.dev872461.app1019693;

final class TrackDetailsCallback implements TrackInfoCallback {
	
	final Audio579770 owner;
	final AudioItem item;
	
	TrackDetailsCallback(Audio579770 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(final TrackDetails details) {
		
		owner.removeDialog(3);
		
		owner.dismissProgressDialog();

		// Show the track details in a dialog, using empty values when no details were found
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog: artist, album and year become empty strings before
		// fillTrackDetailsWithDefaults runs.
		if(details != null) {
			owner.trackInfoArtist = details.artist;
			owner.trackInfoAlbum = details.album;
			owner.trackInfoYear = details.year;
		} else {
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
