package com.mivorio.dev872461.app1019693;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * SKELETON
 */
public class FileDownloader extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
