package com.mivorio.dev872461.app1019693;

/**
 * SKELETON
 */
public class StreamMetadataTask extends MetadataFetchTask<String, AudioMetadata> {

    public interface Callback {
        void onCompletion(AudioItem item);
    }

    public StreamMetadataTask(MetadataFetchTaskCallback callback) {
    }

    public StreamMetadataTask(AudioItem item, Callback callback) {
    }

    @Override
    protected AudioMetadata doInBackground(String... urls) {
        return AudioMetadata.NONE;
    }
}
