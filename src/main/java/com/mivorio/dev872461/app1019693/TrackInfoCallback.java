package com.mivorio.dev872461.app1019693;

/**
 * Receives a track's details, or null when there are none.
 */
public interface TrackInfoCallback {
    void onTrackDetails(TrackDetails details);
}
