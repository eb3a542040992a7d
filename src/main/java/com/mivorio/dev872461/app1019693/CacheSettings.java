package com.mivorio.dev872461.app1019693;

import android.os.Environment;

import java.io.File;

/**
 * The audio cache's settings. Caching and downloads are on; downloaded tracks go to the app's cache
 * folder on external storage, so the cache is available only while that storage is mounted.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    /** Downloads are allowed, so requests left queued are started again. */
    public static boolean isAutoDownload() {
        return true;
    }

    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev872461.app1019693/cache/audio").getPath();
    }
}
