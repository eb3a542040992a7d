package com.mivorio.dev872461.app1019693;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled asset's title, artist, album and year from its file descriptor, which it closes
 * when done. The callback gets AudioMetadata.NONE when there are none; a cancelled task hands it
 * nothing.
 */
public class AssetMetadataTask extends MetadataFetchTask<AssetFileDescriptor, AudioMetadata> {

    private final MetadataFetchTaskCallback callback;

    public AssetMetadataTask(MetadataFetchTaskCallback callback) {
        this.callback = callback;
    }

    public AssetMetadataTask(final AudioItem item, final StreamMetadataTask.Callback callback) {
        this(new MetadataFetchTaskCallback() {
            @Override
            public void onFinished(AudioMetadata metadata) {
                callback.onCompletion(item);
            }
        });
    }

    @Override
    protected AudioMetadata doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return StreamMetadataTask.readTags(retriever);
        } catch (RuntimeException e) {
            return AudioMetadata.NONE;
        } finally {
            StreamMetadataTask.release(retriever);
            try {
                files[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(AudioMetadata metadata) {
        callback.onFinished(metadata);
    }
}
