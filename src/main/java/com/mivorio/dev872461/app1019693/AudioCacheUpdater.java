package com.mivorio.dev872461.app1019693;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Marks a finished download in a cache that is not the current one: in the map registered under
 * AUDIO_CACHE_FILENAME, or else the one saved in that file, the track KEY becomes downloaded to
 * PATH, and the map is saved. It answers SAVED or ERROR with the request's extras. It is started
 * as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.mivorio.dev872461.app1019693.AudioCacheUpdater.";
    private static final String ACTION_SET_DOWNLOADED = PREFIX + "action.SET_DOWNLOADED";
    private static final String EXTRA_PATH = "com.mivorio.dev872461.app1019693.extra.PATH";

    private final int notificationId = IdGenerator.next();

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(notificationId, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.AUDIOCACHE_EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.AUDIOCACHE_EXTRA_DATA_KEY);
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            if (cache == null) {
                cache = AudioCacheMap.load(this, filename);
            }
            cache.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
            cache.setDownloaded(key, true);
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            cache.save(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent reply = new Intent(PREFIX + "broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
