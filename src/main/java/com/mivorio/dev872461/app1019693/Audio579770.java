/*
 * Shows a list of audio tracks above a music-control bar, and drives playback through a bound
 * AudioService and per-track caching through a bound AudioCacheService. The playlist is built
 * straight from resource arrays when none of its tracks is expandable. Otherwise it is loaded,
 * expanded and saved by Audio579770_PlaylistManager, which answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist for the list and the service. onStart binds
 * both services and registers the three receivers, and onStop saves, unbinds and unregisters them,
 * so service-dependent UI is rebuilt on every start. Shuffle and repeat modes live in shared
 * preferences and are pushed into both the activity's playlist and the service's. Context-menu
 * actions download, play, share, show track info through managed dialogs 2 and 3, or set a track
 * as a system sound after a two-step permission flow.
 */
package com.mivorio.dev872461.app1019693;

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

public class Audio579770 extends MivorioActivity
    implements View.OnClickListener,
        TrackListAdapter.ItemClickListener,
        TrackListAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable only
     * forwards to it.
     */
    private static MivorioActivity.ParentReachability parentChecker = new MivorioActivity.ParentReachability();

    @Override
    protected boolean isParentReachable() {
        // The answer comes entirely from ParentReachability, given this activity and the fixed key
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names are read from a string-array resource, so changing them needs no
        // code change here.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * These fixed answers are read by MivorioActivity; this activity reports itself as an "Audio"
     * screen with a toolbar and not as a detail screen.
     */
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio579770_activity_title); }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Assigned only in playbackConnection.onServiceConnected and cleared only in onDestroy, so it
     * is null until the first bind completes. Every use below guards against null for that reason.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBinding is set when bindService
     * is called and cleared in onStop, so the two together keep onStart and playTrackAt from
     * binding while a bind is already in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set from the cache binder in cacheConnection; while it is null, download and delete requests
     * are sent as intents to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    /**
     * True from cacheConnection.onServiceConnected until onStop unbinds or the service
     * disconnects.
     */
    private boolean cacheBound;
    /**
     * The playlist the list shows. It can be replaced by the service's matching instance on
     * connect, or by the manager's playlist on a LOADED or EXPANDED broadcast, so other code must
     * not keep references to an older instance.
     */
    private Playlist playlist;
    private Toast statusToast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Overwritten by applyToolbarColors, which onCreate calls, and again when the toolbar swatch
     * arrives; accentColor tints active controls and inactiveColor tints the shuffle and repeat
     * indicators in their off states.
     */
    private int accentColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Set only by onToolbarSwatchReady and used as the background of the music-control bar.
     */
    private int toolbarSwatchColor;

    // context and options menu entries
    private boolean ringtoneMenuEnabled = true;
    /**
     * These five flags, all true at declaration, gate which context-menu entries
     * buildTrackContextMenu adds, whether onContextItemSelected acts on them, and whether the
     * share action stays in the options menu.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // blink current time text when paused
    private boolean blinkState = false;
    /**
     * Each run of this runnable flips the current-time text between hidden and shown: starting
     * from blinkState false, the first run hides it and the next shows it. The timer is started
     * when the service's playlist is paused and stopped by resetBlinker.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Created during construction, so it posts to the thread that builds the activity;
     * metadata-fetch callbacks use it to move dialog work there.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Holds the refresh menu item only while needRefreshAction keeps it in the menu;
     * startRefreshAnimation falls back to setting startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * True for expandable playlists; it decides whether onCreateOptionsMenu keeps the refresh
     * entry and is kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it; it is saved in the instance state too.
     */
    private boolean startProgressWhenReady;

    // dialogs
    private AudioCacheListener cacheListener;
    /**
     * The running metadata or Shoutcast fetch. It is cleared when its callback fires and cancelled
     * when the progress dialog is cancelled or the activity is destroyed.
     */
    MetadataFetchTask trackInfoTask;
    /**
     * The track whose info the progress dialog (id 3) is fetching. It is saved as a parcelable so
     * a recreated activity restarts the fetch when the dialog is restored.
     */
    AudioItem pendingTrackItem;
    /**
     * True while the track info dialog (id 2) is meant to be showing; onPrepareDialog fills that
     * dialog only when it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * These texts fill the sections of the track info dialog; an empty or null text hides its
     * section, and all are saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private String statusText;
    /**
     * Scroll offset of the track info dialog, read from the live dialog on save and reapplied
     * after the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * Compared against a live stream's uri in isNewTrackInfo: a matching uri skips the Shoutcast
     * fetch. It is volatile, so a change made on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    // playlist manager
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistAdapter or service connection plays track 0 if the
     * service is free and then clears it.
     */
    private boolean playlistLoadPending;

    // rotation handling
    private int lastRotation = -1;

    // misc
    private int autoPlayTrackIndex = -1;

    // pending permission requests
    private int permissionRequestCode = -1;
    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) and track index of a system-sound
     * request waiting on a permission; -1 in both means nothing is pending.
     */
    private int permissionTrackIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The lookups below need the activity's layout, so this must run first.
        super.onCreate(savedInstanceState);

        // create broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Reused below for the music-control stub.
        ViewStub stub;

        // set up toolbar title
        setToolbarTitle(R.string.Audio579770_activity_title);

        // initialize music controls
        stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub can be absent, for example after it has already been inflated, because
        // inflation replaces it in the hierarchy.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            // inflate returns the new root view; if nothing is returned, the stub is hidden so it
            // takes no space.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // initialize player buttons
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // Play and pause are kept in fields because updatePlayPauseVisibility swaps them; the
        // other buttons only need their listener, and onClick tells them apart by view id.
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Prev, next, shuffle and repeat all route to onClick; a button missing from the layout is
        // skipped.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // initialize track list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // No null check: the layout must contain R.id.recycler. setHasFixedSize lets RecyclerView
        // skip relayout of the list itself when item content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // initialize app info
        if (appNameResId == -1)
            appNameResId = AppInfo.getAppNameResId(this);

        // check for saved state
        boolean gettingTrackInfo = false;
        // A non-null bundle means the activity is being recreated; the keys read here must match
        // those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            // Restored first, because the playlist step below uses it to choose the load age.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must stay identical to the one used in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // initialize pending metadata dialog
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                gettingTrackInfo = true;

            // initialize track info data
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            // Each getString returns null for a missing key; onPrepareDialog treats null like an
            // empty text and hides that section.
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0, because the scroll key is written only while the info dialog was
            // showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Showing the saved status right away keeps an error or now-playing text visible until
            // the service updates it.
            if (statusText != null)
                setTrackTitle(statusText);

            // initialize options menu fields
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Restores whether the refresh entry belongs in the options menu, which
            // onCreateOptionsMenu reads later.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // initialize playlist expansion fields
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // check for AutoPlay Track Index
        Intent intent = getIntent();
        // "AutoPlayTrack" names a track to start once the playlist and service are ready; -1 means
        // none. The index is consumed in refreshPlaylistAdapter or in onServiceConnected.
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // initialize playlist
        playlistLoadPending = false;
        // When the playlist manager is already loading or expanding, the playlist arrives later
        // through PlaylistManagerReceiver, so only the refresh UI is set up here.
        if (!Audio579770_PlaylistManager.isLoadingOrExpanding(this)) {
            // restore or expand playlist
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio579770_track_types,
                    R.array.Audio579770_track_files);
            // Expandability is derived from the track-type and track-file arrays; expandable
            // playlists always go through the manager.
            if (playlistExpandable) {
                // show the refresh action
                needRefreshAction = true;

                // load playlist from previous session
                long maxAge = DateUtils.DAY_IN_MILLIS;
                // gettingTrackInfo was set above from the restored pendingTrackItem.
                if (showingTrackInfo || gettingTrackInfo)
                    maxAge = 0L;

                loadPlaylistFile(maxAge);
            }
            else {
                // no expandable tracks, just build a static playlist from resources
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio579770/playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.withResources(this,
                        R.array.Audio579770_track_files,
                        R.array.Audio579770_track_titles,
                        R.array.Audio579770_track_descriptions,
                        R.array.Audio579770_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Modes come from preferences first, falling back to the defaults in
                // getShuffleMode and getRepeatMode.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();

                // save playlist
                playlist = resourceBuilder.build();
                // No manager broadcast will follow on this path, so the adapter is attached right
                // away.
                refreshPlaylistAdapter();
            }
        }
        else {
            // On a fresh start, expandability is computed here; on recreation the saved value from
            // the bundle is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio579770_track_types,
                        R.array.Audio579770_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio579770_PlaylistManager.isExpanding(this)) {
                // Shows the spinner on the refresh item, or remembers to show it once the menu
                // exists.
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdsHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // detect default screen rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Records the display's current rotation in lastRotation.
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // paint toolbar icons
        applyToolbarColors(-1);
    }

    /**
     * With -1, accentColor takes the toolbar theme's primary color, or keeps its old value when
     * the theme attribute cannot be resolved. Any other value is used as is, so a color argument
     * equal to -1 always means use the theme. inactiveColor then starts as accentColor and is
     * replaced by the theme's secondary color when a toolbar theme exists. Play, pause, prev, next
     * and the time and title texts get accentColor; shuffle and repeat get inactiveColor.
     */
    private void applyToolbarColors(int color) {
        int toolbarThemeId;
        // -1 means: take the color from the toolbar theme
        if (color == -1) {
            toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
            }
        }
        else
            accentColor = color;
        inactiveColor = accentColor;
        toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        // The theme is resolved again here because the branch above runs only when color is -1.
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarThemeId), accentColor);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat are painted inactive here; updateShuffleIndicator and
        // updateRepeatIndicator repaint them to match the current mode.
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch is available; the bar keeps its background and only the text-based
        // colors are reapplied.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            // Looks up whatever view carries R.id.music_controls once the stub has been inflated.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        // textColor goes through the same sentinel rule, so -1 here also falls back to the toolbar
        // theme.
        applyToolbarColors(textColor);
    }

    private static String getAudioEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        // Order matters: binding starts first, receivers are registered next, and the UI update
        // runs last. On a first start audioService is still null at that point, so the stopped
        // state is shown until onServiceConnected repeats the update.
        super.onStart();

        // initialize player type
        playerType = PodcastPreferences.getStreamType(this);

        // start audio service
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a second onStart before onServiceConnected does not bind
            // twice. onStop clears both flags.
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and a
            // player type of 0 go with the bind intent.
            Intent playIntent = new Intent("com.mivorio.dev872461.app1019693.audio.action.START", null,
                    this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev872461.app1019693.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Binds the cache service whenever it is not connected yet; cacheConnection then selects
        // the cache file and starts a CacheSyncTask.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev872461.app1019693.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // register broadcast receiver for Audio service
        if (audioServiceReceiver == null) {
            // Lists the five service broadcasts AudioServiceReceiver handles. Adding
            // CATEGORY_DEFAULT lets broadcasts that carry that category still match, since every
            // category on an intent must appear in the filter.
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev872461.app1019693.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev872461.app1019693.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev872461.app1019693.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev872461.app1019693.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev872461.app1019693.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        // register broadcast receiver for SetRingtone service
        if (setRingtoneReceiver == null) {
            // SetRingtoneService reports success and failure through these two actions.
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev872461.app1019693.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev872461.app1019693.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }

        // register broadcast receiver for PlaylistManager service
        if (playlistManagerReceiver == null) {
            // Covers every PlaylistManager outcome: loaded, not loaded, saved, expanded and error.
            IntentFilter pmgrBroadcastFilter;

            pmgrBroadcastFilter = new IntentFilter("com.mivorio.dev872461.app1019693.Audio579770.PlaylistManager.broadcast.PLAYLIST_LOADED");
            pmgrBroadcastFilter.addAction("com.mivorio.dev872461.app1019693.Audio579770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            pmgrBroadcastFilter.addAction("com.mivorio.dev872461.app1019693.Audio579770.PlaylistManager.broadcast.PLAYLIST_SAVED");
            pmgrBroadcastFilter.addAction("com.mivorio.dev872461.app1019693.Audio579770.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            pmgrBroadcastFilter.addAction("com.mivorio.dev872461.app1019693.Audio579770.PlaylistManager.broadcast.ERROR");
            pmgrBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, pmgrBroadcastFilter);
        }

        // update playback controls
        updatePlaybackUi();
    }

    /**
     * Only expandable playlists can change while the activity is stopped. A manager status of
     * EXPANDED triggers a new expansion, and SAVED reloads the saved file with a one-day age
     * limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // check playlist status
        if (playlistExpandable) {
            // Ads are refreshed on restart only for expandable playlists, inside this branch.
            AdsHelper.refresh();
            PlaylistStatus pmgrStatus = Audio579770_PlaylistManager.readStatus(this);
            if (pmgrStatus == PlaylistStatus.EXPANDED)
                requestPlaylistExpansion();
            else if (pmgrStatus == PlaylistStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylistFile(maxAge);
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

        // save current position
        saveListPosition();
        // Clears the flag that onRetainCustomNonConfigurationInstance sets.
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdsHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes everything onStart set up, plus saving and task cancelling, so the next onStart can
     * rebind and re-register from scratch.
     */
    @Override
    public void onStop() {
        super.onStop();

        // save playlist
        if (playlistExpandable && !Audio579770_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is saving or expanding; an expansion started by
            // requestPlaylistExpansion saves its own result.
            savePlaylist();
        }

        // cancel CacheSync task
        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the background loop, and the task's loop also stops at
            // its next isCancelled check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // release service bindings
        if (serviceBound || serviceBinding) {
            // Unbinds even when the bind has not completed, since bindService was already called
            // with this connection. audioService is left as is; it is replaced on the next connect
            // and cleared in onDestroy.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // release broadcast receivers
        if (audioServiceReceiver != null) {
            // Each receiver field is nulled so the next onStart creates and registers a fresh one.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // clear UI references
        titleView = null;
        // Nulling titleView also makes the next updatePlaybackUi refresh the title from the
        // service.
        seekBar = null;

        // clear animation
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // cancel metadata task
        if (trackInfoTask != null) {
            // cancel(true) stops a fetch whose callback would otherwise touch a destroyed
            // activity's dialogs.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // clear audioService, but leave connection in place
        audioService = null;
        // onSaveInstanceState has already run by now, so the pendingTrackItem cleared above is
        // still in the bundle.
        super.onDestroy();
    }

    private boolean retainingConfig;
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being retained for a configuration change; onPause clears
        // the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending; onCreate reads a missing key as no fetch.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        // The keys written here must stay in step with the reads in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is showing; otherwise the
        // key is left out and restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScroller = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroller != null) {
                trackInfoScrollY = trackInfoScroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle saveInstanceState) {
        super.onRestoreInstanceState(saveInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds an empty template playlist with this screen's id, modes and class name and hands it
     * to the manager through its static setter, then sends the resource-array ids and the file
     * name. SAVE_AFTER_EXPANDING asks the manager to write the file afterwards. The result comes
     * back as PLAYLIST_EXPANDED or ERROR, and both stop the spinner started here.
     */
    private void requestPlaylistExpansion() {
        Intent intent = new Intent("com.mivorio.dev872461.app1019693.Audio579770.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio579770_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio579770/playlist_2";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = getClass().getName();
        Playlist playlistTemplate = playlistBuilder.build();
        Audio579770_PlaylistManager.setCurrentPlaylist(playlistTemplate);
        intent.putExtra("com.mivorio.dev872461.app1019693.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio579770_track_files);
        intent.putExtra("com.mivorio.dev872461.app1019693.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio579770_track_titles);
        intent.putExtra("com.mivorio.dev872461.app1019693.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio579770_track_descriptions);
        intent.putExtra("com.mivorio.dev872461.app1019693.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio579770_track_types);
        intent.putExtra("com.mivorio.dev872461.app1019693.PlaylistManager.extra.FILENAME", "Audio579770_playlist.json");
        intent.putExtra("com.mivorio.dev872461.app1019693.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    //
    // Media playback
    //

    private void refreshPlaylistAdapter() {
        // if the view hasn't been initialized, don't bother
        if (recyclerView == null)
            return;

        // The first call attaches a TrackListAdapter with this activity as row-click and
        // context-menu listener; later calls only swap its playlist. The list position is then
        // restored, and a pending autoplay or load start is handled when both playlist and service
        // exist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio579770));
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore our location in the list and switch track if needed
        restoreListPosition();

        // check the service
        if (playlist != null && audioService != null) {
            // An autoplay request takes priority over a pending load. A track starts only if the
            // service is idle, or paused on another playlist: a service paused on this playlist,
            // or playing anything, is left alone.
            if (autoPlayTrackIndex >= 0) {
                // start new track
                boolean playlistIsActive = playlist.matches(audioService.getPlaylist());
                // A new track starts only if the service is not active, or if it is paused on a
                // playlist that does not match this one.
                if (!audioService.isActive() || (audioService.isPaused() && !playlistIsActive)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                // Reset whether or not a track started, so the autoplay request is honoured at
                // most once.
                autoPlayTrackIndex = -1;
            }
            else if (playlistLoadPending) {
                // play current track
                boolean playlistIsActive = playlist.matches(audioService.getPlaylist());
                // Same start rule as autoplay, always from track 0.
                if (!audioService.isActive() || (audioService.isPaused() && !playlistIsActive)) {
                    playTrackAt(0);
                }
            }
            else
                return;
            // Reached only when one of the two branches above ran; with neither, the method
            // returned early.
            playlistLoadPending = false;
        }
    }

    @Override
    public final void onTrackRowClicked(int position) {
        // ignore invalid positions
        if (position < 0)
            return;

        // Negative positions, such as RecyclerView.NO_POSITION, never reach playback.
        playTrackAt(position);
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    @SuppressWarnings("ConstantConditions")
    private void playTrackAt(int index) {
        // The index is set on the activity's playlist first, so the adapter and the service both
        // see the new current track.
        if (playlist != null)
            playlist.setCurrent(index);
        // The track is taken from the adapter at the same index; without an adapter, an item or a
        // bound service, only the current index changes.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem target = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (target != null && audioService != null) {
            // The service is switched to the activity's playlist, and its error count and
            // stop-after-current flag are reset before the play request.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setStopAfterCurrent(false);

            // start audio players
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            // The service is told the index explicitly rather than relying on the playlist's
            // current track.
            playIntent.putExtra("com.mivorio.dev872461.app1019693.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Nulling titleView makes the next updatePlaybackUi refresh the title.
            titleView = null;
            // If the connection is not up yet, binding with the play intent lets
            // onServiceConnected refresh the UI; otherwise it is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    //
    // shuffle/repeat support routines
    //

    private SharedPreferences getPrefs() {
        // A named, private preference file for shuffle and repeat modes, separate from the
        // activity-private preferences used for the list position.
        return getSharedPreferences("com.mivorio.dev872461.app1019693.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Order of effects: service, activity playlist, indicator, saved preference, then an optional
     * toast. A null or empty toastText, as the menu passes, shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // set current repeat mode
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        // The service is updated separately because its playlist can be a different instance.
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // update associated buttons
        updateRepeatIndicator(repeatMode);

        // save new repeat mode
        SharedPreferences prefs = getPrefs();
        // commit writes synchronously, so a following getRepeatMode reads the new value.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // report repeat state to user
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Choosing SHUFFLE reshuffles every time, even if the playlist was already shuffled;
     * SEQUENTIAL only changes the mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // set current shuffle mode
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.reshuffle();
        }
        // The service may hold a different playlist instance, so it gets the same mode change.
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The mode is set on the service playlist either way; only the reshuffle is skipped
            // when it is the same instance as the activity's.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is reshuffled here only when there is no activity playlist
                // or isSameInstance reports false, so tracks shared with the activity playlist are not
                // reshuffled a second time.
                if (playlist == null || !servicePlaylist.isSameInstance(playlist))
                    servicePlaylist.reshuffle();
            }
        }

        // update associated button
        updateShuffleIndicator(shuffleMode);

        // save new shuffle mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // report shuffle state to user
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * The saved preference wins. Because readSavedRepeatMode defaults to OFF whenever preferences
     * exist, the playlist and service fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        // With no preferences, the activity's playlist is asked first, then the service, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                // get last repeat mode
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                // get repeat mode from audio service
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Mirrors getRepeatMode, with SEQUENTIAL as both the stored default and the final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                // get last shuffle mode
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                // get shuffle mode from audio service
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String repeatModeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a stored string that is not a RepeatMode
            // name; setRepeatMode always stores name().
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            // The shuffle mode is stored under "PLAYLIST_MODE"; the same valueOf rule applies.
            String shuffleModeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }
        return shuffleMode;
    }

    /**
     * Reads the activity-private preferences written by saveListPosition; with nothing saved, the
     * list scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs;

        // get saved list position
        prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // scroll to saved position
            int listIndex = prefs.getInt("listIndex", 0);
            // Only the first visible row is restored, not a pixel offset within it.
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition() {
        // save last item shown in list
        if (layoutManager != null) {
            // The first fully visible row is saved. NO_POSITION, for example an empty list or one
            // with no fully visible row, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // The player state and current track are stored next to the list index when a playlist
            // exists.
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    //
    // Options menu
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share entry is forced into the toolbar with its icon when sharing is enabled, and
        // removed otherwise.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry is kept only for expandable playlists, and refreshMenuItem is nulled
        // otherwise so startRefreshAnimation defers instead.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts a spinner that was requested before this menu existed.
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // update shuffle mode menu items
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Runs before each showing of the menu, so the checked items follow the latest saved
        // modes.
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                item = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }


        // update repeat menu items
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts at "off" so an unmatched mode still checks a valid item.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case OFF:
                    itemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                }
                item = submenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public boolean onOptionsItemSelected(MenuItem item) {
        // Entries that leave handled false, including both shuffle entries, also pass to the
        // superclass, whose result is then returned.
        boolean handled = false;
        switch (item.getItemId()) {
        // This entry only shows a fixed message that there is no current track.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // Text comes from the service's prepared track when there is one, otherwise from the
        // playlist's current item, otherwise from the app label.
        case R.id.share:
            // set up message text (user's perspective)
            String text = "";
            // The title is left out when it is empty or equals the no-track text, and the uri is
            // appended when the item asks for it; for a title T with its url shown, the text is
            // listening_to filled with T, a space, then the uri.
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getTrackTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    text = getString(R.string.listening_to, title);
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.shouldShowUrl()) {
                    if (text.length() > 0)
                        text += " ";
                    text += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // buildListeningText formats the playlist's current item with its details in
                // parentheses.
                text = buildListeningText(playlist.getCurrentItem());
            }

            // Falls back to the listening text filled with the app's label.
            if (text.length() == 0)
                text = getString(R.string.listening_to, AppInfo.getLabel(this, appNameResId));

            // create intent
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            startActivity(sendIntent);
            handled = true;
            break;

        // The list position is saved before expansion so it can be restored when the new playlist
        // arrives.
        case R.id.refresh:
            // update the current playlist file
            saveListPosition();
            requestPlaylistExpansion();
            getAudioEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        // Without a playlist, the repeat entries are left unhandled and go to the superclass.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        // The stop request is sent through the service's own stop action, and the entry counts as
        // handled even when no service is bound.
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        }
        if (!handled)
            return super.onOptionsItemSelected(item);
        return true;
    }

    //
    // Context menu
    //

    private boolean isCurrentPlaylistPlaying() {
        // True when the service holds a playlist matching this one, whatever its player state, so
        // it also holds while paused or stopped.
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    @Override
    public final void buildTrackContextMenu(ContextMenu menu, int menuIndex) {
        // An invalid index yields no entries. Each entry's group id encodes the action and its
        // item id carries the track index, which onContextItemSelected decodes.
        if (playlist == null || !playlist.isValidIndex(menuIndex))
            return;

        // A null item keeps the other entries, under a generic header, but drops track info.
        AudioItem item = playlist.itemAt(menuIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 is track info; groups 1 to 4 below are ringtone, notification, alarm and
            // share. onContextItemSelected also handles other group ids.
            menu.add(6, menuIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry needs telephony; notification and alarm sounds do not.
        if (ringtoneMenuEnabled && hasTelephony())
            menu.add(1, menuIndex, 0, R.string.audio_context_menu_ringtone);
        if (notificationMenuEnabled)
            menu.add(2, menuIndex, 0, R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
            menu.add(3, menuIndex, 0, R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled)
            menu.add(4, menuIndex, 0, R.string.audio_context_menu_share);
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in buildTrackContextMenu; -1 means an item this code
        // did not create.
        int menuIndex = item.getItemId();
        if (menuIndex == -1)
            return super.onContextItemSelected(item);

        // Only the default case clears this, so any recognised group returns true even if it did
        // nothing.
        boolean processed = true;
        AudioItem audioItem;
        switch (item.getGroupId()) {
        // Download then play: the play request is wrapped in a PendingIntent that the cache
        // service fires once the download finishes.
        case 11:
            // download the track and play it afterwards
            if (playlist != null) {
                audioItem = playlist.itemAt(menuIndex);
                // Only remote, non-live tracks can be downloaded.
                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
                    // generate unique request code to avoid sharing with previous/other track
                    int requestCode = IdGenerator.next();

                    // check playlist
                    Playlist thisPlaylist = playlist;
                    // The play intent carries the track index, player type 0, this playlist's id,
                    // the manager's action prefix and the title when it is not empty.
                    String title = audioItem.title;
                    // create play intent
                    Intent playIntent = new Intent("com.mivorio.dev872461.app1019693.audio.action.PLAY", null, this,
                            AudioService.class);
                    playIntent.putExtra("com.mivorio.dev872461.app1019693.extra.TRACK_INDEX", menuIndex);
                    playIntent.putExtra("com.mivorio.dev872461.app1019693.extra.PLAYER_TYPE", 0);
                    if (thisPlaylist != null)
                        playIntent.putExtra("com.mivorio.dev872461.app1019693.extra.PLAYLIST_ID", thisPlaylist.id);
                    playIntent.putExtra("com.mivorio.dev872461.app1019693.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio579770_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                        playIntent.putExtra("com.mivorio.dev872461.app1019693.extra.TITLE", title);

                    // create playlist manager intent
                    Intent pmIntent = Audio579770_PlaylistManager.createLoadIntent(this,
                            "Audio579770_playlist.json");
                    // A second PendingIntent, with its own unique request code, lets the service
                    // ask the manager to load this playlist's file.
                    playIntent.putExtra("com.mivorio.dev872461.app1019693.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), pmIntent, 0));

                    // Flags 0 with a fresh request code keeps this PendingIntent from being
                    // matched to one created for another track.
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                            playIntent, 0);
                    if (pendingIntent != null) {
                        // A bound cache service is called directly; otherwise the same request
                        // goes as a DOWNLOAD intent with autoplay on.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true,
                                    pendingIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev872461.app1019693.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev872461.app1019693.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev872461.app1019693.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev872461.app1019693.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        getAudioEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
            }
            break;

        // Download only: the same remote, non-live rule applies, and autoplay is false on the
        // intent path.
        case 12:
            // download the track
            if (playlist != null) {
                audioItem = playlist.itemAt(menuIndex);
                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
                    if (audioCacheService != null) {
                        audioCacheService.queueDownload(audioItem.uri);
                    }
                    else {
                        Intent downloadIntent = new Intent("com.mivorio.dev872461.app1019693.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev872461.app1019693.extra.FROM_URI", audioItem.uri);
                        // AUTOPLAY false, so no play intent is attached.
                        downloadIntent.putExtra("com.mivorio.dev872461.app1019693.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
            }
            break;

        // Cancelling needs the bound cache service; there is no intent fallback here.
        case 13:
            // cancel the download
            if (playlist != null && audioCacheService != null) {
                audioItem = playlist.itemAt(menuIndex);
                if (audioItem != null)
                    audioCacheService.cancelDownload(audioItem.uri);
            }
            break;

        // Pause and stop act only when this playlist is the service's and the row is its current
        // track; any other row is ignored.
        case 16:
            // pause
            if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
                // The error count and stop-after-current flag are reset before pause, as before
                // every play request.
                audioService.errorCount = 0;
                audioService.setStopAfterCurrent(false);
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(pauseIntent);
            }
            break;

        case 17:
            // stop
            if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
                audioService.errorCount = 0;
                audioService.setStopAfterCurrent(false);
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
            break;

        case 18:
            // reset the playback position
            if (audioService != null && playlist != null) {
                // Tracks whether either path below reset a position, so the list is refreshed only
                // then.
                boolean positionReset = false;
                // For the track the service is playing from this playlist, the player seeks to 0
                // and the cache's saved index is zeroed too.
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
                    audioService.errorCount = 0;
                    audioService.setStopAfterCurrent(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                        audioCacheService.setIndex(playlist.uriAt(menuIndex), 0);
                    positionReset = true;
                }
                else if (audioCacheService != null) {
                    // For any other track, only the cache's saved index is zeroed, and only when
                    // the cache service is bound.
                    audioCacheService.setIndex(playlist.uriAt(menuIndex), 0);
                    positionReset = true;
                }
                // The list is refreshed so the row shows the reset position.
                if (positionReset) {
                    // update Track List
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;

        // Deleting uses the bound cache service when present, otherwise a DELETE intent to
        // AudioCacheService.
        case 19:
            // delete the cached file
            if (playlist != null) {
                audioItem = playlist.itemAt(menuIndex);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    }
                    else {
                        Intent deleteIntent = new Intent("com.mivorio.dev872461.app1019693.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev872461.app1019693.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
            }
            break;

        case 6:
            // track info
            if (playlist != null) {
                audioItem = playlist.itemAt(menuIndex);
                if (audioItem != null) {
                    // The item is stored before showDialog(3), because onPrepareDialog reads
                    // pendingTrackItem to start the fetch.
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            break;

        // The group number doubles as the ringtone type and permission request code. If system
        // settings cannot be written yet, that permission is sought first, and onActivityResult
        // continues with the storage check.
        case 1:
            if (ringtoneMenuEnabled) {
                if (canWriteSystemSettings())
                    ensureStoragePermission(1, menuIndex);
                else
                    ensureWriteSettingsPermission(1, menuIndex);
            }
            break;

        case 2:
            if (notificationMenuEnabled) {
                if (canWriteSystemSettings())
                    ensureStoragePermission(2, menuIndex);
                else
                    ensureWriteSettingsPermission(2, menuIndex);
            }
            break;

        case 3:
            if (alarmMenuEnabled) {
                if (canWriteSystemSettings())
                    ensureStoragePermission(3, menuIndex);
                else
                    ensureWriteSettingsPermission(3, menuIndex);
            }
            break;

        case 4:
            if (shareMenuEnabled) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem selectedItem = playlist.itemAt(menuIndex);
                    if (selectedItem != null) {
                        // The same text as the options-menu share, built from the chosen row.
                        String text = buildListeningText(selectedItem);
                        if (text.length() == 0)
                            text = getString(R.string.listening_to, AppInfo.getLabel(this, appNameResId));
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    }
                    else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                if (intent != null)
                    startActivity(intent);
            }
            break;

        // Groups 14 and 15 both start the chosen track.
        case 14:
            // play
            playTrackAt(menuIndex);
            getAudioEventName();
            getActivityTitleForAnalytics();
            break;

        case 15:
            // play
            playTrackAt(menuIndex);
            getAudioEventName();
            getActivityTitleForAnalytics();
            break;

        // Unknown groups fall through to the superclass.
        default:
            processed = false;
        }

        // return status
        if (processed)
            return true;
        return super.onContextItemSelected(item);
    }

    /**
     * The pending type and index are stored first, because the permission dialogs and callbacks
     * finish asynchronously and read them later. With the permission already granted, the sound is
     * set at once and the fields are cleared.
     */
    private void ensureStoragePermission(int ringtoneType, int menuIndex) {
        // save request code and menu index
        permissionRequestCode = ringtoneType;
        permissionTrackIndex = menuIndex;

        // check for Marshmallow+ permission to write to external storage
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // should we display a rationale for checking the permission?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                // The request code is the stored ringtone type, so
                                // onRequestPermissionsResult can tell which sound to set.
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Prompt the user once explanation has been shown
                                    ActivityCompat.requestPermissions(Audio579770.this,
                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                    break;

                                // Negative and any other button clear the pending request.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                // Without a rationale the system prompt is shown directly; its result comes back
                // keyed by ringtoneType.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else {
            // go ahead and set the ringtone
            switch (ringtoneType) {
            case 1:
                setAsSystemSound(menuIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSystemSound(menuIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSystemSound(menuIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            // Cleared after a direct set so a later permission callback finds nothing pending.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button constant; a cancel, such
     * as Back or an outside tap, goes to cancelListener.
     */
    private void showPermissionDialog(String messageText,
                                      DialogInterface.OnClickListener defaultButtonListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, defaultButtonListener)
                .setNegativeButton(android.R.string.cancel, defaultButtonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Codes 1 to 3 set ringtone, notification or alarm for the stored track index, and only when
     * the first result is a grant. An empty result array, as for an interrupted request, sets
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
        case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

        case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

        case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Cleared for every request code, including those passed to the superclass.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * The result code for the write-settings screen, checked in onActivityResult; it differs from
     * the permission request codes 1 to 3.
     */
    private static final int MARSHMALLOW_REQUEST_CODE = 50;

    /**
     * Shows an explanation first; OK opens the system write-settings screen for this package, and
     * onActivityResult takes over when it returns.
     */
    private void ensureWriteSettingsPermission(final int requestCode, final int menuIndex) {
        // save request code and menu index
        permissionRequestCode = requestCode;
        permissionTrackIndex = menuIndex;

        // ask for permission to change the system sounds
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                                // startActivityForResult is used so the return from the settings
                                // screen is seen in onActivityResult.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev872461.app1019693"));
                                startActivityForResult(intent, MARSHMALLOW_REQUEST_CODE);
                                break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Declining clears the pending request, so nothing is set afterwards.
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSystemSettings() {
        // Before Android 6.0 the write-settings check does not apply, so it always reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else
            return true;
    }

    /**
     * Can be called from a fetch callback, so the dialog work is posted to mainHandler. The
     * pending markers are cleared first so a recreated activity does not restart the fetch.
     */
    void onTrackInfoReady(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            // Posting also keeps removeDialog and showDialog off the thread that delivered the
            // callback.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String lineSep = System.getProperty("line.separator");
                    // Identity comparison: only null or the ShoutcastInfo.empty() value counts as
                    // no info, and then the dialog shows just the title.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // With a song title, the title section shows the item title, a blank line,
                        // then the song, for example "Radio", "", "Song" on three lines.
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSep + lineSep +
                                    info.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // One line each for online status, current and unique listeners, peak,
                        // maximum and bitrate.
                        trackInfoShoutcast = getString(info.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    }
                    // Shoutcast gives no artist, album or year, so those sections are emptied and
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll offset is reset so a new dialog opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo must be true before showDialog, since onPrepareDialog fills
                    // the view only then.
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
        trackInfoTask = null;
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

    /**
     * True only for a non-null uri that differs from lastBadHtml.
     */
    private boolean isNewTrackInfo(String infoUrl) {
        if (infoUrl != null && !infoUrl.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Dialogs are managed by the activity: id 2 is the track info view and id 3 the fetch
        // progress. Each is created once, reused until removeDialog, and restored after
        // recreation.
        switch(id) {
        // trackInfoView is kept in a field because onPrepareDialog and onSaveInstanceState read
        // from it.
        case 2:
            // get the Dialog layout
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                    null);

            // build Dialog
            dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear showingTrackInfo, so the dialog is not
                            // refilled or reshown after recreation.
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).
                    create();
            break;

        case 3:
            // Indeterminate progress shown while track info is fetched.
            ProgressDialog progressDialog = new ProgressDialog(this);

            // set up progress dialog properties
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the fetch and removes the dialog, so the next showDialog(3) builds
            // a fresh one. Nothing happens when no task is running.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // cancel the pending metadata request
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = progressDialog;
            break;

        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView textView;
        View heading;
        View line;
        super.onPrepareDialog(id, dialog);

        // Runs before every showing of a managed dialog, including the one the activity restores
        // after recreation, so it must work from the saved fields alone.
        switch (id) {
        // The title always shows, falling back to a no-title text. Each other section shows its
        // heading, rule and text only when that text is non-empty.
        case 2:
            // repopulate the Dialog from saved data
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }
                // Same show-or-hide pattern for artist, album, year, Shoutcast and description in
                // turn.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll offset is restored only when there is a description.
                        final ScrollView trackInfoScroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (trackInfoScroller != null) {
                            // Posted so it runs after the dialog has laid out its content;
                            // ScrollView clamps scrollTo to its child's size, so an earlier call
                            // would lose the offset.
                            trackInfoScroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    trackInfoScroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
            break;

        case 3:
            // Because the activity calls this on restore too, a restored pendingTrackItem starts a
            // fresh fetch after recreation.
            if (pendingTrackItem != null) {
                // A live item whose uri is null or equals lastBadHtml skips the fetch and
                // goes straight to the dialog with empty Shoutcast info.
                if (pendingTrackItem.type.isLive()) {
                    // check for same info request
                    if (isNewTrackInfo(pendingTrackItem.uri)) {
                        // The item is captured in a final local, since the callback runs after
                        // pendingTrackItem has been cleared.
                        final AudioItem item = pendingTrackItem;
                        final ShoutcastFetchTaskCallback callback = new ShoutcastFetchTaskCallback() {
                            @Override
                            public void onFinished(final ShoutcastInfo info) {
                                onTrackInfoReady(item, info);
                            }
                        };

                        // start background task
                        ShoutcastFetchTask fetchTask = new ShoutcastFetchTask(callback);
                        // Stored so a cancel on the progress dialog or onDestroy can stop it.
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    }
                    else {
                        // Passing ShoutcastInfo.empty() makes onTrackInfoReady show only title and
                        // description.
                        onTrackInfoReady(pendingTrackItem, ShoutcastInfo.empty());
                    }
                }
                else {
                    // start processing the current item
                    final AudioItem item = pendingTrackItem;
                    // Shared by the asset and stream paths. It clears the pending markers at once,
                    // then posts dialog work to mainHandler.
                    final MetadataFetchTaskCallback callback = new MetadataFetchTaskCallback() {
                        @Override
                        public void onFinished(final AudioMetadata metadata) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        // Null or AudioMetadata.NONE keeps just title and
                                        // description. Valid data replaces the title only when its
                                        // own title is non-empty, and album, artist and year are
                                        // taken as returned.
                                        if (metadata != null && metadata != AudioMetadata.NONE) {
                                            if (metadata.isValidData()) {
                                                if (metadata.getTitle().length() > 0)
                                                    trackInfoTitle = metadata.getTitle();
                                                trackInfoAlbum = metadata.getAlbum();
                                                trackInfoArtist = metadata.getArtist();
                                                trackInfoYear = metadata.getYear();
                                            }
                                        }
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Local tracks are read from the app's assets; anything else is fetched by uri
                    // as a stream.
                    if (item.isLocal()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            // An audio folder, when set, prefixes the asset path, for example
                            // "music" and "a.mp3" give "music/a.mp3".
                            String audioFolder = playlist != null ? playlist.audioFolder : null;
                            if (audioFolder != null && !"".equals(audioFolder))
                                uri = audioFolder + "/" + uri;
                            // openFd can throw IOException, for example when the asset is
                            // compressed or missing; the catch below still shows the dialog.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        }
                        catch (IOException e) {
                            // On failure the dialog still opens, with the item's own title and
                            // description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // The uri is handed to the stream task, and the same callback fills the
                        // dialog.
                        StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // With nothing pending, the progress dialog is removed in a posted runnable, after
                // the current showDialog has finished.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // check request code
        if (requestCode == MARSHMALLOW_REQUEST_CODE) {
            // check for 6.0 permission
            if (canWriteSystemSettings()) {
                // check for further processing
                if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                    ensureStoragePermission(permissionRequestCode, permissionTrackIndex);
            }
            else {
                // Still not writable: the pending request is dropped.
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        // call superclass if not special case
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A null manager counts as telephony present; only PHONE_TYPE_NONE reports false.
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                return false;
        }
        return true;
    }

    /**
     * The checks run in order: external storage mounted, a playlist, a valid item, not a live
     * stream, and telephony for ringtones. Each failure shows its own message. The result returns
     * as a SetRingtoneService broadcast to setRingtoneReceiver.
     */
    private void setAsSystemSound(int menuIndex, int ringtoneType) {
        // check for external storage
        if (!isExternalStorageMounted()) {
            // unable to copy ringtone file to the external storage
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // check playlist
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // get the selected track
        AudioItem item = null;
        // isValidIndex is checked first, so itemAt is only asked for a valid index.
        if (playlist.isValidIndex(menuIndex))
            item = playlist.itemAt(menuIndex);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // check for a Live Stream
        if (item.type.isLive()) {
            // unable to copy Live Streams to Ringtone storage
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // check for a ringtone on a Wifi-Only device
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            // unable to set ringtone on Wi-Fi-only device
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // create and send Intent
        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        // The item is passed whole, with the playlist's audio folder, so the service can locate
        // the file.
        serviceIntent.putExtra("com.mivorio.dev872461.app1019693.SetRingtoneService.AUDIO_ITEM", item);
        serviceIntent.putExtra("com.mivorio.dev872461.app1019693.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
        serviceIntent.putExtra("com.mivorio.dev872461.app1019693.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(serviceIntent);
    }

    /**
     * Maps the three RingtoneManager types to their display names for error messages.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = null;

        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;

        default:
            // Any other type throws; every caller in this class passes one of the three constants.
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only and every other state count as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * With a title, available artist, album and year are appended in parentheses, separated by
     * commas: title "Song" with artist "A" and album "B" gives "Song (A, B)". Without a title the
     * uri is used. The result is always wrapped in the listening_to text, even for a null item.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // append the available details in parentheses
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum)
                            details += ", " + album;
                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (hasAlbum) {
                        details += album;
                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                // Title is non-empty here, so the text is the title, a space, then the uri.
                if (item.shouldShowUrl())
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                else
                    text = title;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * False without a cache service or with a null or empty name; otherwise the file is checked at
     * the path the service gives.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Moves the service onto newPlaylist while keeping its current track. The index mapping is
     * skipped when the service playlist equals the activity's playlist. A non-matching service
     * playlist leaves the service untouched. The player state is copied either way, and a service
     * with no playlist just receives newPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // check the playlist
                Playlist.ensureLoaded();
                // Compared with the field playlist, which both callers have just set to
                // newPlaylist.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // Returns without switching when the service is on an unrelated playlist, so
                    // another screen's playback is not replaced.
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    // find the service's current track in the new playlist
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // If the service's own index does not point at its current item, that item is
                    // searched in newPlaylist, first as an item and then by uri.
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.itemAt(currentTrack), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentTrack = newPlaylist.indexOf(serviceItem);
                            if (currentTrack == -1)
                                currentTrack = newPlaylist.indexOf(serviceItem.uri);
                        }
                        else
                            currentTrack = -1;
                    }
                    // Not found (-1) leaves newPlaylist's current track as it was.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        // track was found - set the current playlist
                        newPlaylist.setCurrent(currentTrack);
                    }
                }
                // Copied so the adapter shows the service's playing or paused state.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // switch playlist in audio Service
            audioService.setPlaylist(newPlaylist);
            // The error count is reset whenever the service gets a new playlist.
            audioService.errorCount = 0;
        }
    }

    //
    // playback helper methods
    //

    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Fills audioService from the binder, refreshes the UI, reconciles playlists, runs any
        // pending autoplay or load start, and repaints the mode indicators.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes AudioService returns a LocalBinder; serviceReference.get() can
            // yield null, which the checks below allow.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            // Set even if the reference was null, so onStart will not bind again.
            serviceBound = true;

            // update current track info
            updatePlaybackUi();
            // Starts blinking when the service is paused on this playlist.
            if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        // start blinking the current time text
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // pass the playlist to the Audio Service or take over the matching service playlist
            if (playlist != null && audioService != null) {
                // A non-empty service playlist that matches this one replaces the activity's copy.
                // A non-empty one that does not match is left alone, and an empty or missing one
                // receives the activity's playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service's instance keeps its shuffle order and current index, so the
                    // list shows what is actually playing.
                    if (playlist.matches(servicePlaylist)) {
                        // use Service playlist in case shuffles don't match
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setStopAfterCurrent(false);

                        // update playlist in Track List
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    // set service playlist
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setStopAfterCurrent(false);
                }
                // Unlike refreshPlaylistAdapter, this path starts the track without checking
                // whether the service is busy.
                if (autoPlayTrackIndex >= 0) {
                    // start new track
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playlistLoadPending = false;
                }
                else if (playlistLoadPending) {
                    playTrackAt(0);
                    playlistLoadPending = false;
                }
            }

            // update shuffle/repeat modes
            updateShuffleIndicator(getShuffleMode());
            // Saved preferences normally decide; the service's modes count only when preferences
            // are unavailable.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process goes away, not on unbindService; audioService
            // keeps its last value.
            serviceBound = false;
        }
    };


    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // get service
            LocalBinder binder = (LocalBinder) service;
            // Same binder pattern as the playback connection.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // select new cache
            audioCacheService.selectCache("audio_cache.dat");

            // merge any existing old-style cache
            audioCacheService.mergeAndDelete("Audio579770_cache.dat");
            // A new sync task starts on every connect and reconciles cache entries with the
            // current playlist in the background; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio579770.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheListener is dropped with the connection.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Ignores every broadcast while the service is not on this playlist, so another screen's
     * playback does not change this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // check playlist
            if (!isCurrentPlaylistPlaying())
                return;

            // process incoming messages
            if ("com.mivorio.dev872461.app1019693.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlayerState; valueOf throws for null or an unknown
                // name.
                String stateStr = intent.getStringExtra("com.mivorio.dev872461.app1019693.extra.STATE");
                intent.getIntExtra("com.mivorio.dev872461.app1019693.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);

                // update state
                switch (state) {
                // Preparing shows the service's title and the pause button, stops blinking, and
                // zeroes progress and time.
                case Preparing:
                    // update state
                    if (audioService != null)
                        setTrackTitle(audioService.getTrackTitle());
                    updatePlayPauseVisibility(true);

                    // reset timer
                    resetBlinker();

                    // reset progress
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;

                // Playing does a full refresh, which also restarts the once-a-second progress
                // updates.
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseVisibility(true);
                    resetBlinker();
                    break;

                // Paused shows play and starts the blink timer.
                case Paused:
                    updatePlayPauseVisibility(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;

                // seekBar is looked up again because onStop may have nulled it. The title is
                // cleared unless it already shows the no-track text.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    updatePlayPauseVisibility(false);
                    resetBlinker();

                    // clear status text
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                default:
                    break;
                }

                // refresh the Track List
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Refreshed after every state change so rows show the new state.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev872461.app1019693.broadcast.POSITION_CHANGED".equals(action)) {
                // Skipped while seekBar is null, that is after onStop until the next
                // updatePlaybackUi.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev872461.app1019693.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev872461.app1019693.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no-track text. While the service is stopped and the
                // current status is something else, the title is cleared instead: stopped with
                // status "Error" gives "".
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev872461.app1019693.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev872461.app1019693.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev872461.app1019693.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
        }
    }

    /**
     * Applies manager results. LOADED and EXPANDED replace the playlist, NOT_LOADED starts an
     * expansion, and ERROR stops the spinner for failed expansions.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev872461.app1019693.Audio579770.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Must be computed before playlist is replaced below: true when the service has no
                // playlist or matches the old one, and false without a service.
                boolean samePlaylist = (audioService != null ?
                    (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) :
                    false);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist is handed over through the manager's static current-playlist
                // slot; saved modes override the ones it carries.
                Playlist currentPlaylist = Audio579770_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // validate new settings
                    syncServicePlaylist(playlist);

                    // show the playlist
                    refreshPlaylistAdapter();

                    // update shuffle/repeat mode
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // save the new playlist
                    savePlaylist();

                    // possibly switch playlist
                    if (samePlaylist) {
                        // reference playlist
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    // update UI
                    updatePlaybackUi();
                    // Blinks when the service is paused on the new playlist.
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                                // start blinking the current time text
                                if (blinkTimer != null)
                                    blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev872461.app1019693.Audio579770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // request playlist expansion
                requestPlaylistExpansion();
            }
            else if ("com.mivorio.dev872461.app1019693.Audio579770.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same before-replacement check as for LOADED. No save follows, since the
                // expansion request asked the manager to save.
                boolean samePlaylist = (audioService != null ?
                    (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) :
                    false);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio579770_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // validate new settings
                    syncServicePlaylist(playlist);

                    // show the new playlist
                    refreshPlaylistAdapter();

                    // update shuffle/repeat mode
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // possibly switch the playlist
                    if (samePlaylist) {
                        // reference the playlist
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // stop refresh animation
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev872461.app1019693.Audio579770.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus; valueOf throws otherwise.
                String statusName = intent.getStringExtra("com.mivorio.dev872461.app1019693.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                    case ERROR_SAVING:
                        // nothing to do
                        break;

                    case ERROR_LOADING:
                        // nothing to do
                        break;

                    // Only an expansion failure has a spinner to stop; load and save failures
                    // change nothing here.
                    case ERROR_EXPANDING:
                        // stop the refresh animation
                        stopRefreshAnimation();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    //
    // Audio UI update routines
    //

    private void startRefreshAnimation() {
        // start animation
        if (refreshMenuItem != null) {
            // Replaces the refresh item's view with a progress layout. Without the item it only
            // sets startProgressWhenReady, which onCreateOptionsMenu reads.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_progress);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    private void stopRefreshAnimation() {
        // stop animation
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        // Also cancels a deferred request, so a menu built later shows no spinner.
        startProgressWhenReady = false;
    }

    /**
     * Updates the seek bar and current time once and re-posts itself every 1000 ms while the
     * service is playing. The chain ends once playback stops, or when seekBar is null after
     * onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null)
                    return;
                int pos = audioService.getPosition();
                // A position of -1 shows 0:00; ProgressBar clamps the -1 progress to its minimum.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                // check state
                if (audioService.isPlaying()) {
                    // repeat countdown every second
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private void updatePlaybackUi() {
        // The seek bar is looked up fresh each time, since onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without a service or with another playlist playing, the bar is disabled and the UI
            // reset to no track.
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                // set stopped state
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinker();

                // notify data changed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                // check for playing track and media position
                seekBar.setEnabled(true);
                // Duration and position are read only once the player is prepared; before that
                // only progress is zeroed.
                if (audioService.isPrepared()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The title is replaced only when the view was dropped, no status exists, or
                    // it shows no-track, so an error or now-playing text stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows 0:00 as total time.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second progress chain.
                    if (audioService.isPlaying()) {
                        // set a timer to update the progress
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    // set default track/progress info
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only when this playlist is the service's; the time
                // text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // user control
                        if (fromUser && audioService != null) {
                            // update player state
                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // update play/pause indicator
                updatePlayPauseVisibility(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to load the saved file no older than maxAge; the receiver handles both
     * PLAYLIST_LOADED and PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev872461.app1019693.Audio579770.PlaylistManager.action.LOAD",
                null, this, Audio579770_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev872461.app1019693.PlaylistManager.extra.FILENAME", "Audio579770_playlist.json");
        intent.putExtra("com.mivorio.dev872461.app1019693.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE request so the
     * service can read it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev872461.app1019693.Audio579770.PlaylistManager.action.SAVE",
                null, this, Audio579770_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev872461.app1019693.PlaylistManager.extra.FILENAME", "Audio579770_playlist.json");
        // playlist may still be null here if nothing has been loaded.
        Audio579770_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Pause shows only when active and this playlist is the service's; active true with another
     * playlist playing still shows play.
     */
    private void updatePlayPauseVisibility(boolean active) {
        boolean showPause;

        // check if the service is still here
        if (active && isCurrentPlaylistPlaying())
            showPause = true;
        else
            showPause = false;

        // update play control
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // Exactly one of the two buttons is visible at a time.
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SEQUENTIAL and any unknown mode reset the icon and use inactiveColor; SHUFFLE keeps the icon
     * and uses accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // set the color
            switch (shuffle) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * OFF shows the plain icon in inactiveColor; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain one, both in accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator == null)
            return;

        // set the image and color
        switch (repeat) {
        case OFF:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;

        case ONE_TRACK:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;

        case ALL_TRACKS:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;

        default:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is created once and reused; each call sets its text and shows it again.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    /**
     * The view is looked up once and cached; a missing view is skipped.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * statusText is kept even when the view is missing, because it is saved across recreation and
     * compared with the no-track text elsewhere.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    private void resetBlinker() {
        // reset timer
        if (blinkTimer != null && currentTimeView != null) {
            // Stops the timer and forces the time visible; if the time view has never been looked
            // up, the timer is left running.
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //
    // playback controls
    //

    @Override
    public void onClick(View view) {
        // process button press
        if (view == null) return;
        // Buttons are told apart by view id; a null view is ignored.
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // prepare to start at current position
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;

                // start audio service
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
                // The playlist's current index is sent as returned, including -1 when there is
                // none; track 0 is used only when there is no playlist.
                int currentTrack = 0;
                if (playlist != null)
                    currentTrack = playlist.getCurrentIndex();
                playIntent.putExtra("com.mivorio.dev872461.app1019693.extra.TRACK_INDEX", currentTrack);
                playIntent.putExtra("com.mivorio.dev872461.app1019693.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getAudioEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            // Pause and stop only need a bound service; they act on whatever it is playing.
            if (audioService != null) {
                // send pause desired state to audio service
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                // send stop desired state to audio service
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            // When the service is on this playlist, it changes track; otherwise only the
            // activity's playlist index moves and the list is refreshed to show it.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                // MANUAL tells the playlist that a user action caused the advance.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (viewId == R.id.indicator_shuffle) {
            // shuffle status - popup text, set player status
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast saying which.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (viewId == R.id.indicator_repeat) {
            // repeat status - popup text, set player status
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, with a toast for each.
            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    //
    // Data
    //

    int appNameResId = -1;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private StreamType playerType = StreamType.STREAM;
    /**
     * Set by cacheConnection and cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Reconciles cache entries with the playlist and the service's state. It returns true when any
     * entry changed, so onPostExecute refreshes the list. It reads the activity's fields from its
     * background thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        /**
         * Assigned by cacheConnection before execute.
         */
        Audio579770 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            // A null playlist or a missing cache service makes the task report no change.
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;

            // cache files in Playlist
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Read once per run, so a settings change takes effect on the next sync.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();
                // With a service, playing state is reconciled too; without one, only the
                // cached-file state below.
                if (activity.audioService != null) {
                    // get service playlist and current track
                    boolean playlistActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem item;
                    // When this playlist is not the service's, items are compared against
                    // AudioItem.empty() rather than the service's current item.
                    if (!playlistActive)
                        item = AudioItem.empty();
                    else
                        item = activity.audioService.getCurrentItem();
                    int size = activity.playlist.size();
                    // Stops early once cancelled.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        // get the playlist item
                        AudioItem playlistItem = activity.playlist.itemAt(i);
                        if (playlistItem == null)
                            continue;

                        String uri = playlistItem.uri;
                        boolean isCurrentTrack = playlistItem.isSameAs(item);

                        // adjust updated status
                        if (activity.audioCacheService.hasEntry(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A pinned entry loses its cached mark when caching is off or its file
                            // is gone. A downloaded entry becomes cached if its file exists,
                            // otherwise it is reset to NONE.
                            if (cacheItem.pinned) {
                                if (!cacheEnabled ||
                                        !activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setCached(uri, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setCached(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }

                            // start file download
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued remote, non-live entries are sent to the download queue only
                            // when auto-download is on.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (playlistItem.isRemote() && !playlistItem.type.isLive()) {
                                    activity.audioCacheService.queueDownload(playlistItem.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark left on any track but the service's
                                // current one is turned into STOPPED.
                                if (!playlistActive || !isCurrentTrack) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }

                        // adjust playing state
                        if (playlistActive && isCurrentTrack) {
                            // The current track gets STREAMING, PLAYING or PAUSED from the
                            // service. Any other service state changes nothing and skips the
                            // result flag.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                            }
                            else
                                continue;
                            result = true;
                        }
                    }
                }
                else {
                    // Without a service only the pinned and downloaded rules apply; no downloads
                    // start and no playing state changes.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        // get the playlist item
                        AudioItem playlistItem = activity.playlist.itemAt(i);
                        if (playlistItem == null)
                            continue;

                        String uri = playlistItem.uri;

                        // adjust updated status
                        if (activity.audioCacheService.hasEntry(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.pinned) {
                                if (!cacheEnabled ||
                                        !activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setCached(uri, false);
                                    result = true;
                                }
                                else
                                    continue;
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setCached(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }

                                result = true;
                            }
                            else
                                continue;
                        }
                    }
                }
            }

            // return result
            return result;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * The list is refreshed only for a run that changed something, was not cancelled, and
         * while the list view still exists.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // check if a cancel was requested
            if (!isCancelled() && result && activity.recyclerView != null) {
                // reload track list
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private static boolean defaultFlag = true;
}
