/*
 * Runs an audio player screen. It shows a playlist of tracks in a RecyclerView and controls
 * playback through a bound AudioService, while a bound AudioCacheService tracks each track's
 * download state. onStart binds both services and registers local broadcast receivers. Player
 * state, position, now-playing text and errors come back as broadcasts that update the seek bar,
 * time labels, title and play/pause buttons, but only while the service plays this activity's
 * playlist. An expandable playlist is loaded, expanded and saved in the background by
 * Audio579747_PlaylistManager, which reports back through PlaylistManagerReceiver. onStop saves
 * the playlist, cancels the cache task, unbinds both services and unregisters every receiver.
 */
package com.mivorio.dev872461.app1019693;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Besides its own button clicks, the activity receives row clicks from TrackListAdapter and builds
 * each row's context menu. The choice made in that menu comes back through onContextItemSelected,
 * keyed by group id and by the row position stored as the item id.
 */
public class Audio579747 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Being static, one instance serves every Audio579747 activity; isParentReachable asks it with
     * the key "material" each time it is called.
     */
    private static MivorioActivity.ParentReachability parentReachability = new MivorioActivity.ParentReachability();
    /**
     * The three sound codes are context-menu group ids and permission request codes at once.
     * requestStorageAndSetSound and onRequestPermissionsResult map them to RingtoneManager types,
     * so they must stay distinct from the other group ids (4, 6 and 11 to 19) that
     * onContextItemSelected switches on.
     */
    private static final int SOUND_RINGTONE = 1;
    private static final int SOUND_NOTIFICATION = 2;
    private static final int SOUND_ALARM = 3;

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.mivorio.dev872461.app1019693.R.array.activity_000_classes);
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev872461.app1019693.R.string.Audio579747_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev872461.app1019693.R.layout.audio_main);
    }

    /**
     * -1 means not yet looked up. onCreate fills it from AppInfo, and the share paths use it to
     * put the app label in the fallback "listening to" text.
     */
    int appNameResId = -1;

    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Request code of the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone, notification or alarm request.
     */
    private static final int REQUEST_WRITE_SETTINGS_RESULT = 50;
    /**
     * Together these hold a sound request while permissions are asked for: the sound code (1 to 3)
     * and the playlist row. -1 in either means no request is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Prefix of the playlist id, joined as ASSET_PREFIX + "/playlist_0" in both onCreate and
     * expandPlaylist, so the fixed and the expanded playlist carry the same id.
     */
    private static final String ASSET_PREFIX = "Audio579747";

    /**
     * Read again from PodcastPreferences on every onStart, so a change made elsewhere is picked up
     * when the screen returns.
     */
    private StreamType streamType = StreamType.STREAM;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list. onServiceConnected may swap it for the service's own
     * instance when the two match, after which the activity and the service share one object and
     * its current index and state.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist that Audio579747_PlaylistManager must
     * expand. It chooses between the background load and the in-place build in onCreate, and it
     * controls saving in onStop and reloading in onRestart. It is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the playlist and the service exist. Whichever of
     * onServiceConnected or setupAdapter acts on it sets it back to false.
     */
    private boolean playFirstPending;
    /**
     * One Toast is reused for all mode messages, so rapid taps on the indicators change its text
     * instead of queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Both colors are replaced by applyControlColors, which onCreate calls. primaryColor tints
     * play, pause, prev, next, the title and the time labels; accentColor tints the shuffle and
     * repeat indicators while they are off.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * Background color of the music controls, set by onToolbarSwatchReady when it is given a
     * swatch other than -1.
     */
    private int swatchColor;

    /**
     * serviceBinding becomes true as soon as bindService is called and stays true after the
     * connection arrives; only onStop clears both flags. This keeps onStart from binding twice and
     * lets onStop unbind a bind still in progress.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // UI definitions
    private boolean ringtoneEnabled = true;
    /**
     * Each flag controls whether its context-menu entry is added and acted on. The ringtone entry
     * also requires isPhone. shareMenuEnabled controls the toolbar share action instead.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The last text given to setStatusText, kept even when the title view is missing. Several
     * paths compare it with R.string.no_track to decide whether to replace it, and it is saved
     * across recreation.
     */
    private String statusText;
    /**
     * The phase of the blink, flipped on every tick of the blinkController runnable.
     */
    private boolean blinkVisible = false;
    // Toggles the current time label while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is looked up lazily by setCurrentTime, so a tick that comes before
            // that lookup does nothing.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flip comes after the visibility is set, so successive ticks alternate.
                // Starting from false, the first tick hides the label and the second shows it.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The cache service is pointed at the CACHE_INDEX_FILE index. CACHE_FILE_NAME is then merged
     * into it and deleted, when the cache connection arrives.
     */
    private static final String CACHE_INDEX_FILE = "audio_cache.dat";
    private static final String CACHE_FILE_NAME = "Audio579747_cache.dat";
    /**
     * Preference file that holds the repeat and shuffle modes. The list position is stored apart
     * from it, in the activity's own getPreferences file.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev872461.app1019693.AudioActivity";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * File name that Audio579747_PlaylistManager uses to load, save and expand the playlist. The
     * download-then-play PendingIntent also passes it so the service can reload the list.
     */
    private static final String PLAYLIST_FILENAME = "Audio579747_playlist.json";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Created on the thread that builds the activity, which is the main thread, so runnables
     * posted from metadata callbacks run where dialogs may be changed.
     */
    private final Handler handler = new Handler();

    // Refresh button
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-spinner request made before the options menu exists; onCreateOptionsMenu
     * starts the spinner when this is set.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item, which only makes sense for an
     * expandable playlist.
     */
    private boolean needRefreshAction;

    // Track info
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog's ScrollView. It is saved while the dialog is
     * showing and reapplied by a post in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose info is being fetched behind the progress dialog (id 3). It is saved as a
     * Parcelable, so a recreated activity can start the fetch again when the dialog is restored.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch. Cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    MetadataFetchTask metadataTask;
    /**
     * isNewTrackInfo compares an item's uri with this value; a live item whose uri is equal to it
     * skips the network fetch. volatile makes writes visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog (id 2) is up. Its OK button and cancel both clear it, and
     * onSaveInstanceState reads it to decide whether to record the scroll offset.
     */
    boolean showingTrackInfo;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; each must be distinct
     * within the one bundle.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ITEM_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Display rotation recorded when onCreate runs.
     */
    private int lastRotation = -1;

    /**
     * Row to play as soon as the service and playlist are ready, taken from the launching intent's
     * "AutoPlayTrack" extra. -1 means none, and it is reset to -1 after a single use.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Receives the AudioService binding. It adopts or hands over the playlist, refreshes the
     * controls and carries out any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder)service;
            // The binder only holds a reference to the service, so audioService may come back
            // null; every later step checks for that.
            audioService = (AudioService)binder.serviceReference.get();
            // The flag is set before updatePlayerControls, so that call and the receivers see a
            // bound service.
            serviceBound = true;
            updatePlayerControls();
            // The blink is not kept across a reconnect, so a service already paused on this
            // playlist starts it again here.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                // An idle service with no tracks simply takes this activity's playlist, with its
                // error count and stop-after-current flag reset.
                if (playingPlaylist == null || playingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setStopAfterCurrent(false);
                } else if (playlist.matches(playingPlaylist)) {
                    playlist = playingPlaylist;
                    audioService.errorCount = 0;
                    audioService.setStopAfterCurrent(false);

                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playingPlaylist);
                    }
                }

                // An explicit auto-play row wins over playFirstPending, and both are cleared so
                // the request runs once. Unlike setupAdapter, this path does not first check
                // whether the service is stopped or paused.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }

    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Receives the AudioCacheService binding and starts a CacheUpdateTask to reconcile cache
     * entries with this playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            // The index is selected before the merge and before the task starts reading entries
            // through hasEntry and getCacheItem.
            audioCacheService.selectCache(CACHE_INDEX_FILE);
            audioCacheService.mergeAndDelete(CACHE_FILE_NAME);
            cacheUpdateTask = new CacheUpdateTask();
            // The task reads the playlist, both services and the list through this reference, so
            // it must be set before execute.
            cacheUpdateTask.activity = Audio579747.this;
            cacheUpdateTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Losing the cache service also drops the pending loader.
            pendingLoader = null;
        }

    };

    private AudioCacheListener pendingLoader;

    private AudioService audioService;
    /**
     * Handles state, position, now-playing, track and error broadcasts from AudioService and
     * reflects them in the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so this screen never shows another
            // list's progress or title.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev872461.app1019693.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev872461.app1019693.extra.STATE");
                intent.getIntExtra("com.mivorio.dev872461.app1019693.extra.PLAYER_TYPE", 0);
                // valueOf throws if the extra is missing or not a PlayerState name, so the service
                // must always send one of the enum names.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
                switch (state) {
                    case Playing:
                        // updatePlayerControls reads the duration and title and schedules
                        // progressUpdater; the buttons then switch to pause and any blink stops.
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before being reset to 0.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(com.mivorio.dev872461.app1019693.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The status is cleared on stop unless it already shows the no-track text,
                        // which stays in place.
                        if (statusText != null && !statusText.equals(getString(com.mivorio.dev872461.app1019693.R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getTrackTitle());
                        }
                        // While preparing, the pause button is already shown, so the user can
                        // cancel a slow start.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows, so each row's play indicator follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev872461.app1019693.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while seekBar is null, that is before
                // updatePlayerControls has found it or after onStop.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev872461.app1019693.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev872461.app1019693.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev872461.app1019693.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track text. A non-empty text is blanked when the
                // player is stopped and the status is not the no-track text; for example, status
                // "Song", state Stopped and text "Song" give "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(com.mivorio.dev872461.app1019693.R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(com.mivorio.dev872461.app1019693.R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setStatusText(nowPlayingText);
            } else if ("com.mivorio.dev872461.app1019693.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev872461.app1019693.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev872461.app1019693.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }

    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev872461.app1019693.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev872461.app1019693.SetRingtoneService.ERROR".equals(action)) {

            }
        }

    }

    /**
     * Handles results from Audio579747_PlaylistManager: a loaded or expanded playlist replaces the
     * current one, a failed load falls back to expanding, and expand errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev872461.app1019693.Audio579747.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when the service has no playlist
                // or its playlist matches the old one. Only then does the service receive the new
                // list. It can only be true when audioService is not null.
                boolean playingPlaylist = false;
                if (audioService != null) {
                    playingPlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist);
                }

                // The modes come from preferences before the swap, so the loaded list takes the
                // user's current modes rather than those stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes its result through a static holder rather than through the
                // broadcast.
                Playlist loadedPlaylist = Audio579747_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The current index and player state are carried over before the adapter
                    // rebinds, so the highlighted row survives the swap.
                    syncPlaylistWithService(playlist);

                    setupAdapter();
                    updateModeIndicators();
                    // The list is written back at once through savePlaylist, with the modes just
                    // applied.
                    savePlaylist();

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updatePlayerControls();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev872461.app1019693.Audio579747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file came back, for example one older than the allowed age, so
                // the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev872461.app1019693.Audio579747.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without an explicit save, because expandPlaylist asked the
                // manager to save after expanding.
                boolean playingPlaylist = false;
                if (audioService != null) {
                    playingPlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio579747_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    setupAdapter();
                    updateModeIndicators();

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner stops even when no expanded playlist was returned.
                stopRefreshProgress();
            } else if ("com.mivorio.dev872461.app1019693.Audio579747.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev872461.app1019693.Audio579747.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local variable hides the statusText field. valueOf throws on a name that is
                // not a PlaylistStatus, and only ERROR_EXPANDING changes anything here.
                String statusText = intent.getStringExtra("com.mivorio.dev872461.app1019693.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used by onStart to register and by onStop to unregister the three receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.mivorio.dev872461.app1019693.R.string.Audio579747_activity_title);

        // The stub is replaced by the music_controls layout; with no stub in the layout the
        // lookups below find nothing, and each listener step is skipped.
        ViewStub musicControlsStub = (ViewStub)findViewById(com.mivorio.dev872461.app1019693.R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(com.mivorio.dev872461.app1019693.R.layout.music_controls);
            // View.NO_ID lets the inflated root keep the id given in its own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // their visibility often; the other buttons only need a listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.mivorio.dev872461.app1019693.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.mivorio.dev872461.app1019693.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(com.mivorio.dev872461.app1019693.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(com.mivorio.dev872461.app1019693.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(com.mivorio.dev872461.app1019693.R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(com.mivorio.dev872461.app1019693.R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(com.mivorio.dev872461.app1019693.R.id.recycler);
        // Content changes do not resize the RecyclerView, so row updates from notifyDataSetChanged
        // need no new layout pass of the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            // Looked up only once per instance, since the field starts at -1.
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // True when a track-info dialog was up or a fetch was pending; it makes the playlist load
        // below accept no cached age.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            // Present only when onSaveInstanceState found a fetch in progress. A restored progress
            // dialog then starts the fetch again in onPrepareDialog.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Restored text is shown at once, before the service connects and updatePlayerControls
            // may replace it.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ITEM_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no auto-play.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // Cleared so any auto-play comes only from autoPlayTrackIndex.
        playFirstPending = false;

        // While the manager is not loading or expanding, an expandable playlist is loaded
        // asynchronously and a fixed one is built right here from the resource arrays.
        if (!Audio579747_PlaylistManager.isBusyLoading(this)) {
            // If there is an expandable playlist resource array, set a flag
            // so the expand option will be available
            playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev872461.app1019693.R.array.Audio579747_track_types, com.mivorio.dev872461.app1019693.R.array.Audio579747_track_files);
            if (playlistExpandable) {
                // Only an expandable playlist gets the refresh action in the menu.
                needRefreshAction = true;

                // DAY_IN_MILLIS is 86,400,000 ms, so a saved playlist up to one day old is
                // accepted. While track info is shown or being restored, 0 is passed instead.
                long maxAgeMillis = 0;
                if (!showingTrackInfo && !restoringTrackInfo) {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays. It takes
                // the same id as an expanded one and the modes from preferences, and setupAdapter
                // shows it at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = ASSET_PREFIX + '/' + "playlist_0";
                builder = builder.withResources(
                        this,
                        com.mivorio.dev872461.app1019693.R.array.Audio579747_track_files,
                        com.mivorio.dev872461.app1019693.R.array.Audio579747_track_titles,
                        com.mivorio.dev872461.app1019693.R.array.Audio579747_track_descriptions,
                        com.mivorio.dev872461.app1019693.R.array.Audio579747_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                setupAdapter();
            }
        } else {
            // With a saved state the restored flags stand; otherwise they are worked out again.
            // The playlist itself stays null until a PLAYLIST_LOADED or PLAYLIST_EXPANDED
            // broadcast arrives.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev872461.app1019693.R.array.Audio579747_track_types,
                        com.mivorio.dev872461.app1019693.R.array.Audio579747_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expand still running from before gets its refresh spinner back.
            if (Audio579747_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Volume keys on this screen adjust the music stream instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(com.mivorio.dev872461.app1019693.R.id.contentAdLayout);
        AdsHelper.attach(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Stays -1 when no default display is returned.
            lastRotation = display.getRotation();
        }

        // -1 asks applyControlColors to take the primary color from the toolbar theme.
        applyControlColors(-1);
    }

    /**
     * The parameter hides the swatchColor field. With -1 the primary color comes from the toolbar
     * theme; if that attribute resolves to 0, primaryColor keeps its current value. Otherwise the
     * given color is used as is.
     */
    private void applyControlColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttr(this, com.mivorio.dev872461.app1019693.R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
            }
        } else {
            primaryColor = swatchColor;
        }
        // The accent starts equal to the primary and is derived from the toolbar theme when one
        // exists, so without a theme both indicators share the primary tint.
        accentColor = primaryColor;
        int toolbarThemeId = ThemeUtils.resolveAttr(this, com.mivorio.dev872461.app1019693.R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarThemeId), primaryColor);
        }

        ImageView imageView = (ImageView)findViewById(com.mivorio.dev872461.app1019693.R.id.play);
        if (imageView != null) {
            // SRC_IN keeps each icon's shape and replaces its color with the tint.
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(com.mivorio.dev872461.app1019693.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(com.mivorio.dev872461.app1019693.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(com.mivorio.dev872461.app1019693.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView)findViewById(com.mivorio.dev872461.app1019693.R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(com.mivorio.dev872461.app1019693.R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(com.mivorio.dev872461.app1019693.R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(com.mivorio.dev872461.app1019693.R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(com.mivorio.dev872461.app1019693.R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        // -1 means no swatch, and the controls' background is left unchanged.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(com.mivorio.dev872461.app1019693.R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.swatchColor);
            }
        }
        // The primaryColor argument goes through applyControlColors, so a -1 there also falls back
        // to the theme color.
        applyControlColors(primaryColor);
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read on every start, so preference changes made while stopped take effect.
        streamType = PodcastPreferences.getStreamType(this);
        // serviceBinding blocks a second bind while the first is still connecting. The START
        // action and PLAYER_TYPE 0 go with the bind intent.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev872461.app1019693.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev872461.app1019693.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev872461.app1019693.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters and nulls
        // them, so each start/stop pair registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev872461.app1019693.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev872461.app1019693.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev872461.app1019693.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev872461.app1019693.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev872461.app1019693.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev872461.app1019693.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev872461.app1019693.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev872461.app1019693.Audio579747.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev872461.app1019693.Audio579747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev872461.app1019693.Audio579747.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev872461.app1019693.Audio579747.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev872461.app1019693.Audio579747.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Before the service connects, audioService is null and this shows the idle controls;
        // onServiceConnected calls it again.
        updatePlayerControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is reloaded on return. An EXPANDED status expands again, a
        // SAVED status reloads the file if it is at most one day old, and any other status leaves
        // the list as it is.
        if (playlistExpandable) {
            AdsHelper.refresh();

            PlaylistStatus playlistStatus = Audio579747_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row is stored on each pause, so setupAdapter can scroll back to
        // it.
        saveListPosition();
        // Reset on each pause; onRetainCustomNonConfigurationInstance sets it again when the
        // activity is kept through a configuration change.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(com.mivorio.dev872461.app1019693.R.id.contentAdLayout);
        AdsHelper.attach(this, adLayout);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // An expandable playlist is saved before the activity stops, unless the manager is
            // already saving or expanding.
            if (!Audio579747_PlaylistManager.isBusySaving(this)) {
                savePlaylist();
            }
        }

        // The cache task is cancelled before the cache service is unbound; its loop checks
        // isCancelled on every track, so it stops within one row.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // Unbinding also covers a bind still in progress, since serviceBinding stays set until
        // here.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Both views are dropped so setStatusText and updatePlayerControls look them up again
        // after the next start.
        trackTitleView = null;

        seekBar = null;

        // Also clears startProgressWhenReady, so a spinner request does not survive the stop.
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Cancelling the fetch and dropping the pending item keeps a late callback from showing a
        // dialog on a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only written when a fetch is running, so onCreate reads null otherwise.
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is only saved while the info dialog shows; otherwise the key is absent
        // and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(com.mivorio.dev872461.app1019693.R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ITEM_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Seeds the manager with an empty playlist that carries the id, modes and class name. It then
     * asks the manager to fill it from the four resource arrays and save it to PLAYLIST_FILENAME.
     * The result arrives as PLAYLIST_EXPANDED or as an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev872461.app1019693.Audio579747.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio579747_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = ASSET_PREFIX + '/' + "playlist_0";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // The seed must be set before startService so the manager finds it when it handles EXPAND.
        Audio579747_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.mivorio.dev872461.app1019693.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev872461.app1019693.R.array.Audio579747_track_files);
        serviceIntent.putExtra("com.mivorio.dev872461.app1019693.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev872461.app1019693.R.array.Audio579747_track_titles);
        serviceIntent.putExtra("com.mivorio.dev872461.app1019693.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev872461.app1019693.R.array.Audio579747_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev872461.app1019693.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev872461.app1019693.R.array.Audio579747_track_types);
        serviceIntent.putExtra("com.mivorio.dev872461.app1019693.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.mivorio.dev872461.app1019693.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // The spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop stops it.
        startRefreshProgress();
    }

    /**
     * Creates the adapter once and afterwards only swaps in the current playlist. It then scrolls
     * back to the saved position and carries out any pending auto-play.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, com.mivorio.dev872461.app1019693.R.layout.audio_list_row_audio579747));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Auto-play starts only when the service is stopped, or paused on a different playlist, so
        // running playback is not interrupted. The request is cleared either way; for example,
        // with the service playing another list, no track starts and the index still returns to
        // -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                playFirstPending = false;
            } else if (playFirstPending) {
                boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
                playFirstPending = false;
            }
        }
    }

    @Override
    public final void onTrackRowClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int position) {
        // The current index is set first, so the playlist handed to the service already points at
        // the chosen row.
        if (playlist != null) {
            playlist.setCurrent(position);
        }
        AudioItem item = null;
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        // Without an item at that position, or without a service, nothing is sent, though the
        // playlist's current index has already moved.
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setStopAfterCurrent(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio579747.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev872461.app1019693.extra.TRACK_INDEX", position);
                startService(intent);

                // Dropping the title view makes updatePlayerControls treat the title as stale and
                // show the new track's title.
                trackTitleView = null;

                // After onServiceDisconnected clears serviceBound while audioService is still
                // held, the same play intent is used to bind again.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerControls();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the playlist and the indicator, then stores it. commit
     * writes synchronously, so the next getRepeatMode sees it. A toast appears only for a
     * non-empty message; the menu paths pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE, mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The shown playlist is reshuffled when shuffling is turned on. The service's playlist is
     * reshuffled only when it is a different instance, so a list shared since onServiceConnected
     * is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.reshuffle();
            }
        }
        Playlist playingPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !playingPlaylist.isSameInstance(playlist)) {
                    playingPlaylist.reshuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE, mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * loadRepeatMode returns null only when getPrefs does; a missing key gives OFF. The playlist,
     * service and OFF fallbacks therefore apply only in that case. getShuffleMode follows the same
     * scheme with SEQUENTIAL.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            // valueOf throws if the stored text is not a RepeatMode name; only setRepeatMode
            // writes this key, always with mode.name().
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private void restoreListPosition() {
        // Reads the activity's own preference file, not SHARED_PREFS_NAME; with no saved value it
        // scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is completely visible, for example an empty list, and is
            // stored as the first row.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The player state and current track are stored next to the list position
                    // whenever a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev872461.app1019693.R.menu.audio_list_options_menu, menu);
        // With sharing on, the share item always shows as a toolbar action with the share icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(com.mivorio.dev872461.app1019693.R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(com.mivorio.dev872461.app1019693.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev872461.app1019693.R.id.share);
        }

        if (needRefreshAction) {
            // The reference is kept so startRefreshProgress and stopRefreshProgress can swap its
            // action view. A spinner requested before the menu existed starts now.
            refreshMenuItem = menu.findItem(com.mivorio.dev872461.app1019693.R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev872461.app1019693.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the current shuffle mode; any mode other than
        // SEQUENTIAL checks the on entry.
        MenuItem item = menu.findItem(com.mivorio.dev872461.app1019693.R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                item = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? com.mivorio.dev872461.app1019693.R.id.shuffle_mode_off : com.mivorio.dev872461.app1019693.R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(com.mivorio.dev872461.app1019693.R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Starts from the off entry, so any mode other than ALL_TRACKS or ONE_TRACK checks
                // off.
                int id = com.mivorio.dev872461.app1019693.R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        id = com.mivorio.dev872461.app1019693.R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = com.mivorio.dev872461.app1019693.R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // true means the item was handled here; false lets super.onOptionsItemSelected see it too,
        // which the shuffle entries always do.
        boolean result = false;

        switch (item.getItemId()) {
            case com.mivorio.dev872461.app1019693.R.id.goto_current_track:
                result = true;
                Toast.makeText(this, com.mivorio.dev872461.app1019693.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case com.mivorio.dev872461.app1019693.R.id.shuffle_mode_off:
                result = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.mivorio.dev872461.app1019693.R.id.shuffle_mode_on:
                result = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case com.mivorio.dev872461.app1019693.R.id.repeat_mode_off:
                result = false;
                // Repeat entries count as handled only when a playlist exists, though the mode is
                // also not changed without one.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case com.mivorio.dev872461.app1019693.R.id.repeat_mode_all:
                result = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case com.mivorio.dev872461.app1019693.R.id.repeat_mode_single:
                result = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case com.mivorio.dev872461.app1019693.R.id.refresh:
                // The position is saved first, so setupAdapter scrolls back to it once the
                // expanded list arrives.
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
            case com.mivorio.dev872461.app1019693.R.id.share:
                String shareMessage = "";
                // With a prepared track the message is "listening to" plus the title, unless the
                // title is the no-track text, followed by the uri when the item wants it shown.
                // For example, title "Song" with a uri shown gives the formatted title, a space,
                // then the uri.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getTrackTitle();
                    if (nowPlayingText != null && nowPlayingText.length() > 0) {
                        if (!nowPlayingText.equals(getString(com.mivorio.dev872461.app1019693.R.string.no_track))) {
                            shareMessage = getString(com.mivorio.dev872461.app1019693.R.string.listening_to, nowPlayingText);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShowUrl()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += audioItem.uri;
                    }
                } else if (playlist != null) {
                    // With nothing prepared, the playlist's current row, if any, supplies the text
                    // through buildListeningText.
                    if (playlist.getCurrentIndex() != -1) {
                        shareMessage = buildListeningText(playlist.getCurrentItem());
                    }
                }
                // An empty message falls back to "listening to" with the app label.
                if (shareMessage.length() == 0) {
                    shareMessage = getString(com.mivorio.dev872461.app1019693.R.string.listening_to, AppInfo.getLabel(this, appNameResId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(sendIntent);
                result = true;
                break;
            case com.mivorio.dev872461.app1019693.R.id.stop:
                result = false;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio579747.this, audioService.getClass());
                    startService(intent);
                }
                // Counts as handled even when no service is bound.
                result = true;
                break;
            default:
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        // The test behind most UI updates: the service is bound and its playlist matches the one
        // on screen.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    @Override
    public final void buildTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.itemAt(position);
                if (item != null) {
                    String title = item.title;
                    menu.setHeaderTitle(title);
                    menu.add(6, position, 0, com.mivorio.dev872461.app1019693.R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(com.mivorio.dev872461.app1019693.R.string.audio_context_menu_title);
                }
                // The ringtone entry appears only on devices that report a phone type.
                if (ringtoneEnabled && isPhone()) {
                    menu.add(SOUND_RINGTONE, position, 0, com.mivorio.dev872461.app1019693.R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(SOUND_NOTIFICATION, position, 0, com.mivorio.dev872461.app1019693.R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(SOUND_ALARM, position, 0, com.mivorio.dev872461.app1019693.R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, com.mivorio.dev872461.app1019693.R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position chosen when the menu was built.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 6:
                    // The item is kept in pendingTrackItem and showDialog(3) opens the progress
                    // dialog; its onPrepareDialog starts the fetch.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.itemAt(index);
                        if (trackItem != null) {
                            pendingTrackItem = trackItem;

                            showDialog(3);
                        }
                    }
                    break;
                case SOUND_RINGTONE:
                    if (ringtoneEnabled) {
                        // Without permission to change system settings, the system screen is asked
                        // for first; onActivityResult then continues with the storage step.
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(SOUND_RINGTONE, index);
                        } else {
                            requestWriteSettingsAndSetSound(SOUND_RINGTONE, index);
                        }
                    }
                    break;
                case SOUND_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(SOUND_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsAndSetSound(SOUND_NOTIFICATION, index);
                        }
                    }
                    break;
                case SOUND_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(SOUND_ALARM, index);
                        } else {
                            requestWriteSettingsAndSetSound(SOUND_ALARM, index);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        String text = "";
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.itemAt(index);
                            if (audioItem != null) {
                                text = buildListeningText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(com.mivorio.dev872461.app1019693.R.string.listening_to, AppInfo.getLabel(this, appNameResId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, com.mivorio.dev872461.app1019693.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.mivorio.dev872461.app1019693.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(index);
                        // Only remote items that are not live streams can be downloaded.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
                            // A fresh id is used as the request code so each PendingIntent is
                            // distinct and does not replace an earlier one.
                            int notificationId = IdGenerator.next();
                            String trackTitle = audioItem.title;

                            // The play intent carries the row, playlist id, manager prefix and
                            // title, and a nested PendingIntent that reloads PLAYLIST_FILENAME, so
                            // the service can rebuild the list when the download finishes.
                            Intent downloadIntent = new Intent("com.mivorio.dev872461.app1019693.audio.action.PLAY", null, this, AudioService.class);
                            downloadIntent.putExtra("com.mivorio.dev872461.app1019693.extra.TRACK_INDEX", index);
                            downloadIntent.putExtra("com.mivorio.dev872461.app1019693.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                downloadIntent.putExtra("com.mivorio.dev872461.app1019693.extra.PLAYLIST_ID", playlist.id);
                            }
                            downloadIntent.putExtra("com.mivorio.dev872461.app1019693.extra.PLAYLIST_MANAGER_PREFIX", Audio579747_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                downloadIntent.putExtra("com.mivorio.dev872461.app1019693.extra.TITLE", trackTitle);
                            }
                            Intent playlistIntent = Audio579747_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            downloadIntent.putExtra("com.mivorio.dev872461.app1019693.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(),
                                        playlistIntent, 0));
                            PendingIntent pendingResultPlay = PendingIntent.getService(this, notificationId, downloadIntent, 0);

                            if (pendingResultPlay != null) {
                                // A bound cache service starts the download directly; otherwise a
                                // DOWNLOAD intent with the autoplay flag and the play
                                // PendingIntent reaches the service through startService.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, pendingResultPlay);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev872461.app1019693.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev872461.app1019693.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev872461.app1019693.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev872461.app1019693.extra.AUTOPLAY_INTENT", pendingResultPlay);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, com.mivorio.dev872461.app1019693.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(index);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                // Queues the file without playing it; without a bound service the
                                // same request goes as a DOWNLOAD intent with autoplay false.
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev872461.app1019693.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev872461.app1019693.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev872461.app1019693.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs the bound cache service; without one nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.itemAt(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause is sent only when the row is the current track of the playlist the
                        // service is playing.
                        boolean playingPlaylist = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                        if (playingPlaylist) {
                            audioService.errorCount = 0;
                            audioService.setStopAfterCurrent(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playingPlaylist = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                        if (playingPlaylist) {
                            audioService.errorCount = 0;
                            audioService.setStopAfterCurrent(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18: {
                    // For the playing track, playback seeks to 0 and the cached resume index is
                    // reset. For any other row only the cache index is reset, which needs the
                    // cache service. The rows are redrawn whenever something changed.
                    if (audioService != null && playlist != null) {
                        boolean playingPlaylist = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                        boolean refreshList = false;
                        if (playingPlaylist) {
                            audioService.errorCount = 0;
                            audioService.setStopAfterCurrent(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setIndex(playlist.uriAt(index), 0);
                            }
                            refreshList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setIndex(playlist.uriAt(index), 0);
                            refreshList = true;
                        }
                        if (refreshList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Deletes the cached file through the bound service, or through a
                                // DELETE intent when none is bound.
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev872461.app1019693.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev872461.app1019693.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                // Unknown groups go to the superclass; every handled group returns true.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private boolean isPhone() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as a phone.
        return telephony == null || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The sound kind is kept in permissionRequestCode and the track index in permissionTrackIndex.
     * The kind also serves as the permission request code, so onRequestPermissionsResult can map
     * the answer back to the right RingtoneManager type. Both return to -1 whenever the flow ends.
     */
    private void requestStorageAndSetSound(int type, int index) {
        permissionRequestCode = type;
        permissionTrackIndex = index;
        // With storage permission already granted, the sound is set at once from the stored fields
        // and the request state is cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the request waits for the user's OK. Cancel, any
            // other button or dismissing the dialog clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(com.mivorio.dev872461.app1019693.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio579747.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                                    break;

                                default:
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                // The sound code is used as the request code, so onRequestPermissionsResult knows
                // which sound type was asked for.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // permissionRequestCode equals type here, set at the top of the method.
            switch (permissionRequestCode) {
            case SOUND_RINGTONE:
                setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case SOUND_NOTIFICATION:
                setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SOUND_ALARM:
                setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SOUND_RINGTONE:
                // Only a grant of the first permission sets the sound. A denial, or an empty
                // result after an interrupted request, does nothing more.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SOUND_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SOUND_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, including codes handed to the
        // superclass.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    private void requestWriteSettingsAndSetSound(int type, int index) {
        permissionRequestCode = type;
        permissionTrackIndex = index;

        // Explains the need and, on OK, opens the system write-settings screen for this app's
        // package; onActivityResult picks up the flow from the stored fields.
        showConfirmDialog(getString(com.mivorio.dev872461.app1019693.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev872461.app1019693"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS_RESULT);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                    break;

                default:
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before API 23 (M), changing system settings needs no runtime grant, so it always counts
        // as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Called by the metadata callbacks. The fetch markers are cleared at once, and the dialog work
     * is posted to the main-thread handler.
     */
    void loadTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is filled and shown,
                    // and the scroll resets to the top for the new track.
                    removeDialog(3);

                    applyTrackInfo(item, shoutcastInfo);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /** Closes the "getting track info" progress dialog. */
    void dismissProgressDialog() {
        removeDialog(3);
    }

    /** Drops the markers of a track info fetch that has finished. */
    void clearTrackInfoRequest() {
        metadataTask = null;
        pendingTrackItem = null;
    }

    /** Missing track info texts become empty, so their sections are hidden. */
    void fillTrackDetailsWithDefaults() {
        if (trackInfoTitle == null) trackInfoTitle = "";
        if (trackInfoArtist == null) trackInfoArtist = "";
        if (trackInfoAlbum == null) trackInfoAlbum = "";
        if (trackInfoYear == null) trackInfoYear = "";
        if (trackInfoShoutcast == null) trackInfoShoutcast = "";
        if (trackInfoDescription == null) trackInfoDescription = "";
    }

    private boolean isNewTrackInfo(String infoUrl) {
        // A null uri or one equal to lastBadHtml is not new; for example, with lastBadHtml "x",
        // uri "x" gives false and uri "y" gives true.
        return (infoUrl != null && !infoUrl.equals(lastBadHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll.
                trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev872461.app1019693.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3: {
                // An indeterminate spinner shown while metadata is fetched.
                ProgressDialog progressDialog = new ProgressDialog(Audio579747.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.mivorio.dev872461.app1019693.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops a running fetch and removes the dialog, so the next
                        // showDialog(3) builds a new one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each section's heading, separator line and text appear only when its value is
            // non-empty; otherwise all three are GONE. A missing title shows the no-title text
            // instead.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(com.mivorio.dev872461.app1019693.R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(com.mivorio.dev872461.app1019693.R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(com.mivorio.dev872461.app1019693.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(com.mivorio.dev872461.app1019693.R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(com.mivorio.dev872461.app1019693.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(com.mivorio.dev872461.app1019693.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.mivorio.dev872461.app1019693.R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(com.mivorio.dev872461.app1019693.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(com.mivorio.dev872461.app1019693.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.mivorio.dev872461.app1019693.R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(com.mivorio.dev872461.app1019693.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(com.mivorio.dev872461.app1019693.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(com.mivorio.dev872461.app1019693.R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(com.mivorio.dev872461.app1019693.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(com.mivorio.dev872461.app1019693.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(com.mivorio.dev872461.app1019693.R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(com.mivorio.dev872461.app1019693.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(com.mivorio.dev872461.app1019693.R.id.scrollview);
                        if (scroll != null) {
                            // Posted so the scroll happens after layout, when the description's
                            // height and scroll range are known.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Every prepare of the progress dialog starts a fetch for pendingTrackItem. That
            // includes one restored after recreation.
            AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLive()) {
                    final AudioItem requestedItem = item;
                    ShoutcastMetadataTask.Callback callback = new ShoutcastMetadataTask.Callback() {
                        @Override
                        public void onCompletion(AudioItem item, ShoutcastInfo shoutcastInfo) {
                            // The callback compares by identity. A result for another item only
                            // clears the markers and closes the dialog.
                            if (item == requestedItem) {
                                loadTrackInfo(requestedItem, shoutcastInfo);
                            } else {
                                metadataTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                            }
                        }
                    };
                    // A live stream whose uri equals lastBadHtml skips the network fetch and shows
                    // the item with empty Shoutcast info.
                    if (isNewTrackInfo(item.uri)) {
                        pendingTrackItem = item;
                        ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(item, callback);
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { item.uri });
                    } else {
                        loadTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    final AudioItem requestedItem = item;
                    StreamMetadataTask.Callback callback = new StreamMetadataTask.Callback() {
                        @Override
                        public void onCompletion(AudioItem item) {
                            if (item == requestedItem) {
                                loadTrackInfo(requestedItem, null);
                            } else {
                                metadataTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                            }
                        }
                    };
                    // A local item is read from the app's assets, as audioFolder plus "/" plus the
                    // uri, or the uri alone when the folder is null or empty; for example, folder
                    // "audio" and uri "a.mp3" give "audio/a.mp3".
                    if (item.isLocal()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(item, callback);
                        metadataTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.audioFolder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException ex) {
                            ex.printStackTrace();

                            // If the asset cannot be opened, the markers are cleared and the
                            // removal is posted, so it runs after showDialog has finished with
                            // this dialog.
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote, non-live items are read from their uri.
                        StreamMetadataTask streamTask = new StreamMetadataTask(item, callback);
                        metadataTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                // With no pending item, for example a dialog restored after its fetch had
                // finished, the dialog is removed again.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_RESULT:
                // Back from the write-settings screen: if the grant now exists and a request is
                // pending, the flow continues with the storage permission; otherwise the request
                // is dropped.
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        requestStorageAndSetSound(permissionRequestCode, permissionTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the row is
     * valid, that it is not a live stream, and for ringtones that the device is a phone. Each
     * failure shows a specific toast; otherwise SetRingtoneService receives the item, folder and
     * type.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.itemAt(index);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        String soundType = getSoundTypeName(type);
                        Toast.makeText(this, getString(com.mivorio.dev872461.app1019693.R.string.unable_to_set_live_stream, soundType), Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.mivorio.dev872461.app1019693.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev872461.app1019693.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev872461.app1019693.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.mivorio.dev872461.app1019693.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev872461.app1019693.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.mivorio.dev872461.app1019693.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundType = getSoundTypeName(type);
            Toast.makeText(this, getString(com.mivorio.dev872461.app1019693.R.string.unable_to_set_no_external_storage, soundType), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(com.mivorio.dev872461.app1019693.R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(com.mivorio.dev872461.app1019693.R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(com.mivorio.dev872461.app1019693.R.string.alarm_sound);
            default:
                // Callers only pass TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String buildListeningText(AudioItem item) {
        String shareMessage = "";
        if (item != null) {
            String title = item.title;
            // With no title the text is the uri alone, or stays empty when the uri is empty too.
            if (title == null || title.length() <= 0) {
                // Fall back to the track's file or URL
                title = item.uri;
                if (title != null && title.length() > 0) {
                    title = item.uri;
                    shareMessage = title;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Album, artist and year follow in parentheses in that order, joined by ", "; for
                // example title "Song", album "A" and year "1999" give "Song (A, 1999)", and
                // artist "B" alone gives "Song (B)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.shouldShowUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                shareMessage = title;
            }
        }
        // Every result is wrapped in the "listening to" format, even an empty one.
        shareMessage = getString(com.mivorio.dev872461.app1019693.R.string.listening_to, shareMessage);
        return shareMessage;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the shown playlist to the service and plays its current row, or
                    // row 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio579747.this, audioService.getClass());
                    int listIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev872461.app1019693.extra.TRACK_INDEX", listIndex);
                    intent.putExtra("com.mivorio.dev872461.app1019693.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio579747.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio579747.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, prev and next go to the service.
                // Otherwise only the playlist's current row moves and the list is redrawn, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, Audio579747.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev872461.app1019693.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio579747.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev872461.app1019693.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, and the toast names the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String prompt = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, prompt);
                } else {
                    String prompt = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, prompt);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. prompt is declared in the OFF
                // case and assigned in the later ones, which share the switch block's scope.
                switch (mode) {
                case OFF:
                    String prompt = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, prompt);
                    break;
                case ONE_TRACK:
                    prompt = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, prompt);
                    break;
                case ALL_TRACKS:
                    prompt = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, prompt);
                    break;
                default:
                    break;
                }
            }
        }
    }

    private void startRefreshProgress() {
        // Without the menu item yet, the request is kept in startProgressWhenReady for
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, com.mivorio.dev872461.app1019693.R.layout.action_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    private void updatePlayerControls() {
        // The seek bar is looked up on every call, since onStop nulls it.
        seekBar = (SeekBar)findViewById(com.mivorio.dev872461.app1019693.R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed when the title view was dropped (as playTrack does),
                    // when no status exists, or when it shows the no-track text.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(com.mivorio.dev872461.app1019693.R.string.no_track))) {
                        setStatusText(audioService.getTrackTitle());
                    }
                    int playPosition = audioService.getPosition();
                    // A position or duration of -1 shows as 0:00.
                    if (playPosition != -1) {
                        seekBar.setProgress(playPosition);
                        setCurrentTime(TimeFormatter.format(playPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progressUpdater chain while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                      // Only user drags seek, and only on this playlist's track; progress set by
                      // code does not seek.
                      if (fromUser) {
                          if (audioService != null) {
                              if (isPlayingThisPlaylist()) {
                                  audioService.seekTo(progress);
                              }
                              setCurrentTime(TimeFormatter.format(progress));
                          }
                      }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Without this playlist playing, the controls reset to an idle, disabled state
                // with the no-track text.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setStatusText(getString(com.mivorio.dev872461.app1019693.R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; a saved file older than
        // maxAgeMillis is not used.
        Intent serviceIntent = new Intent("com.mivorio.dev872461.app1019693.Audio579747.PlaylistManager.action.LOAD", null, this, Audio579747_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev872461.app1019693.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.mivorio.dev872461.app1019693.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev872461.app1019693.Audio579747.PlaylistManager.action.SAVE", null, this, Audio579747_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev872461.app1019693.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist goes through the manager's static holder before startService, so SAVE finds
        // it.
        Audio579747_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing this playlist; exactly one of play or pause is
        // visible.
        boolean play = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.mivorio.dev872461.app1019693.R.id.play);
        }
        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.mivorio.dev872461.app1019693.R.id.pause);
        }
        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(com.mivorio.dev872461.app1019693.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev872461.app1019693.R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            // SHUFFLE keeps the current drawable and only takes the primary tint; every other mode
            // restores the plain shuffle icon with the accent tint.
            case SHUFFLE:
                shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev872461.app1019693.R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(com.mivorio.dev872461.app1019693.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev872461.app1019693.R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev872461.app1019693.R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev872461.app1019693.R.drawable.ic_repeat_black_24dp));
                // The second setColorFilter replaces the first, so ALL_TRACKS ends with the
                // primary tint and SRC_IN.
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, com.mivorio.dev872461.app1019693.R.attr.colorPrimary));
                repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev872461.app1019693.R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // Created once with empty text and reused by later calls.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Moves the seek bar and current time once a second. It reschedules itself only while the
     * service reports playing, and ends when the service or seekBar becomes null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int playPosition = audioService.getPosition();
                    if (playPosition != -1) {
                        seekBar.setProgress(playPosition);
                        setCurrentTime(TimeFormatter.format(playPosition));
                    } else {
                        seekBar.setProgress(playPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Check again in one second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void setTotalTime(String text) {
        // Both time labels and the title view are looked up lazily and cached.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(com.mivorio.dev872461.app1019693.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(com.mivorio.dev872461.app1019693.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setStatusText(String text) {
        // The text is recorded even when no view exists yet, so later comparisons and the saved
        // state still see it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(com.mivorio.dev872461.app1019693.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void stopBlinking() {
        // Stopping the blink always leaves the label visible, whatever phase the blink reached.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean cachedAudioFileExists(String fileName) {
        boolean result = false;
        // False without a bound cache service or with an empty name; otherwise the file at the
        // cache service's path for that name must exist.
        if (audioCacheService != null) {
            if (fileName != null && fileName.length() > 0) {
                String filepath = audioCacheService.getFilePath(fileName);
                File f = new File(filepath);
                result = f.exists();
            }
        }
        return result;
    }

    private void applyTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        // ShoutcastInfo.empty() is compared by identity, so only that exact object counts as
        // empty.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            if (shoutcastInfo.getSongTitle().length() > 0) {
                // The station title and the current song are separated by two line separators, for
                // example "Station", a blank line, then "Song".
                trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Online or offline status, listeners, peak, maximum and bitrate each go on their own
            // line.
            trackInfoShoutcast = getString(shoutcastInfo.online != 0 ? com.mivorio.dev872461.app1019693.R.string.metadata_status_online :
                    com.mivorio.dev872461.app1019693.R.string.metadata_status_offline) + lineSeparator
                    + getString(com.mivorio.dev872461.app1019693.R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)) + lineSeparator
                    + getString(com.mivorio.dev872461.app1019693.R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners)) + lineSeparator
                    + getString(com.mivorio.dev872461.app1019693.R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners)) + lineSeparator
                    + getString(com.mivorio.dev872461.app1019693.R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate));
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared, so only the title, Shoutcast and description
        // sections can appear.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Preserve the current track selection and fill in the play state
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.ensureLoaded();
                // A service playlist equal to the old one keeps its index. Otherwise it must match
                // the new one, or the new list is not given to the service at all.
                if (!playingPlaylist.isEqualTo(playlist)) {
                    if (!playingPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = playingPlaylist.getCurrentIndex();
                    // When the service playlist's current row no longer holds the playing item,
                    // that item is looked up in the new list, first as an item and then by uri; -1
                    // results in no change of index.
                    if (trackIndex == -1 || !AudioItem.areSame(playingPlaylist.itemAt(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrackItem = audioService.getCurrentItem();
                        if (currentTrackItem != null) {
                            trackIndex = newPlaylist.indexOf(currentTrackItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(currentTrackItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrent(trackIndex);
                    }
                }
                // The player state is copied whenever the service had a playlist.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Kept so onStop can cancel the running task.
     */
    private Audio579747.CacheUpdateTask cacheUpdateTask;
    /**
     * In the background, checks each track's cache entry against the files on disk and against the
     * player's current track. It returns whether anything changed, and onPostExecute then redraws
     * the list.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio579747 activity;
        @Override protected final Object doInBackground(Object[] params) {
            boolean changedList = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean autoCacheFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();

                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is compared instead
                    // of its current item.
                    AudioItem audioItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean playingCurrentSong = item.isSameAs(audioItem);

                            if (activity.audioCacheService.hasEntry(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                                if (cacheItem.pinned) {
                                    // A pinned entry is unpinned when caching is off or its file
                                    // is missing.
                                    if (!(autoCacheFiles && activity.cachedAudioFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(fileName, false);
                                        changedList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned DOWNLOADED entry becomes pinned when caching is
                                    // on and the file exists, and otherwise goes back to NONE;
                                    // either way the list counts as changed.
                                    if (autoCacheFiles && activity.cachedAudioFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(fileName, true);
                                    } else {
                                        activity.audioCacheService.setState(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changedList = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, QUEUED entries for remote, non-live items
                                // are queued again.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLive()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !playingCurrentSong)) {
                                    activity.audioCacheService.setState(fileName, CacheItem.CacheState.STOPPED);
                                    changedList = true;
                                }
                            }
                            // The track now playing is marked STREAMING or PLAYING, or PAUSED, to
                            // match the service.
                            if (playingPlaylist && playingCurrentSong) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(fileName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(fileName, CacheItem.CacheState.PLAYING);
                                    }
                                    changedList = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(fileName, CacheItem.CacheState.PAUSED);
                                    changedList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the pinned and downloaded checks run; continue
                    // skips unchanged entries, so changedList is set only when something was
                    // changed.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (activity.audioCacheService.hasEntry(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                                if (cacheItem.pinned) {
                                    if (autoCacheFiles && activity.cachedAudioFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(fileName, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoCacheFiles && activity.cachedAudioFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(fileName, true);
                                    } else {
                                        activity.audioCacheService.setState(fileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                changedList = true;
                            }
                        }
                    }
                }
            }

            return changedList;
        }
        @Override protected final void onPostExecute(Object result) {
            boolean changedList = (Boolean)result;
            // A cancelled task or one with no changes leaves the list alone.
            if (!isCancelled() && changedList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        @Override protected final void onCancelled() {
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected void onUserLeaveHint() {
    }


}
