package com.mivorio.dev872461.app1019693;

/**
 * Marks a component that takes part in the audio cache.
 */
public interface AudioCacheListener {
}
