/*
 * Loads a playlist from a file, expands it with tracks from string-array resources, and saves it,
 * one request at a time on the IntentService worker thread. Results go out as in-process local
 * broadcasts carrying the filename, playlist id or status name. The last playlist loaded or
 * expanded sits in a static field other classes can read, and each status change is written to
 * shared preferences so other components can poll it through readStatus and the busy helpers. A
 * CANCEL intent is caught in onStartCommand on the main thread, so it can flag and stop the job
 * already running.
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

public class Audio579747_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts use this prefix; the extra keys below use a different, shorter
	 * prefix, so match them only through their constants.
	 */
	public static String getActionPrefix() { return "com.mivorio.dev872461.app1019693.Audio579747.PlaylistManager."; }

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev872461.app1019693.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev872461.app1019693.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev872461.app1019693.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev872461.app1019693.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev872461.app1019693.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev872461.app1019693.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev872461.app1019693.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev872461.app1019693.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev872461.app1019693.PlaylistManager.extra.STATUS";
	
	/**
	 * Preferences file holding just the status under PREF_STATUS, written by every setStatus call
	 * and read by the static helpers from any context.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev872461.app1019693.Audio579747.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it on success and SAVE
	 * writes whatever it holds.
	 */
	private static volatile Playlist currentPlaylist = null;
	/**
	 * Kept in a field so onStartCommand and onDestroy on the main thread can cancel the work
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Set only by a CANCEL intent and never cleared once set.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirrors the persisted value; broadcastError sends its name, so the status must be set before
	 * broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio579747_PlaylistManager() {
		super("Audio579747_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader holds the playlist being written, so it is not cancelled here;
		// the expander is cancelled in either case.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			
			// Caught here because onHandleIntent handles intents one by one, so a CANCEL there
			// would wait behind the job it must stop.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if(expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued and later reaches onHandleIntent, whose branch for it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();

			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
				// turns the age check off.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

					// Checked after loading, so a cancel reports CANCELLED_LOADING even when a
					// playlist came back; an expander cancelled earlier counts too.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					} else if(loadedPlaylist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(broadcast);
					} else {
						if(loadedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before the broadcast is sent, so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = loadedPlaylist;

							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Read once into a local so a later setCurrentPlaylist cannot swap the playlist in
				// the middle of this request.
				Playlist playlist = currentPlaylist;

				if(playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				} else {
					String playlistId = playlist.id;

					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// Saving needs the extra set to true and a non-empty filename; a null filename
					// passes here and savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = 
							!"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					// A cancel already flagged returns at once with CANCELLED_EXPANDING and builds
					// nothing.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlist.id);

						expandedPlaylist = null;
						return;
					} else if(playlist == null) {
						expandedPlaylist = null;
					} else {
						Resources resources = getResources();

						if(resources == null) {
							expandedPlaylist = null;
						} else {
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							
							if(expander == null) {
								expandedPlaylist = null;
							} else {
								String[] filesList = resources.getStringArray(filesResourceId);
								String[] titlesList = resources.getStringArray(titlesResourceId);
								String[] descriptionsList = resources.getStringArray(descriptionsResourceId);
								String[] trackTypesList = resources.getStringArray(trackTypesResourceId);
								
								// The result keeps the original's options, settings, extras and
								// metadata, with tracks added from the four resource arrays.
								expander.options = playlist.options;
								expander.settings = playlist.settings;
								expander.extras = playlist.extras;
								expander.metadata = playlist.metadata;
								
								expandedPlaylist = expander.addTracks(filesList, titlesList, descriptionsList, trackTypesList).build();
							}
						}
					}

					// A cancel during addTracks or build wins over whatever the builder returned.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					} else if(expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the expanded playlist. currentPlaylist is replaced
						// below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if(expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = expandedPlaylist;

							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcastManager.sendBroadcast(broadcast);
						}

						// Runs on the same worker thread after the EXPANDED broadcast, moving the
						// status on to SAVING and then SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns null when the load is cancelled, failed, stale, missing or unreadable. Status is set
	 * for all but a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		try {
			Playlist loadedPlaylist = null;

			loader = new Playlist.PlaylistLoader();

			if(loader != null) {
				// Time is taken before loading, so the time spent reading the file does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				if(loader.isCancelled() || loader.isFailed()) {
					if(loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					loadedPlaylist = null;
				} else {
					long playlistAgeMillisecs = now - loader.timestamp;

					// A max age of 0 or less skips the check; otherwise a future timestamp
					// (negative age) or one older than the limit is stale, so with a one-day limit
					// a 25-hour-old file gives STALE and null.
					if(maxAgeMillisecs > 0L && (playlistAgeMillisecs < 0L || playlistAgeMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);

						loadedPlaylist = null;
					} else {
						loadedPlaylist = loader.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService hears of the playlist here, ahead of the cancel check in
						// onHandleIntent.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			}

			return loadedPlaylist;
		} catch(FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);

			return null;
		} catch(IOException e) {
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_LOADING);

			return null;

		}
	}
		
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			// Status is SAVING while this loader runs, so onDestroy does not cancel it.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if(loader == null) {
				return;
			} else {
				try {
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);

					broadcastSaved(filename);					
				} catch (IOException e) {
					e.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);

					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Each change is stored with commit, which writes synchronously, so readStatus elsewhere sees
	 * it once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, this.status);
	}
	
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if(editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}		
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet; a stored name matching no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if(prefs != null && prefs.contains(PREF_STATUS)) {
			String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as busy here and in isBusySaving, since an expand can go on to save.
	 */
	static boolean isBusyLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isBusySaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the stale check, so the file loads however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio579747_PlaylistManager.ACTION_LOAD, null, context, Audio579747_PlaylistManager.class);

		intent.putExtra(Audio579747_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio579747_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcast);		
	}

	/**
	 * Filename and playlist id are added only when not null; receivers get the status name either
	 * way.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());

		if(filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}

		if(playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}
}
