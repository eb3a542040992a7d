package com.mivorio.dev872461.app1019693;

/**
 * SKELETON
 */
public class AudioCacheMap {
    public interface FileDeleteCallback {
        void onFileDeleted(String uri, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    StatusListener statusListener;
    FileDeleteCallback deleteCallback;

    public AudioCacheMap(int maxSize, FileDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public boolean isDownloaded(String uri) { return false; }
    public void setDownloaded(String uri, boolean downloaded) { }
    public String getFilePath(String uri) { return ""; }
    public void setFilePath(String uri, String path) { }
    public String generateFilePath(String uri) { return ""; }
    public String getCacheDirectory() { return ""; }
    public String getFileName(String uri) { return ""; }
    public boolean hasEntry(String uri) { return false; }
    public CacheItem getItem(String uri) { return CacheItem.empty(); }
    public CacheItem.CacheState getState(String uri) { return CacheItem.CacheState.NONE; }
    public void setState(String uri, CacheItem.CacheState state) { }
    public void setIndex(String uri, int index) { }
    public void setIndexState(String uri, int index, CacheItem.CacheState state) { }
    public void merge(AudioCacheMap other) { }
}
