package com.mivorio.dev872461.app1019693;

/**
 * Hears each change of a cache entry's state.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState state);
}
