/*
 * Runnable that removes the owner's dialog 3 and shows a long toast when track info cannot be
 * fetched.
 */
package com.mivorio.dev872461.app1019693;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	
	final Audio579770 owner;
	
	TrackInfoErrorTask(Audio579770 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		
		owner.removeDialog(3);

		// Show an error toast
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
