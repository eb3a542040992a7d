package com.mivorio.dev872461.app1019693;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads files for AudioCacheService, one at a time: FROM_URI over HTTP to TO_PATH, answering
 * with DOWNLOADING, PROGRESS, then one of DOWNLOADED, CANCELLED or ERROR, each carrying the
 * request's extras. An answer of an unacceptable MIME type is refused, and a partial file is
 * removed. CANCEL is taken on the main thread, so it reaches the running download and the queued
 * ones of that URI requested before it.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.mivorio.dev872461.app1019693.FileDownloader.";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev872461.app1019693.extra.UNACCEPTABLE_MIME_TYPES";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /** The time of the latest cancel of each URI; requests made up to then are cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(AudioCacheService.FILEDOWNLOADER_EXTRA_FROM_URI);
            if (fromUri != null) {
                cancelTimes.put(fromUri, intent.getLongExtra(AudioCacheService.AUDIOCACHE_EXTRA_TIMESTAMP, 0));
            }
        }
        // The cancel is still queued, so the service stops only after it; onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only a download request comes without an action.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        if (isCancelled(intent)) {
            reply("CANCELLED", intent, 0, 0);
            return;
        }
        File file = new File(intent.getStringExtra(AudioCacheService.FILEDOWNLOADER_EXTRA_TO_PATH));
        if (!intent.getBooleanExtra(AudioCacheService.FILEDOWNLOADER_EXTRA_OVERWRITE, false) && file.exists()) {
            reply("ERROR", intent, 0, 0);
            return;
        }
        String result = "ERROR";
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(AudioCacheService.FILEDOWNLOADER_EXTRA_FROM_URI)).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(AudioCacheService.FILEDOWNLOADER_EXTRA_ACCEPT_HEADER));
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable MIME type " + type);
            }
            long total = Math.max(0, connection.getContentLength());
            reply("DOWNLOADING", intent, 0, total);
            result = "DOWNLOADED";
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                long lastProgress = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (isCancelled(intent)) {
                        result = "CANCELLED";
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = System.currentTimeMillis();
                        reply("PROGRESS", intent, done, total);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (!result.equals("DOWNLOADED")) {
            file.delete();
        }
        reply(result, intent, 0, 0);
    }

    private boolean isCancelled(Intent request) {
        Long cancelled = cancelTimes.get(request.getStringExtra(AudioCacheService.FILEDOWNLOADER_EXTRA_FROM_URI));
        return cancelled != null && cancelled >= request.getLongExtra(AudioCacheService.AUDIOCACHE_EXTRA_TIMESTAMP, 0);
    }

    private void reply(String what, Intent request, long done, long total) {
        Intent intent = new Intent(PREFIX + "broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request.getExtras());
        intent.putExtra(AudioCacheService.FILEDOWNLOADER_EXTRA_PROGRESS_BYTES, done);
        intent.putExtra(AudioCacheService.FILEDOWNLOADER_EXTRA_TOTAL_BYTES, total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
