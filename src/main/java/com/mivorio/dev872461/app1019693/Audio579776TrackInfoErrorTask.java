/*
 * Removes the owner's dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev872461.app1019693;

import android.widget.Toast;

final class Audio579776TrackInfoErrorTask implements Runnable {
    final Audio579770 owner;

    Audio579776TrackInfoErrorTask(Audio579770 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
