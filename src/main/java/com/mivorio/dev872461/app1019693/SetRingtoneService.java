package com.mivorio.dev872461.app1019693;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
