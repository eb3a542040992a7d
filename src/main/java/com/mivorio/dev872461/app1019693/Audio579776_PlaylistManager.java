/*
 * Runs playlist loading, expanding and saving as queued requests on the IntentService worker
 * thread, and reports each outcome as a local broadcast. The current playlist lives in a static
 * field: a successful load or expand replaces it, and a save writes it to a file. An expand
 * therefore needs an earlier load or a call to setSharedPlaylist, or it fails at once. Each step
 * records a status in memory and in private shared preferences, so the static query methods can
 * report progress without a reference to the running service. A cancel request is acted on as soon
 * as it arrives, so a request already under way on the worker ends as cancelled.
 */
package com.mivorio.dev872461.app1019693;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev872461.app1019693.Playlist.PlaylistBuilder;
import com.mivorio.dev872461.app1019693.Playlist.PlaylistLoader;
import com.mivorio.dev872461.app1019693.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio579776_PlaylistManager
    extends IntentService {
    /**
     * Action names are prefixed with the package path so that they cannot match actions from other
     * components.
     */
    private static final String ACTION_PREFIX =
        "com.mivorio.dev872461.app1019693.Audio579776.PlaylistManager.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Outcome broadcasts are sent through LocalBroadcastManager, so only receivers registered in
     * this app's process get them.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String EXTRA_PREFIX = "com.mivorio.dev872461.app1019693.PlaylistManager.extra.";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String PREFS_NAME =
        "com.mivorio.dev872461.app1019693.Audio579776.PlaylistManager";

    /**
     * Static so other components can read the playlist without binding to the service; volatile
     * because the worker thread writes it while other threads read it through the accessors.
     */
    private static volatile Playlist sharedPlaylist;
    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy cancel these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder playlistExpander;
    /**
     * Set only by a cancel request; onHandleIntent checks it to end a load or expand as cancelled.
     */
    private volatile boolean cancelled;

    public Audio579776_PlaylistManager() {
        super("Audio579776_PlaylistManager");
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader created by savePlaylist is left alone while the status is SAVING, so destroying
        // the service does not mark a save in progress as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // a queued request is still being processed on the worker thread. The cancel intent is
        // still passed to super and queued, but onHandleIntent matches no branch for it and does
        // nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Load outcomes: a playlist gives PLAYLIST_LOADED; a null result (stale, missing or
            // failed file) gives PLAYLIST_NOT_LOADED with the status set by loadPlaylist; a cancel
            // gives ERROR with CANCELLED_LOADING; a null or empty filename gives ERROR with
            // ERROR_LOADING.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra a saved playlist older than one day is rejected as stale;
                // buildLoadIntent sends 0 to accept any age.
                final long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loading finishes, so a playlist loaded just
                    // before a cancel arrived is discarded instead of broadcast.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                        && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast is sent, so
                            // receivers that call getSharedPlaylist get the new playlist.
                            sharedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding rebuilds the shared playlist with the tracks named in four
                // string-array resources, keeping its id, title, description, category, author and
                // image name.
                Playlist bundledPlaylist = sharedPlaylist;
                Playlist playlist;
                if (bundledPlaylist != null) {
                    final String playlistId = bundledPlaylist.id;
                    playlist = null;
                    // An absent resource extra gives 0, which is not a valid resource id, so
                    // callers must supply all four ids for the getStringArray calls below.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so a request with the save
                    // flag and no filename still tries to save, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        !"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, bundledPlaylist.id);
                        return;
                    } else if (bundledPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            playlistExpander = new PlaylistBuilder(bundledPlaylist.id,
                                bundledPlaylist.title);
                            if (playlistExpander != null) {
                                final String[] filePaths =
                                    resources.getStringArray(filesResId);
                                final String[] titles =
                                    resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                                final String[] trackTypeReferences =
                                    resources.getStringArray(trackTypesResId);
                                final PlaylistBuilder expander = playlistExpander;
                                expander.description = bundledPlaylist.description;
                                expander.category = bundledPlaylist.category;
                                expander.author = bundledPlaylist.author;
                                expander.imageName = bundledPlaylist.imageName;
                                playlist = expander.addTracks(filePaths, titles, descriptions,
                                    trackTypeReferences).build();
                            }
                        }
                    }
                    // A cancel that arrived during the build is checked before the built playlist
                    // is used, so the old shared playlist stays in place.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told of the expanded playlist before the shared field is
                        // replaced and before the broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save happens after the EXPANDED broadcast, so listeners hear of the
                        // expansion first and get a separate SAVED or ERROR broadcast later.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                // Reached only when no shared playlist exists; the error broadcast then carries
                // neither a filename nor a playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Saves whatever the shared playlist holds when the request runs; if it is null,
            // savePlaylist reports ERROR_SAVING.
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sharedPlaylist, filename);
            }
        }
    }

    /**
     * Returns a playlist only when the file loads without cancellation or failure and is fresh
     * enough; otherwise it returns null and the status tells why, one of STALE, NOT_FOUND or
     * ERROR_LOADING. The result is stored in the loader field so that a cancel can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age does not include load time.
                // Example: max age 86,400,000 ms and a file saved 90,000,000 ms before this gives
                // STALE; an age below 0 (a timestamp after now) is also STALE.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load that did not fail changes no status here; onHandleIntent sees
                // the cancel and sets CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age = now - loader.timestamp;
                    // A non-positive max age accepts the saved playlist regardless of its age
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is a subclass, which
                // keeps NOT_FOUND separate from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and falls through to
     * ERROR_SAVING with an error broadcast. The new loader replaces the loader field, which
     * onDestroy leaves alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // SAVED is set before the broadcast so that its receivers reading the stored
                // status see SAVED.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change is written to preferences as well as to the field, so a reader in
     * another component sees the same sequence of states.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS, status);
    }

    private static final String STATUS = "STATUS";
    private void persistStatus(String key, PlaylistStatus status) {
        final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is on disk before the next
                // step of the request runs.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. The stored string is always written by
     * persistStatus from name(), so valueOf maps it back to the same constant.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus restoredStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
            final String statusValue = sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            restoredStatus = PlaylistStatus.valueOf(statusValue);
        }
        return restoredStatus;
    }

    /**
     * These queries read the last persisted status rather than a live instance, so they work from
     * any component holding a context, even when the service is not running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the saved file whatever its timestamp.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio579776_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Every error broadcast carries the current status name so receivers can tell cancelled,
     * failed and stale cases apart; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
