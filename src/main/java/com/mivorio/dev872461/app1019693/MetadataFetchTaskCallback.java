package com.mivorio.dev872461.app1019693;

/**
 * Receives the tags a fetch read, AudioMetadata.NONE when it read none. It may be called on any
 * thread.
 */
public interface MetadataFetchTaskCallback {
    void onFinished(AudioMetadata metadata);
}
