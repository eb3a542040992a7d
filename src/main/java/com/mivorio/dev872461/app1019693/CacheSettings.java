package com.mivorio.dev872461.app1019693;

/**
 * SKELETON
 */
public final class CacheSettings {
    public static boolean isCacheAvailable() { return true; }
    public static boolean isCacheEnabled() { return true; }
    public static boolean isAutoDownload() { return true; }
}
