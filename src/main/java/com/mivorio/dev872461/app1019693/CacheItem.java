package com.mivorio.dev872461.app1019693;

/**
 * SKELETON
 */
public class CacheItem {
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public CacheState state = CacheState.NONE;
    public String fileName = "";
    public boolean pinned;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
