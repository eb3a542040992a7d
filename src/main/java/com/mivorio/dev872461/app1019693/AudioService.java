package com.mivorio.dev872461.app1019693;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of one playlist at a time with a MediaPlayer: bundled assets, remote files (the
 * audio cache's copy when one is downloaded) and live streams. Screens bind to it to read its
 * state and start it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it reports by local
 * broadcast and keeps the play state of its playlist in step. At the end of a track it moves on as
 * the playlist's repeat and shuffle modes say. A track that fails is reported and skipped, until
 * every track has failed in a row. A PLAY naming a playlist it does not hold has that playlist
 * loaded first and plays the track once a playlist manager hands it over.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev872461.app1019693.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev872461.app1019693.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev872461.app1019693.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev872461.app1019693.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.mivorio.dev872461.app1019693.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev872461.app1019693.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev872461.app1019693.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev872461.app1019693.extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev872461.app1019693.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev872461.app1019693.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev872461.app1019693.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev872461.app1019693.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev872461.app1019693.broadcast.ERROR";

    /** The audio cache the screens select; remote tracks downloaded into it play from the file. */
    private static final String CACHE_INDEX_FILE = "audio_cache.dat";

    /** The running instance, for the playlist managers' hooks, which run on their worker threads. */
    private static volatile AudioService running;

    /** Consecutive tracks that failed to play; reset by each request from a screen. */
    public int errorCount;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private boolean stopAfterCurrent;
    private int playerType;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    // A PLAY for a playlist not held yet, waiting for a playlist manager to load it.
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    /** A playlist manager loaded a saved playlist; a PLAY waiting for it plays now. */
    public static void onPlaylistLoaded(Playlist playlist) {
        offerPlaylist(playlist);
    }

    /**
     * A playlist manager expanded a playlist and passes the expanded one; a PLAY waiting for it
     * plays now.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        offerPlaylist(playlist);
    }

    private static void offerPlaylist(final Playlist playlist) {
        final AudioService service = running;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(playlist);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // Any later request replaces a PLAY still waiting for its playlist.
            pendingPlaylistId = null;
            if (getPlayAction().equals(action)) {
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = index;
                    PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                    if (loadIntent != null) {
                        try {
                            loadIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            pendingPlaylistId = null;
                        }
                    }
                } else {
                    play(index);
                }
            } else if (getPauseAction().equals(action)) {
                pause();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action)) {
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                    playCurrent();
                }
            } else if (getPrevAction().equals(action)) {
                if (playlist != null && playlist.previous()) {
                    playCurrent();
                }
            }
        }
        return START_NOT_STICKY;
    }

    private void playPending(Playlist loaded) {
        if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            errorCount = 0;
            play(pendingTrackIndex);
        }
    }

    /**
     * Resumes the track at index when it is the one already loaded; otherwise starts it. An index
     * outside the playlist, such as -1 when no row is selected, means the first track.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        playlist.setCurrent(index);
        if (player != null && AudioItem.areSame(playlist.itemAt(index), currentItem)) {
            if (state == PlayerState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlayerState.Playing);
                } else {
                    setState(PlayerState.Preparing);
                }
            }
            return;
        }
        playCurrent();
    }

    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isLocal()) {
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.audioFolder + "/" + item.uri);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
                streaming = false;
            } else {
                AudioCacheMap cache = AudioCacheService.findCache(CACHE_INDEX_FILE);
                streaming = cache == null || !cache.isDownloaded(item.uri);
                player.setDataSource(streaming ? item.uri : cache.getFilePath(item.uri));
            }
        } catch (IOException e) {
            e.printStackTrace();
            failed();
            return;
        }
        player.prepareAsync();
        setState(PlayerState.Preparing);
        broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        broadcastManager.sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle()));
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        errorCount = 0;
        // A pause while preparing keeps the track paused at its start.
        if (state == PlayerState.Preparing) {
            mediaPlayer.start();
            setState(PlayerState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (!stopAfterCurrent && playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        failed();
        return true;
    }

    /** Reports the failed track and moves on to the next, until every track has failed in a row. */
    private void failed() {
        String message = getString(R.string.unable_to_play, getTrackTitle());
        errorCount++;
        if (playlist != null && errorCount < playlist.size() && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            sendError(message);
            playCurrent();
        } else {
            // Stopped clears the status line, so the message goes after it and stays.
            stop();
            sendError(message);
        }
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
        }
        if (state == PlayerState.Playing || state == PlayerState.Preparing) {
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcastManager.sendBroadcast(broadcast(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void sendError(String message) {
        broadcastManager.sendBroadcast(broadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The playlist handed over takes the play state; one it replaces is no longer playing. */
    public void setPlaylist(Playlist playlist) {
        if (this.playlist != null && this.playlist != playlist) {
            this.playlist.playerState = PlayerState.Stopped;
        }
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /** The track loaded into the player, or null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Whether playback stops when the current track ends. */
    public void setStopAfterCurrent(boolean stopAfterCurrent) {
        this.stopAfterCurrent = stopAfterCurrent;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    /** The current track's title (its address when it has none), or the no-track text. */
    public String getTrackTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
    }

    /** The player holds a prepared track, so its duration and position are known. */
    public boolean isPrepared() {
        return player != null && prepared;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** Preparing, playing or paused: a track is under way. */
    public boolean isActive() {
        return state != PlayerState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    /** Playing from the network rather than from an asset or a cached file. */
    public boolean isStreaming() {
        return player != null && streaming;
    }

    /** Milliseconds, or -1 before the track is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** Milliseconds, or -1 before the track is prepared. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            player.seekTo(millis);
            broadcastManager.sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED)
                    .putExtra(EXTRA_SEEK_POSITION, millis));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return "com.mivorio.dev872461.app1019693.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev872461.app1019693.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev872461.app1019693.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.mivorio.dev872461.app1019693.audio.action.NEXT";
    }

    public String getPrevAction() {
        return "com.mivorio.dev872461.app1019693.audio.action.PREVIOUS";
    }
}
