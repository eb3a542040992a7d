package com.mivorio.dev872461.app1019693;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * IntentService that copies a track into the shared Ringtones, Notifications or Alarms folder as
 * a media store entry and makes it the default sound of that kind. It answers with the local
 * broadcast RINGTONE_SET, or ERROR when the track could not be read, stored or set.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev872461.app1019693.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    /** The cache index the screens select; it knows the downloaded copies of remote tracks. */
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String action = BROADCAST_RINGTONE_SET;
        try (InputStream in = openTrack(item, folder)) {
            // An asset keeps its file name and a remote track takes the last part of its URL, so
            // "chime.ogg" and "http://host/audio/tone.ogg" give "chime.ogg" and "tone.ogg".
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            File file = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store writes the file into that folder of the shared storage itself.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryFor(type));
            } else {
                File directory = Environment.getExternalStoragePublicDirectory(directoryFor(type));
                directory.mkdirs();
                file = new File(directory, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("The media store did not take " + name);
            }
            try (OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }

        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * A bundled track is read from the assets under the playlist folder; a remote one from the
     * audio cache when it has been downloaded there, else from the network.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isLocal()) {
            // For example folder "Audio579747" and file "chime.ogg" give "Audio579747/chime.ogg".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        AudioCacheMap cache = AudioCacheService.findCache(AUDIO_CACHE_FILE);
        if (cache != null && cache.isDownloaded(item.uri)) {
            return new FileInputStream(cache.getFilePath(item.uri));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        return connection.getInputStream();
    }
}
