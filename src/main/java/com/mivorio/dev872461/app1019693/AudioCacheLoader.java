package com.mivorio.dev872461.app1019693;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME from the app's files folder into a new map, registers it with
 * AudioCacheService under that name and answers LOADED; FILE_NOT_FOUND when there is no such file
 * and ERROR when it cannot be read. Each answer carries the request's extras, MERGE_AND_DELETE
 * among them.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.mivorio.dev872461.app1019693.AudioCacheLoader.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.AUDIOCACHE_EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent(PREFIX + "broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
