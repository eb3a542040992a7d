/*
 * Removes dialog 3 from the activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev872461.app1019693;

import android.widget.Toast;

final class Audio579747TrackInfoErrorTask implements Runnable {
    final Audio579747 outer;

    Audio579747TrackInfoErrorTask(Audio579747 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
