/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports their outcomes as local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can query progress through
 * the static getStatus helpers even while the service is stopped. The static currentPlaylist is
 * the playlist shared with the rest of the process: loading or expanding replaces it just before
 * the success broadcast, and expanding and saving read from it. Cancel requests arrive through
 * onStartCommand on the main thread, and the worker sees them through the cancelled flag and the
 * loader and builder states.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio579753_PlaylistManager extends IntentService {

	/**
	 * The loader also serves as the saver: savePlaylist replaces it with a loader built around the
	 * playlist being written, which is why onDestroy checks the status before cancelling it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Builder for the expand action, kept in a field so onDestroy and a cancel request on the main
	 * thread can stop it while the worker is building.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only ever set to true, so for the rest of this service instance later load results are
	 * reported as cancelled and expand requests stop before building.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because the worker thread writes it while the main thread reads it in onDestroy;
	 * setStatus also mirrors it into preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so other classes in the process can read the latest loaded or expanded playlist
	 * through getCurrentPlaylist without binding to this service.
	 */
	private static volatile Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio579753_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio579753_PlaylistManager() {
		super("Audio579753_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every send helper depends on this being set before any intent is handled; the broadcasts
		// it sends stay inside the app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone because, while saving, loader holds the save job; other
		// pending or running loads are marked cancelled so the worker's checks see it.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if(intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here on the main thread because onHandleIntent runs queued intents
			// one by one and would only reach this one after the current task finished. The intent
			// is still passed to super below, so it is queued and later ignored in onHandleIntent.
			if (CANCEL_ALL_TASKS_ACTION.equals(action)) {
				// Cancel currently executing tasks
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels the loader and builder
				// again if they are still pending or running.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) {
			// Do nothing
		} else {
			final String action = intent.getAction();
			if (LOAD_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// The default is DAY_IN_MILLIS, which is 86,400,000 ms or 24 hours. It only applies
				// when the extra is missing.
				final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DateUtils.DAY_IN_MILLIS);

				// A null or empty filename fails at once with ERROR_LOADING and no file access.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked after loading returns, so a cancel that arrives
					// mid-load turns any result, even a loaded playlist, into CANCELLED_LOADING. A
					// cancelled builder left over from an earlier expand also counts here.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (playlist != null) {
						sendPlaylistLoadedBroadcast(playlist, filename);
					} else {
						// A null playlist with no cancel means loadPlaylist left status at
						// NOT_FOUND, STALE or ERROR_LOADING, and that name goes out in
						// STATUS_EXTRA.
						sendPlaylistNotLoadedBroadcast(filename);
					}
				}
			} else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding adds tracks to the shared currentPlaylist, so it fails with
				// ERROR_EXPANDING when no playlist is held yet.
				final Playlist existingPlaylist = currentPlaylist;
				if(existingPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				} else {
					Playlist playlist = null;
					final String existingPlaylistId = existingPlaylist.id;
					
					// Each id names a string array resource; a missing extra gives 0.
					final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					final String filename = intent.getStringExtra(FILENAME_EXTRA);
					boolean save = false;
					// The save flag is read only when filename is not the empty string. For
					// example, filename "" keeps save false, so the expanded playlist is not
					// written.
					if(!"".equals(filename)) {
						save = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					}
					
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, existingPlaylist.id);
						return;
					} else {
						if (existingPlaylist != null) {
							final Resources resources = getResources();
							if(resources != null) {
								// The builder starts from the existing id and title, copies
								// author, image, album and category below, and addTracks then
								// receives the four resource arrays.
								expander = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.title);
								if(expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									
									expander.author = existingPlaylist.author;
									expander.imageName = existingPlaylist.imageName;
									expander.album = existingPlaylist.album;
									expander.category = existingPlaylist.category;
									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// A cancel that reached the builder while it ran takes precedence over any
					// playlist it produced.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, existingPlaylistId);
					} else {
						if(playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if(existingPlaylist != null) {
								// AudioService is given the expanded playlist. The broadcast that
								// follows replaces currentPlaylist.
								AudioService.onPlaylistExpanded(playlist);
							}
							if(playlist != null) {
								sendPlaylistExpandedBroadcast(playlist);
							}
							
							// Saving runs on the same worker after the expanded broadcast, so
							// receivers learn of the expansion before the file is written; a
							// failed save sends its own ERROR broadcast.
							if(save) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, existingPlaylistId);
						}
					}
				}
			} else if (SAVE_PLAYLIST_ACTION.equals(action)) {
				// Saves whatever currentPlaylist holds at this moment; a null playlist or a
				// missing filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(currentPlaylist, filename);
			} else if (CANCEL_ALL_TASKS_ACTION.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	/**
	 * Loads the file through a new loader, kept in the field so cancel requests can reach it, and
	 * returns a playlist only when the load was neither cancelled nor failed and the data is not
	 * too old. Status ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING, or stays unchanged when
	 * the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The time is taken before loading, so a slow read does not add to the measured
				// age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.isFailed()) {
					final long age = now - loader.timestamp;
					// A maximum age of 0 or less turns the check off, as createLoadIntent does.
					// Example: with the one-day default and a timestamp two days old, age is
					// 172,800,000 ms, above 86,400,000, so the result is STALE and null is
					// returned. A negative age, meaning a timestamp in the future, is also treated
					// as stale.
					if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						// Too old
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of a fresh playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if(loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Writes the playlist through a loader wrapped around it and sends PLAYLIST_SAVED on success.
	 * Every other outcome, including a null playlist, a null or empty filename or an IOException,
	 * ends with ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if(playlist == null || filename == null || "".equals(filename)) {
			// Do nothing
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Once assigned, onDestroy will not cancel this job while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			} else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if(! success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}
	
	private void sendPlaylistLoadedBroadcast(Playlist playlist, String filename) {
		if(playlist != null) {
			// Send a broadcast intent with the status of the async task
			final Intent i = new Intent();
			i.setAction(BROADCAST_PREFIX + BROADCAST_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is replaced before sending, so receivers that call
			// getCurrentPlaylist see the new playlist.
			currentPlaylist = playlist;
			i.putExtra(FILENAME_EXTRA, filename);
			i.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}
	
	private void sendPlaylistNotLoadedBroadcast(String filename) {
		// Send a broadcast intent with the status of the async task
		final Intent i = new Intent();
		i.setAction(BROADCAST_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name gives the reason, such as STALE or NOT_FOUND, set earlier in
		// loadPlaylist.
		i.putExtra(STATUS_EXTRA, status.name());
		i.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void sendPlaylistExpandedBroadcast(Playlist playlist) {
		if(playlist != null) {
			// Send a broadcast intent with the status of the async task
			final Intent i = new Intent();
			i.setAction(BROADCAST_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaced before sending for the same reason as in the loaded broadcast.
			currentPlaylist = playlist;
			i.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}
	
	private void sendSavedBroadcast(String filename) {

		final Intent i = new Intent();
		i.setAction(BROADCAST_PREFIX + BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	private void sendErrorBroadcast(String filename, String playlistId) {

		final Intent i = new Intent();
		i.setAction(BROADCAST_PREFIX + BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is always sent; filename and playlist id are added only when not null,
		// so receivers must treat both as optional.
		i.putExtra(STATUS_EXTRA, status.name());
		if(filename != null) {
			i.putExtra(FILENAME_EXTRA, filename);
		}
		if(playlistId != null) {
			i.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Each change is stored with a synchronous commit, so getStatus in another component sees it
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(STATUS_PREF, status);
	}

	private void saveStatusPref(String key, PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences(PLAYLISTMGR_PREFS, MODE_PRIVATE);
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				// Stored as the enum name, which getStatus parses back with valueOf.
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until the service has stored a status. valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PLAYLISTMGR_PREFS, MODE_PRIVATE);
		if(prefs != null && prefs.contains(STATUS_PREF)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Load intents made here send a maximum age of 0, which turns off the staleness check, so a
	 * saved playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, context, Audio579753_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}
	
	private static final String PLAYLISTMGR_PREFS = "com.mivorio.dev872461.app1019693.Audio579753.PlaylistManager";
	private static final String PARAMS_PREFIX = "com.mivorio.dev872461.app1019693.PlaylistManager";
	/**
	 * Actions are ACTION_PREFIX plus "action.X", and broadcasts are BROADCAST_PREFIX plus a name,
	 * such as BROADCAST_PREFIX + "ERROR" for failures; extras use the separate PARAMS_PREFIX.
	 */
	public static final String ACTION_PREFIX = "com.mivorio.dev872461.app1019693.Audio579753.PlaylistManager" + ".";
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String LOAD_PLAYLIST_ACTION = ACTION_PREFIX + "action.LOAD";
	public static final String EXPAND_PLAYLIST_ACTION = ACTION_PREFIX + "action.EXPAND";
	public static final String SAVE_PLAYLIST_ACTION = ACTION_PREFIX + "action.SAVE";
	public static final String CANCEL_ALL_TASKS_ACTION = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "ERROR";
	private static final String STATUS_PREF = "STATUS";
	public static final String FILENAME_EXTRA = PARAMS_PREFIX + ".extra.FILENAME";
	public static final String PLAYLIST_ID_EXTRA = PARAMS_PREFIX + ".extra.PLAYLIST_ID";
	public static final String STATUS_EXTRA = PARAMS_PREFIX + ".extra.STATUS";
	public static final String FILES_RES_ID_EXTRA = PARAMS_PREFIX + ".extra.FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = PARAMS_PREFIX + ".extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = PARAMS_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = PARAMS_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = PARAMS_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	public static final String MAX_AGE_MILLISECS_EXTRA = PARAMS_PREFIX + ".extra.MAX_AGE_MILLISECS";
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
