/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a field and
 * in SharedPreferences, so other components can poll progress through the static read helpers
 * without binding. A successful load or expand replaces the static currentPlaylist, which later
 * expand and save requests use as their input. An expand therefore needs a playlist already in
 * place, from a prior load or from setCurrentPlaylist. Cancel requests act on the main thread in
 * onStartCommand, setting flags and loader state that the worker checks after each long step.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio579770_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name starts with this prefix, so getActionPrefix lets receivers
     * match them.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev872461.app1019693.Audio579770.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev872461.app1019693.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev872461.app1019693.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev872461.app1019693.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev872461.app1019693.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev872461.app1019693.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev872461.app1019693.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev872461.app1019693.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev872461.app1019693.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = "com.mivorio.dev872461.app1019693.PlaylistManager.extra.STATUS";

    /**
     * The prefix without its trailing dot, used as the SharedPreferences file name for the
     * persisted status.
     */
    private static final String STATUS_PREFS = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String STATUS_PREF = "STATUS";

    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives each service instance and is shared with callers of the static
     * accessors; volatile because those callers may run on other threads.
     */
    private static volatile Playlist currentPlaylist = null;

    /**
     * Sent as EXTRA_STATUS in error and not-loaded broadcasts, so the last setStatus before a
     * broadcast decides the reason receivers see.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread. Nothing in this
     * class resets it, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Kept in a field so a cancel arriving on the main thread can mark the active loader.
     * savePlaylist reuses it for writing.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Audio579770_PlaylistManager() {
        super("Audio579770_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running, playlistLoader holds the saving loader, so it is not marked
        // cancelled here.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            // interrupt any playlistLoader that is running
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            // abort any running expander
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs before the intent is queued, so a cancel takes effect even while
            // an earlier intent is still inside onHandleIntent. The queued cancel intent itself
            // does nothing later.
            if (ACTION_CANCEL.equals(action)) {
                // request cancellation of service
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent. A value of 0, as
                // createLoadIntent sends, turns the age check in loadPlaylist off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // do loading
                Playlist playlist = null;
                // A null or empty filename ends the request with ERROR_LOADING and an error
                // broadcast that has no filename extra.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A cancelled loader leaves the status at LOADING, so cancellation is detected
                // here and turned into CANCELLED_LOADING.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    // load/expand operation has been cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // broadcast success after playlist is loaded
                    if (playlist == null) {
                        // unable to load playlist
                        Intent result = new Intent();
                        // The status set by loadPlaylist gives the reason, such as NOT_FOUND,
                        // STALE or ERROR_LOADING, and is sent so receivers can tell these cases
                        // apart.
                        result.setAction(BROADCAST_NOT_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra(EXTRA_STATUS, status.name());
                        result.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(result);
                    }
                    else if (playlist != null) {
                        Intent result = new Intent();
                        result.setAction(BROADCAST_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only on a successful, uncancelled load.
                        currentPlaylist = playlist;
                        result.putExtra(EXTRA_FILENAME, filename);
                        result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(result);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Reads the static field once, so a concurrent setCurrentPlaylist cannot change
                // the source partway through the expansion.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    // nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = sourcePlaylist.id;
                // Missing resource ids default to 0 and are passed straight to getStringArray.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    // the expand operation has been cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                }
                else if (sourcePlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {

                        // do expansion
                        playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                        if (playlistExpander != null) {
                            final String[] filenames = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the source's id, title and metadata;
                            // only its tracks come from the four resource arrays.
                            playlistExpander.description = sourcePlaylist.description;
                            playlistExpander.imageName = sourcePlaylist.imageName;
                            playlistExpander.author = sourcePlaylist.author;
                            playlistExpander.settings = sourcePlaylist.settings;
                            // The four arrays are handed over together as parallel lists, one
                            // entry per track in each.
                            playlist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after build, because a cancel may arrive while the tracks are being
                // added.
                if ((playlistExpander != null && playlistExpander.isCancelled())) {
                    // expand operation has been cancelled by the user
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before the broadcast goes out and before any save
                        // starts.
                        AudioService.onPlaylistExpanded(playlist);

                        // broadcast success after playlist is expanded
                        if (playlist != null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(result);
                        }

                        if (saveAfterExpanding) {
                            // Runs on this same worker thread, so the status moves from EXPANDED
                            // to SAVING and then to SAVED or ERROR_SAVING within this request.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current at this moment; a null playlist or filename
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        // Replaces any earlier loader, so a later cancel marks only this one.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // get current time
                final long loadStart = System.currentTimeMillis();

                // note loadStart must be set before load() is called
                playlistLoader.load(this, filename);
                // A cancel leaves the status as LOADING here; the caller checks for cancellation.
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    // the user has cancelled the operation or killed the service, or the file
                    // is unreadable
                    if (playlistLoader.isFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else {
                    // check how old the playlist is
                    final long ageMillis = loadStart - playlistLoader.timestamp;
                    // A negative age, meaning a timestamp later than loadStart, also counts as
                    // stale. With maxAgeMillis at one day (86,400,000), a timestamp two days old
                    // gives an age of 172,800,000, which is larger, so the result is STALE. With
                    // maxAgeMillis at 0 the check is skipped and the playlist is used.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        // playlist is too stale so don't use it
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // we are ready to use the playlist
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass; it gets its own NOT_FOUND
                // status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                // if we catch an exception it means playlist wasn't loaded
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // can't save if caller didn't give us a filename
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wraps the playlist for writing and takes the field's place, so cancel
            // requests act on the save.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // A saved broadcast goes out only after save returns without an IOException.
                    broadcastSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    // playlist wasn't saved
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else {
            // can't save if caller didn't give us a filename
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus value) {
        status = value;
        // Every status change is also written to preferences, so readStatus in other components
        // sees it.
        writeStatus(STATUS_PREF, value);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the stored status is in place before this worker
                // step moves on or broadcasts.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF)) {
            // Gives UNKNOWN when the key has never been written. Otherwise it returns the last
            // status this service stored, even one left over from an earlier run.
            value = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }

        return value;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        // Reports the persisted status, not the live field, so callers need no reference to a
        // running service.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio579770_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // ignore playlist age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent result = new Intent();
        result.setAction(BROADCAST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(result);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is always sent; the filename and playlist id are added only when known.
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(result);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
