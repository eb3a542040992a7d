package com.mivorio.dev872461.app1019693;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to that file in the app's
 * files folder, and answers SAVED, or ERROR when there is no such map or the write fails. It is
 * started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.mivorio.dev872461.app1019693.AudioCacheSaver.";

    private final int notificationId = IdGenerator.next();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification the cache workers run in the foreground with, on AudioCacheService's channel. */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(notificationId, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.AUDIOCACHE_EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(PREFIX + "broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.AUDIOCACHE_EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
