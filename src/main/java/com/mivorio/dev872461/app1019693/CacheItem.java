package com.mivorio.dev872461.app1019693;

/**
 * One entry of the audio cache: the state of a track's download or playback, whether its file is
 * kept in the cache (pinned), where that file is and the stored playback position.
 */
public class CacheItem {
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public CacheState state = CacheState.NONE;
    /** The entry's key, the track's URI, as AudioCacheService.getFilePath takes it. */
    public String fileName = "";
    /** The track's file is downloaded and kept. */
    public boolean pinned;
    /** The downloaded file's path, "" before one is chosen. */
    public String path = "";
    public int index;

    /** The item of a track the cache has no entry for. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
