package com.mivorio.dev872461.app1019693;

/**
 * Receives a stream's Shoutcast status, ShoutcastInfo.empty() when it could not be read.
 */
public interface ShoutcastFetchTaskCallback {
    void onFinished(ShoutcastInfo info);
}
