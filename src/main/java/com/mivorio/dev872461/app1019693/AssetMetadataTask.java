package com.mivorio.dev872461.app1019693;

import android.content.res.AssetFileDescriptor;

/**
 * SKELETON
 */
public class AssetMetadataTask extends MetadataFetchTask<AssetFileDescriptor, AudioMetadata> {

    public AssetMetadataTask(MetadataFetchTaskCallback callback) {
    }

    public AssetMetadataTask(AudioItem item, StreamMetadataTask.Callback callback) {
    }

    @Override
    protected AudioMetadata doInBackground(AssetFileDescriptor... files) {
        return AudioMetadata.NONE;
    }
}
