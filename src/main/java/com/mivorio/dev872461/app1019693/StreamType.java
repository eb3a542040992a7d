package com.mivorio.dev872461.app1019693;

/**
 * How remote audio reaches the player.
 */
public enum StreamType {
    STREAM
}
