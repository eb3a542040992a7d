/*
 * Runnable that opens the track info dialog with only the item's title and description, clearing
 * the artist, album, year and Shoutcast fields.
 */
package com.mivorio.dev872461.app1019693;

final class TrackInfoFallbackTask implements Runnable {

	final Audio579770 owner;
	final AudioItem item;
	
	TrackInfoFallbackTask(Audio579770 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		
		owner.removeDialog(3);
		
		owner.dismissProgressDialog();
		// The request is cleared before the fields are set, whereas the details callback clears it
		// after setting them.
		owner.clearTrackInfoRequest();
		
		// Show the track details in a dialog
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.fillTrackDetailsWithDefaults();
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
