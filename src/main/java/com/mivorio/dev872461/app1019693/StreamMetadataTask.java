package com.mivorio.dev872461.app1019693;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote audio file's title, artist, album and year from its URL. The callback gets
 * AudioMetadata.NONE when there are none; a cancelled task hands it nothing.
 */
public class StreamMetadataTask extends MetadataFetchTask<String, AudioMetadata> {

    /** Hears that the fetch for an item has finished. */
    public interface Callback {
        void onCompletion(AudioItem item);
    }

    private final MetadataFetchTaskCallback callback;

    public StreamMetadataTask(MetadataFetchTaskCallback callback) {
        this.callback = callback;
    }

    public StreamMetadataTask(final AudioItem item, final Callback callback) {
        this(new MetadataFetchTaskCallback() {
            @Override
            public void onFinished(AudioMetadata metadata) {
                callback.onCompletion(item);
            }
        });
    }

    @Override
    protected AudioMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return AudioMetadata.NONE;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(AudioMetadata metadata) {
        callback.onFinished(metadata);
    }

    /** The tags of the retriever's data source, AudioMetadata.NONE when it has none. */
    static AudioMetadata readTags(MediaMetadataRetriever retriever) {
        AudioMetadata metadata = new AudioMetadata(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        return metadata.isValidData() ? metadata : AudioMetadata.NONE;
    }

    /** Frees the retriever's native resources. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
