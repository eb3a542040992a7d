package com.mivorio.dev872461.app1019693;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * SKELETON
 */
public class AudioService extends Service {

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    /** Consecutive tracks that failed to play; reset by each request from a screen. */
    public int startIndex;

    public static void onPlaylistLoaded(Playlist playlist) { }
    public static void onPlaylistExpanded(Playlist playlist) { }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    public Playlist getPlaylist() { return null; }
    public void setPlaylist(Playlist playlist) { }
    public AudioItem getCurrentItem() { return null; }
    /** Whether playback stops when the current track ends. */
    public void prepareForTrack(boolean stopAfterCurrent) { }
    public PlayerState getPlayerState() { return PlayerState.Stopped; }
    public String getTrackTitle() { return ""; }
    public boolean hasTrack() { return false; }
    public boolean isStopped() { return true; }
    public boolean isActive() { return false; }
    public boolean isPlaying() { return false; }
    public boolean isPaused() { return false; }
    public boolean isStreaming() { return false; }
    public int getDuration() { return -1; }
    public int getPosition() { return -1; }
    public void seekTo(int millis) { }
    public void setRepeatMode(Playlist.RepeatMode mode) { }
    public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
    public String getPlayAction() { return "com.mivorio.dev872461.app1019693.audio.action.PLAY"; }
    public String getPauseAction() { return "com.mivorio.dev872461.app1019693.audio.action.PAUSE"; }
    public String getStopAction() { return "com.mivorio.dev872461.app1019693.audio.action.STOP"; }
    public String getNextAction() { return "com.mivorio.dev872461.app1019693.audio.action.NEXT"; }
    public String getPrevAction() { return "com.mivorio.dev872461.app1019693.audio.action.PREVIOUS"; }
}
