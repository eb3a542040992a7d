package com.mivorio.dev872461.app1019693;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its callback, on the main thread, whether every
 * file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onComplete(boolean status);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onComplete(deleted);
        }
    }
}
