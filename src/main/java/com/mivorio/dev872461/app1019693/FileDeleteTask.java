package com.mivorio.dev872461.app1019693;

import android.os.AsyncTask;

/**
 * SKELETON
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onComplete(boolean status);
    }

    public FileDeleteTask(Callback callback) {
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return false;
    }
}
