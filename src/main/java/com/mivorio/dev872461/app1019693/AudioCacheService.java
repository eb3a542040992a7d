/*
 * Keeps an in-memory map of cached audio items for one named cache file and drives separate worker
 * services that download audio, save and load that map, and update maps of caches that are not
 * active. Requests arrive as start-command intents or as direct calls from bound clients; worker
 * results come back as local broadcasts, which four inner receivers turn into item state changes
 * and service-level broadcasts. The static cacheRegistry holds maps by file name so they can be
 * found with findCache. savingFileName and loadingFileName block a second save or load of the same
 * file while one is running, and a finished save starts any load waiting in pendingLoadName. Each
 * started download bumps activeDownloads and shows the foreground notification; when the count
 * drops to zero the map is saved if it changed since the last save and the notification is
 * removed.
 */
package com.mivorio.dev872461.app1019693;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Started and bound service; outside code reaches it either through AUDIOCACHE_ACTION_* intents or
 * through the public methods on the bound instance.
 */
public class AudioCacheService
		extends Service implements AudioCacheListener {

	/**
	 * The system creates services through a public no-argument constructor; all setup happens in
	 * onCreate.
	 */
	public AudioCacheService() {
	}

	/**
	 * Name of the active cache file. Empty means no cache has been selected yet, which selectCache
	 * treats as the case where the current items are carried over into the first cache chosen.
	 */
	private String currentFileName = "";


	/**
	 * Stamped by cacheStatusListener on every item state change and after a load or merge
	 * completes; compared with lastSaveTime in isDirty.
	 */
	private long lastChangeTime;
	/**
	 * Set only when the saver reports SAVED for the file in savingFileName, so a cancelled or
	 * failed save leaves the map dirty.
	 */
	private long lastSaveTime;

	/**
	 * Number of downloads counted toward the foreground notification. startForegroundNotification
	 * adds one per started download; the receivers subtract one per finished pending URI and clamp
	 * at zero, and reaching zero saves if dirty and stops the foreground state.
	 */
	private int activeDownloads;
	/**
	 * Name of a cache to load once the running save finishes; the saver receiver loads and clears
	 * it on SAVED, CANCELLED or ERROR, and loadCache clears it when it starts that same name.
	 */
	private String pendingLoadName = "";
	/**
	 * URIs with a download in flight. Created lazily and set back to null once emptied, so null
	 * and empty both mean nothing is pending.
	 */
	private Set<String> pendingDownloads;
	/**
	 * File currently being saved, or empty when idle. startSaver drops a request for this same
	 * name, and the saver receiver ignores results for any other name.
	 */
	private String savingFileName;
	/**
	 * File currently being loaded, or empty when idle; loadCache skips a request for this same
	 * name, and CANCELLED, FILE_NOT_FOUND and ERROR results only count when they match it.
	 */
	private String loadingFileName;

	/**
	 * Shared by every instance because it is static; created lazily as a ConcurrentHashMap and
	 * keyed by cache file name. Maps stored here outlive the service, which is why onDestroy
	 * detaches its callbacks from currentCache.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Optional outside listener; cacheStatusListener calls it after broadcasting each change, and
	 * null means nobody is told.
	 */
	private StatusListener statusListener;

	/**
	 * Used both to receive worker results and to send this service's own events; delivery stays
	 * inside the app process.
	 */
	LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		// The broadcast manager must exist before any receiver is registered below, and the
		// channel before any notification is posted.
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager =
				(NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist from Android O on; the id must match the one used in
		// getNotificationBuilder or posted notifications have no channel.
		if (android.os.Build.VERSION.SDK_INT
				>= android.os.Build.VERSION_CODES.O) {
			String CHANNEL_ID = "audio_cache";
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			// Low importance with no lights, vibration or badge and hidden on the lock screen
			// keeps the download progress notification quiet.
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			notificationManager.createNotificationChannel(mChannel);
		}


		// The field initializer normally leaves a map here already; a new one is built only when
		// the field is null or holds the AudioCacheMap.EMPTY instance.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(getMaxCacheSize(), deleteCallback);
		}
		// With this listener attached, every item state change marks the map dirty and is
		// broadcast as STATUS_CHANGE.
		currentCache.statusListener = cacheStatusListener;

		// Each receiver is registered only when its field is null, so it is never registered
		// twice; onDestroy unregisters and nulls all of them.
		if (downloaderReceiver == null) {
			// Covers the five results the downloader broadcasts; FileDownloaderReceiver dispatches
			// on the action.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev872461.app1019693.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev872461.app1019693.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev872461.app1019693.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev872461.app1019693.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev872461.app1019693.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev872461.app1019693.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev872461.app1019693.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev872461.app1019693.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				// No save is in flight yet, so startSaver will accept any name.
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev872461.app1019693.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev872461.app1019693.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.mivorio.dev872461.app1019693.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev872461.app1019693.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFileName = "";
			}
		}

		// AudioCacheUpdater results arrive for downloads that finished for a cache other than the
		// current one.
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev872461.app1019693.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev872461.app1019693.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev872461.app1019693.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}


	}

	/**
	 * True when some item changed after the last confirmed save. Both stamps start at 0, so a
	 * fresh service is clean until the first status change; for example a change at 5000 ms and a
	 * save at 4000 ms make it dirty, and a save at 6000 ms makes it clean again.
	 */
	private boolean isDirty() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Intent actions handled by onStartCommand; START only ensures the service is running with its
	 * receivers registered.
	 */
	public static final String AUDIOCACHE_ACTION_START = "com.mivorio.dev872461.app1019693.AudioCache.action.START";

	public static final String AUDIOCACHE_ACTION_SAVE_CACHE = "com.mivorio.dev872461.app1019693.AudioCache.action.SAVE_CACHE";
	public static final String AUDIOCACHE_ACTION_LOAD_CACHE = "com.mivorio.dev872461.app1019693.AudioCache.action.LOAD_CACHE";
	public static final String AUDIOCACHE_ACTION_SET_ITEM = "com.mivorio.dev872461.app1019693.AudioCache.action.SET_ITEM";
	public static final String AUDIOCACHE_ACTION_DOWNLOAD = "com.mivorio.dev872461.app1019693.AudioCache.action.DOWNLOAD";
	public static final String AUDIOCACHE_ACTION_DELETE = "com.mivorio.dev872461.app1019693.AudioCache.action.DELETE";

	/**
	 * Extra keys read from incoming command intents and written into worker requests.
	 */
	public static final String AUDIOCACHE_EXTRA_FILENAME = "com.mivorio.dev872461.app1019693.extra.FILENAME";
	public static final String AUDIOCACHE_EXTRA_FROM_URI = "com.mivorio.dev872461.app1019693.extra.FROM_URI";
	public static final String AUDIOCACHE_EXTRA_OVERWRITE = "com.mivorio.dev872461.app1019693.extra.OVERWRITE";
	public static final String AUDIOCACHE_EXTRA_AUTOPLAY = "com.mivorio.dev872461.app1019693.extra.AUTOPLAY";
	public static final String AUDIOCACHE_EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev872461.app1019693.extra.AUTOPLAY_INTENT";
	public static final String AUDIOCACHE_EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev872461.app1019693.extra.ONLY_IF_CHANGED";

	/**
	 * Actions of broadcasts this service sends through broadcastManager; each carries
	 * CATEGORY_DEFAULT.
	 */
	public static final String AUDIOCACHE_BROADCAST_DOWNLOADING = "com.mivorio.dev872461.app1019693.AudioCache.broadcast.DOWNLOADING";
	public static final String AUDIOCACHE_BROADCAST_DOWNLOADED = "com.mivorio.dev872461.app1019693.AudioCache.broadcast.DOWNLOADED";
	public static final String AUDIOCACHE_BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev872461.app1019693.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String AUDIOCACHE_BROADCAST_DELETED = "com.mivorio.dev872461.app1019693.AudioCache.broadcast.DELETED";
	public static final String AUDIOCACHE_BROADCAST_CANCELLED = "com.mivorio.dev872461.app1019693.AudioCache.broadcast.CANCELLED";
	public static final String AUDIOCACHE_BROADCAST_LOADED = "com.mivorio.dev872461.app1019693.AudioCache.broadcast.LOADED";
	public static final String AUDIOCACHE_BROADCAST_SAVED = "com.mivorio.dev872461.app1019693.AudioCache.broadcast.SAVED";
	public static final String AUDIOCACHE_BROADCAST_ERROR = "com.mivorio.dev872461.app1019693.AudioCache.broadcast.ERROR";
	public static final String AUDIOCACHE_BROADCAST_STATUS_CHANGE = "com.mivorio.dev872461.app1019693.AudioCache.broadcast.STATUS_CHANGE";
	public static final String AUDIOCACHE_EXTRA_FILE = "com.mivorio.dev872461.app1019693.extra.FILE";
	public static final String AUDIOCACHE_EXTRA_STATUS = "com.mivorio.dev872461.app1019693.extra.STATUS";
	public static final String AUDIOCACHE_EXTRA_ERROR_MESSAGE = "com.mivorio.dev872461.app1019693.extra.ERROR_MESSAGE";
	public static final String AUDIOCACHE_EXTRA_TO_PATH = "com.mivorio.dev872461.app1019693.extra.TO_PATH";

	public static final String AUDIOCACHE_EXTRA_DATA_KEY = "com.mivorio.dev872461.app1019693.extra.KEY";

	/**
	 * These keys share their string with the matching AUDIOCACHE_EXTRA_FROM_URI, TO_PATH and
	 * OVERWRITE keys, so either name reads the same extra; cancelDownload writes the URI under the
	 * AUDIOCACHE name and the downloader receiver reads it under this one.
	 */
	public static final String FILEDOWNLOADER_EXTRA_FROM_URI = "com.mivorio.dev872461.app1019693.extra.FROM_URI";
	public static final String FILEDOWNLOADER_EXTRA_TO_PATH = "com.mivorio.dev872461.app1019693.extra.TO_PATH";
	public static final String FILEDOWNLOADER_EXTRA_ACCEPT_HEADER = "com.mivorio.dev872461.app1019693.extra.ACCEPT_HEADER";
	public static final String AUDIOCACHE_EXTRA_TIMESTAMP = "com.mivorio.dev872461.app1019693.extra.TIMESTAMP";
	public static final String FILEDOWNLOADER_EXTRA_OVERWRITE = "com.mivorio.dev872461.app1019693.extra.OVERWRITE";
	public static final String AUDIOCACHE_EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev872461.app1019693.extra.AUDIO_CACHE_FILENAME";
	public static final String FILEDOWNLOADER_EXTRA_PROGRESS_BYTES = "com.mivorio.dev872461.app1019693.extra.PROGRESS_BYTES";
	public static final String FILEDOWNLOADER_EXTRA_TOTAL_BYTES = "com.mivorio.dev872461.app1019693.extra.TOTAL_BYTES";
	public static final String AUDIOCACHE_EXTRA_MERGE_AND_DELETE = "com.mivorio.dev872461.app1019693.extra.MERGE_AND_DELETE";


	/**
	 * Handed to every AudioCacheMap this service creates or adopts; turns a deletion result into a
	 * DELETED broadcast or an ERROR broadcast with a localized message naming the path.
	 */
	private AudioCacheMap.FileDeleteCallback deleteCallback = new AudioCacheMap.FileDeleteCallback() {
		@Override
		public void onFileDeleted(String uri, String path, boolean success) {

			if (success) {
				broadcastDeleted(uri, path);
			} else {
				broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Must stay below deleteCallback: field initializers run in textual order, so placed earlier
	 * it would receive a null callback. Replaced by switchCache and by merge-and-delete loads, and
	 * set to null in onDestroy.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(getMaxCacheSize(), deleteCallback);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY below means the system does not restart the service with a null intent
		// after killing it, so every intent here comes from a startService call.
		final String action = intent.getAction();
		// START and SET_ITEM do no work beyond having the service created.
		if (action.equals(AUDIOCACHE_ACTION_START)) {

		} else if (action.equals(AUDIOCACHE_ACTION_SAVE_CACHE)) {
			// A missing or empty name falls back to the current cache file; if both are empty,
			// startSaver ignores the request.
			String filename = intent.getStringExtra(AUDIOCACHE_EXTRA_FILENAME);
			if (filename == null || filename.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					filename = currentFileName;
				}
			}
			// With ONLY_IF_CHANGED set, a clean map is not written; without it the save runs even
			// when nothing changed.
			boolean only_if_changed = intent.getBooleanExtra(AUDIOCACHE_EXTRA_ONLY_IF_CHANGED, false);
			if (!only_if_changed || isDirty()) {
				saveCache(filename);
			}

		} else if (action.equals(AUDIOCACHE_ACTION_LOAD_CACHE)) {
			// Same fallback as for saving: an empty request reloads the current cache file.
			String filename = intent.getStringExtra(AUDIOCACHE_EXTRA_FILENAME);
			if ((filename == null || filename.length() == 0)
					&& currentFileName != null && currentFileName.length() > 0) {
				filename = currentFileName;
			}
			loadCache(filename);

		} else if (action.equals(AUDIOCACHE_ACTION_SET_ITEM)) {

		} else if (action.equals(AUDIOCACHE_ACTION_DOWNLOAD)) {
			String fromUri = intent.getStringExtra(AUDIOCACHE_EXTRA_FROM_URI);
			// Both flags default to false when the sender leaves them out.
			boolean overwrite = intent.getBooleanExtra(AUDIOCACHE_EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(AUDIOCACHE_EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(AUDIOCACHE_EXTRA_AUTOPLAY_INTENT);
			startDownload(fromUri, overwrite, autoplay, autoplayIntent);

		} else if (action.equals(AUDIOCACHE_ACTION_DELETE)) {
			String fromUri = intent.getStringExtra(AUDIOCACHE_EXTRA_FROM_URI);
			deleteCachedFile(fromUri);

		}

		return START_NOT_STICKY;
	}

	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	/**
	 * Each call counts one more download and reposts the notification under the same id, so
	 * repeated calls replace it rather than adding new ones.
	 */
	private void startForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Saves under currentFileName; when no cache is selected the empty name makes startSaver do
	 * nothing.
	 */
	private void saveIfDirty() {
		if (isDirty()) {
			startSaver(currentFileName, currentCache);
		}
	}

	private void saveCache(String filename) {
		startSaver(filename, currentCache);
	}

	/**
	 * Requires a non-empty name, a non-null map and no save of that same name already running. The
	 * map is put in the registry before the saver starts, since the intent carries only the file
	 * name. ContextCompat uses startForegroundService on Android O and later and startService
	 * before that.
	 */
	private void startSaver(final String filename, final AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if (cache != null && !filename.equals(savingFileName)) {
				Intent msgIntent = new Intent(this, AudioCacheSaver.class);

				registerCache(filename, cache);
				msgIntent.putExtra(AUDIOCACHE_EXTRA_FILENAME, filename);
				savingFileName = filename;

				ContextCompat.startForegroundService(this, msgIntent);
			}
		}
	}

	/**
	 * Dropped when the name is empty or a load of that name is already running. Starting a load
	 * satisfies a queued load of the same name, so pendingLoadName is cleared.
	 */
	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(loadingFileName)) {
				Intent msgIntent = new Intent(this, AudioCacheLoader.class);

				msgIntent.putExtra(AUDIOCACHE_EXTRA_FILENAME, filename);
				loadingFileName = filename;

				startService(msgIntent);

				if (filename.equals(pendingLoadName)) {
					pendingLoadName = "";
				}
			}
		}
	}

	/**
	 * A null map removes the entry instead of storing it, which also keeps nulls out of the
	 * ConcurrentHashMap; an empty name is ignored.
	 */
	public static void registerCache(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0) {
			if (cacheRegistry == null) {
				cacheRegistry = new ConcurrentHashMap<>();
			}
			if (cacheRegistry != null) {
				if (cacheMap != null) {
					cacheRegistry.put(filename, cacheMap);
				} else {
					cacheRegistry.remove(filename);
				}
			}

		}
	}


	/**
	 * Null when the name is empty, the registry was never created, or nothing is stored under that
	 * name.
	 */
	public static AudioCacheMap findCache(String filename) {
		return filename != null && filename.length() > 0
				&& cacheRegistry != null
				? cacheRegistry.get(filename)
				: null;
	}

	/**
	 * The name must not be null. Skipped when the file was earlier marked not found or is the
	 * current cache. The loader request carries MERGE_AND_DELETE, so its LOADED result goes to the
	 * merge branch of AudioCacheLoaderReceiver instead of switching caches.
	 */
	public final void mergeAndDelete(String filename) {

		if (filename.length() > 0) {
			if (!isMarkedNotFound(this, filename)) {
				if (!filename.equals(currentFileName)) {

					Intent msgIntent = new Intent(this, AudioCacheLoader.class);

					msgIntent.putExtra(AUDIOCACHE_EXTRA_FILENAME, filename);
					msgIntent.putExtra(AUDIOCACHE_EXTRA_MERGE_AND_DELETE, true);

					startService(msgIntent);

				}
			}
		}

	}

	/**
	 * Registering before saving lets the running map be found again under its name after
	 * currentCache moves to another map.
	 */
	private void persistCurrent() {
		registerCache(currentFileName, currentCache);
		saveCache(currentFileName);
	}

	/**
	 * With no registered map, a fresh empty one becomes current, is registered, and a load of the
	 * file is started; the loaded data arrives later through the LOADED broadcast. With a
	 * registered map, it is adopted with this service's callbacks, and with merge set the old
	 * current items are merged into it first.
	 */
	private void switchCache(String fileName, boolean merge) {
		// Look for this cached list based on file name
		AudioCacheMap cacheMap = findCache(fileName);
		if (cacheMap == null) {
			currentCache = new AudioCacheMap(getMaxCacheSize(), deleteCallback);

			currentCache.statusListener = cacheStatusListener;

			registerCache(fileName, currentCache);
			loadCache(fileName);
		} else {
			// Located one to switch to
			cacheMap.deleteCallback = deleteCallback;
			cacheMap.statusListener = cacheStatusListener;

			// Skipped when the found map is already current, so a map is never merged into itself.
			if (merge && currentCache != null && cacheMap != currentCache) {
				cacheMap.merge(currentCache);
			}
			currentCache = cacheMap;
		}

		// Set only after loadCache has been called; the LOADED handler acts only when its name
		// equals currentFileName, so this must be in place before that broadcast is handled.
		currentFileName = fileName;
	}

	/**
	 * The name must not be null. Example: with no cache selected, selectCache("a") calls
	 * switchCache("a", true) so existing items carry into "a"; a later selectCache("b") saves "a"
	 * through persistCurrent, then switches to "b" without merging. With currentCache null, it
	 * switches without saving.
	 */
	public final void selectCache(String filename) {
		if (filename.length() > 0) {
			if (currentCache != null) {
				if (filename.equals(currentFileName)) {
					return;
				}
				if (currentFileName == null || currentFileName.length() <= 0) {
					// No cache selected yet: carry the current items over to the selected one
					switchCache(filename, true);
					return;
				}
				persistCurrent();
			}
			switchCache(filename, false);
		}
	}

	/**
	 * ArraySet ignores a URI that is already present, so marking twice has no extra effect.
	 */
	private void markPending(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}


	final boolean isPending(String uri) {
		return pendingDownloads != null
				&& uri != null && pendingDownloads.contains(uri);
	}

	/**
	 * Plain queueing: no overwrite and no autoplay; returns the startDownload result.
	 */
	public final boolean queueDownload(String fromUri) {
		return startDownload(fromUri, false, false, null);
	}

	/**
	 * Built once and reused, so content text and progress set by earlier calls remain on the
	 * builder until changed; the channel id matches the one created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
			notificationBuilder.setContentTitle(
					getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * A URI that is already pending returns true at once and starts nothing. The foreground
	 * notification starts only with a download. A file still on disk is reported as already
	 * cached. An entry flagged as downloaded whose file is gone is fetched again. When the cache
	 * is unavailable this returns false.
	 */
	public final boolean startDownload(
			String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		boolean downloading = false;
		// An in-flight URI is not counted a second time, so activeDownloads stays in step with the
		// downloads actually started.
		if (isPending(fromUri)) {
			return true;
		}

		if (currentCache != null && fromUri != null && fromUri.length() > 0) {
			// overwrite only bypasses this shortcut; with it set, a file already on disk is
			// fetched again under a new path.
			if (!overwrite && currentCache.isDownloaded(fromUri)) {
				String already_downloaded = currentCache.getFilePath(fromUri);
				if (new File(already_downloaded).exists()) {
					currentCache.setState(fromUri, CacheItem.CacheState.READY);

					broadcastAlreadyInCache(fromUri, already_downloaded);
					return true;
				}
			}

			// When the cache is unavailable nothing changes and false is returned.
			if (CacheSettings.isCacheAvailable()) {

				// Setting QUEUED goes through cacheStatusListener, which marks the map dirty and
				// broadcasts STATUS_CHANGE.
				currentCache.setState(fromUri, CacheItem.CacheState.QUEUED);

				// Makes sure the cache directory exists before the downloader writes into it.
				new File(currentCache.getCacheDirectory()).mkdirs();
				// A new path is generated on each download and replaces any path the item had.
				String newPath = currentCache.generateFilePath(fromUri);
				currentCache.setFilePath(fromUri, newPath);

				Intent msgIntent = new Intent(this, FileDownloader.class);
				msgIntent.putExtra(FILEDOWNLOADER_EXTRA_FROM_URI, fromUri);
				msgIntent.putExtra(FILEDOWNLOADER_EXTRA_TO_PATH, currentCache.getFilePath(fromUri));
				msgIntent.putExtra(FILEDOWNLOADER_EXTRA_ACCEPT_HEADER, "audio/*");

				msgIntent.putExtra(AUDIOCACHE_EXTRA_AUTOPLAY, autoplay);
				// The receivers read AUDIO_CACHE_FILENAME back from result broadcasts to tell
				// whether a result belongs to the current cache.
				msgIntent.putExtra(AUDIOCACHE_EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
				msgIntent.putExtra(AUDIOCACHE_EXTRA_TIMESTAMP, System.currentTimeMillis());
				if (autoplayIntent != null) {
					msgIntent.putExtra(AUDIOCACHE_EXTRA_AUTOPLAY_INTENT, autoplayIntent);
				}

				// The downloader is always told not to overwrite; the overwrite argument only
				// decides whether the already-cached shortcut above applies.
				msgIntent.putExtra(FILEDOWNLOADER_EXTRA_OVERWRITE, false);

				ArrayList<String> unacceptable_mime_types = new ArrayList<String>();
				unacceptable_mime_types.add("text/html");

				msgIntent.putStringArrayListExtra(
						"com.mivorio.dev872461.app1019693.extra.UNACCEPTABLE_MIME_TYPES",
						unacceptable_mime_types);

				// The foreground notification is raised and the count bumped before the downloader
				// starts; the URI is marked pending last.
				startForegroundNotification(getNotificationBuilder().setContentText("").build());
				startService(msgIntent);
				downloading = true;
				markPending(fromUri);
			}
		}
		return downloading;
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled; the state change itself arrives later
	 * through the downloader's CANCELLED broadcast.
	 */
	public final void cancelDownload(String fromUri) {
		if (currentCache != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheState state = currentCache.getState(fromUri);
			if (state == CacheItem.CacheState.QUEUED
					|| state == CacheItem.CacheState.DOWNLOADING) {
				Intent msgIntent = new Intent("com.mivorio.dev872461.app1019693.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				msgIntent.putExtra(AUDIOCACHE_EXTRA_FROM_URI, fromUri);
				msgIntent.putExtra(AUDIOCACHE_EXTRA_TIMESTAMP, System.currentTimeMillis());
				msgIntent.putExtra(AUDIOCACHE_EXTRA_AUDIO_CACHE_FILENAME, currentFileName);

				startService(msgIntent);
			}
		}
	}

	/**
	 * Returns true once the item is flagged downloaded and the cache is available, whether or not
	 * a file is found. A missing file just clears the flags with no broadcast; an existing one is
	 * handed to FileDeleteTask, whose callback clears the flags and broadcasts DELETED, or
	 * broadcasts an error on failure.
	 */
	public final boolean deleteCachedFile(final String fromUri) {
		if (currentCache != null && fromUri != null && fromUri.length() > 0 && CacheSettings.isCacheAvailable()
				&& currentCache.isDownloaded(fromUri)) {
			final String path = currentCache.getFilePath(fromUri);

			if (path != null && path.length() > 0) {
				File destFile = new File(path);
				if (destFile.exists()) {

					FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
						@Override
						public void onComplete(boolean status) {
							if (status) {
								currentCache.setDownloaded(fromUri, false);
								currentCache.setState(fromUri, CacheItem.CacheState.READY);

								broadcastDeleted(fromUri, path);
							} else {
								broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
							}
						}

					});

					deleteTask.execute(path);
				} else {
					currentCache.setDownloaded(fromUri, false);
					currentCache.setState(fromUri, CacheItem.CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * The accessors below delegate to currentCache and fall back to an empty string,
	 * CacheItem.empty() or false while it is null, as it is after onDestroy.
	 */
	public final String getCacheDirectory() {
		return currentCache != null
				? currentCache.getCacheDirectory() : "";
	}

	public final CacheItem getCacheItem(String id) {
		return currentCache != null
				? currentCache.getItem(id) : CacheItem.empty();
	}

	public final boolean hasEntry(String uri) {
		return currentCache != null
				? currentCache.hasEntry(uri) : false;
	}

	public final boolean isCached(String fromUrl) {
		return currentCache != null
				? currentCache.isDownloaded(fromUrl) : false;
	}


	/**
	 * Setters do nothing while currentCache is null.
	 */
	public final void setCached(String id, boolean downloaded) {
		if (currentCache != null) {
			currentCache.setDownloaded(id, downloaded);
		}
	}

	public final void setIndex(String id, int index) {
		if (currentCache != null) {
			currentCache.setIndex(id, index);
		}
	}


	public final void setState(String fromUri, CacheItem.CacheState state) {
		if (currentCache != null) {
			currentCache.setState(fromUri, state);
		}
	}

	public final void setIndexState(String fromUri, int index, CacheItem.CacheState state) {
		if (currentCache != null) {
			currentCache.setIndexState(fromUri, index, state);
		}
	}

	public final String getFilePath(String fromUrl) {
		return currentCache != null
				? currentCache.getFilePath(fromUrl) : "";
	}

	public final String getFileName(String fromUrl) {
		return currentCache != null
				? currentCache.getFileName(fromUrl) : "";
	}


	@Override
	public void onDestroy() {
		// Receivers are unregistered first so no worker result reaches the service during
		// teardown.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Must run before currentCache is nulled, since it saves that map under currentFileName;
		// the saver receiver is already gone, so the SAVED result is not handled here.
		saveIfDirty();

		// The map may stay reachable through the static registry, so its callbacks are detached to
		// keep it from calling back into a destroyed service.
		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteCallback = null;
		}
		currentCache = null;

		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {

		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {


		super.onLowMemory();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new LocalBinder wrapping this instance, through which clients call the
		// public methods directly.
		return new LocalBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	/**
	 * Each broadcast below carries CATEGORY_DEFAULT, matching the category this service's own
	 * filters also add.
	 */
	final void broadcastDownloaded(String fromUri, String to_path) {
		Intent intent = new Intent();

		intent.setAction(AUDIOCACHE_BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AUDIOCACHE_EXTRA_FROM_URI, fromUri);
		intent.putExtra(AUDIOCACHE_EXTRA_TO_PATH, to_path);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String fromUri, String already_downloaded) {
		Intent intent = new Intent();

		intent.setAction(AUDIOCACHE_BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AUDIOCACHE_EXTRA_FROM_URI, fromUri);
		intent.putExtra(AUDIOCACHE_EXTRA_TO_PATH, already_downloaded);

		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();

		intent.setAction(AUDIOCACHE_BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AUDIOCACHE_EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();

		intent.setAction(AUDIOCACHE_BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AUDIOCACHE_EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();

		intent.setAction(AUDIOCACHE_BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AUDIOCACHE_EXTRA_FROM_URI, fromUri);
		intent.putExtra(AUDIOCACHE_EXTRA_TO_PATH, toPath);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries an empty FILE extra and no message, for failures that report no text.
	 */
	final void broadcastError() {
		Intent intent = new Intent();

		intent.setAction(AUDIOCACHE_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AUDIOCACHE_EXTRA_FILE, "");

		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String file, String error) {
		Intent intent = new Intent();

		intent.setAction(AUDIOCACHE_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AUDIOCACHE_EXTRA_ERROR_MESSAGE, error);
		intent.putExtra(AUDIOCACHE_EXTRA_FILE, file);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Fixed capacity of 1024 given to every new AudioCacheMap; static so the field initializer can
	 * call it.
	 */
	static int getMaxCacheSize() {
		return 1024;
	}

	/**
	 * Writes "notfound_" plus the name into the private "AudioCacheService" preferences, for
	 * example "notfound_b" for file "b"; apply writes in the background and the flag persists
	 * across restarts.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putBoolean("notfound_" + filename, true);
					edit.apply();
				}
			}
		}

	}

	/**
	 * False for an empty name or when no flag was written; mergeAndDelete uses this to skip files
	 * already known to be missing.
	 */
	private static boolean isMarkedNotFound(Context context, String filename) {
		boolean not_found = false;
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				not_found = prefs.getBoolean("notfound_" + filename, false);
			}
		}
		return not_found;
	}

	/**
	 * Each change stamps lastChangeTime, which makes isDirty true until the next confirmed save,
	 * then broadcasts STATUS_CHANGE with the enum name and forwards to statusListener.
	 */
	private StatusListener cacheStatusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String fromUri, CacheItem.CacheState state) {

			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();

			intent.setAction(AUDIOCACHE_BROADCAST_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(AUDIOCACHE_EXTRA_STATUS, state.name());
			intent.putExtra(AUDIOCACHE_EXTRA_FILE, fromUri);

			broadcastManager.sendBroadcast(intent);

			if (statusListener != null) {
				statusListener.onStatusChanged(fromUri, state);
			}
		}
	};

	/**
	 * A result is handled when it names the current cache file or when currentCache already has an
	 * entry for the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String audio_cache_filename = intent.getStringExtra(AUDIOCACHE_EXTRA_AUDIO_CACHE_FILENAME);
			// False when the broadcast lacks the cache file name, so such a result is handled only
			// through the hasEntry check.
			boolean is_current = audio_cache_filename != null && audio_cache_filename.equals(currentFileName);

			if ("com.mivorio.dev872461.app1019693.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(FILEDOWNLOADER_EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (is_current || currentCache.hasEntry(fromUri)) {
						String to_path = intent.getStringExtra(FILEDOWNLOADER_EXTRA_TO_PATH);
						currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);

						// Marks the URI pending even if this instance did not start it, so the
						// later DOWNLOADED or CANCELLED result counts it down.
						markPending(fromUri);
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(AUDIOCACHE_BROADCAST_DOWNLOADING);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(AUDIOCACHE_EXTRA_FROM_URI, fromUri);
						broadcastIntent.putExtra(AUDIOCACHE_EXTRA_TO_PATH, to_path);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			if ("com.mivorio.dev872461.app1019693.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra(FILEDOWNLOADER_EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (is_current || currentCache.hasEntry(fromUri)) {
						String to_path = intent.getStringExtra(FILEDOWNLOADER_EXTRA_TO_PATH);

						currentCache.setDownloaded(fromUri, true);
						currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra(AUDIOCACHE_EXTRA_AUTOPLAY, false);
						if (autoplay) {
							// CanceledException is ignored when the PendingIntent's creator has
							// cancelled it.
							PendingIntent autoplayIntent = intent.getParcelableExtra(AUDIOCACHE_EXTRA_AUTOPLAY_INTENT);
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// Read before the URI is removed below, since removal would make isPending
						// false.
						boolean wasPending = is_current || isPending(fromUri);

						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri, to_path);

						// Only downloads counted in or marked pending are counted down; at zero
						// the map is saved if dirty and stopForeground(true) also removes the
						// notification.
						if (wasPending) {


							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfDirty();
								stopForeground(true);
							}
						}
					}

					// If this was a non active cache's download, send a message to update that list
					if (!is_current) {
						String downloadedTo = intent.getStringExtra(FILEDOWNLOADER_EXTRA_TO_PATH);

						if (audio_cache_filename != null && !audio_cache_filename.isEmpty()) {
							if (fromUri != null && !fromUri.isEmpty()) {
								if (downloadedTo != null && !downloadedTo.isEmpty()) {
									// Copies all the downloader's extras, then sets the cache file
									// name, key and path the updater reads; the updater's SAVED,
									// CANCELLED or ERROR broadcasts come back to
									// AudioCacheUpdaterReceiver. This runs even when the URI was
									// also updated in currentCache above.
									Intent msgIntent = new Intent(
											"com.mivorio.dev872461.app1019693.AudioCacheUpdater.action.SET_DOWNLOADED",
											null,
											AudioCacheService.this.getApplicationContext()
											, AudioCacheUpdater.class);

									if (intent != null) {
										msgIntent.putExtras(intent.getExtras());
									}
									msgIntent.putExtra(AUDIOCACHE_EXTRA_AUDIO_CACHE_FILENAME, audio_cache_filename);
									msgIntent.putExtra(AUDIOCACHE_EXTRA_DATA_KEY, fromUri);
									msgIntent.putExtra("com.mivorio.dev872461.app1019693.extra.PATH", downloadedTo);

									ContextCompat.startForegroundService(AudioCacheService.this, msgIntent);
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev872461.app1019693.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra(FILEDOWNLOADER_EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (is_current || currentCache.hasEntry(fromUri)) {
						long done = intent.getLongExtra(FILEDOWNLOADER_EXTRA_PROGRESS_BYTES, 0);
						long total = intent.getLongExtra(FILEDOWNLOADER_EXTRA_TOTAL_BYTES, 0);

						String toPath = intent.getStringExtra(FILEDOWNLOADER_EXTRA_TO_PATH);
						// Keeps the text after the last '/' or, failing that, the last '\\':
						// "/data/cache/abc.mp3" gives "abc.mp3", and a path with no separator is
						// used whole.
						String filename = "";
						if (toPath != null) {
							int sep = toPath.lastIndexOf('/');
							if (sep < 0) {
								sep = toPath.lastIndexOf('\\');
							}
							if (sep >= 0) {
								filename = toPath.substring(sep + 1);
							} else {
								filename = toPath;
							}
						}

						// The int casts keep only the low 32 bits, so byte counts above
						// Integer.MAX_VALUE do not carry over; a total of 0 with indeterminate
						// false shows no progress bar.
						Notification notification = getNotificationBuilder()
								.setContentText(filename)
								.setProgress((int) total, (int) done, false)
								.build();

						// Same id as startForeground, so this replaces the foreground notification
						// in place.
						notificationManager.notify(R.id.audio_download_notification, notification);

					}
				}
			} else if ("com.mivorio.dev872461.app1019693.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(FILEDOWNLOADER_EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (is_current || currentCache.hasEntry(fromUri)) {
						// Cleanup matches DOWNLOADED: drop the URI from pending and count the
						// download down, saving and leaving the foreground at zero.
						currentCache.setState(fromUri, CacheItem.CacheState.CANCELLED);

						if (is_current||isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfDirty();
								stopForeground(true);
							}
						}
					}
				}

			} else if ("com.mivorio.dev872461.app1019693.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(FILEDOWNLOADER_EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (is_current || currentCache.hasEntry(fromUri)) {
						currentCache.setState(fromUri, CacheItem.CacheState.ERROR);

						// A worker message is passed on with the URI; without one a generic error
						// with an empty FILE extra is sent.
						String errorMsg = intent.getStringExtra(AUDIOCACHE_EXTRA_ERROR_MESSAGE);
						if (errorMsg != null && errorMsg.length() > 0) {
							broadcastErrorMessage(fromUri, errorMsg);
						} else {
							broadcastError();
						}

						if (is_current||isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfDirty();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Accepts only results for the file in savingFileName; any outcome clears it and then starts a
	 * queued pendingLoadName, so a load waits for the save to finish.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev872461.app1019693.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(AUDIOCACHE_EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName)) {

					lastSaveTime = System.currentTimeMillis();

					Intent saverIntent = new Intent();

					saverIntent.setAction(AUDIOCACHE_BROADCAST_SAVED);
					saverIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saverIntent.putExtra(AUDIOCACHE_EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(saverIntent);

					savingFileName = "";
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						loadCache(pendingLoadName);
						pendingLoadName = "";
					}


				}
			} else if ("com.mivorio.dev872461.app1019693.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(AUDIOCACHE_EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);

					savingFileName = "";
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						loadCache(pendingLoadName);
						pendingLoadName = "";
					}
				}
			} else if ("com.mivorio.dev872461.app1019693.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(AUDIOCACHE_EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();

					savingFileName = "";
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						loadCache(pendingLoadName);
						pendingLoadName = "";
					}
				}
			}
		}
	}

	/**
	 * LOADED either finishes a merge-and-delete request or completes a normal load of the current
	 * cache; loads of other caches are ignored.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev872461.app1019693.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(AUDIOCACHE_EXTRA_FILENAME);
				if (filename != null && filename.length() > 0) {
					boolean merge_and_delete = intent.getBooleanExtra(AUDIOCACHE_EXTRA_MERGE_AND_DELETE, false);
					if (merge_and_delete) {
						// Take over the loaded cache with the current items merged in, then drop its file
						boolean merged = false;
						// Needs the loaded map in the registry under the loaded name; if none is
						// found, merged stays false and nothing is broadcast.
						if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
							AudioCacheMap cacheMap = findCache(filename);
							if (cacheMap != null) {
								cacheMap.deleteCallback = deleteCallback;
								cacheMap.statusListener = cacheStatusListener;
								if (cacheMap != currentCache && currentCache != null) {
									cacheMap.merge(currentCache);
								}

								currentCache = cacheMap;
								// Stored under the current file name, not the loaded one, so the
								// merged map is saved under the current cache's file. Example:
								// with current "a", merging "b" leaves "a" mapped to the map read
								// from "b" with a's items merged, and "b" removed.
								registerCache(currentFileName, currentCache);
								// getFileStreamPath resolves the name inside the app's private
								// files directory; the delete result is not used.
								File sourceFile = getFileStreamPath(filename);
								String sourcePath = sourceFile.getAbsolutePath();
								if (sourceFile.exists()) {
									FileDeleteTask deleteTask = new FileDeleteTask(
											new FileDeleteTask.Callback() {
												@Override
												public void onComplete(boolean status) {

												}
											});
									deleteTask.execute(sourcePath);
								}

								// Flags the source as gone so mergeAndDelete will not request it
								// again.
								markNotFound(AudioCacheService.this, filename);

								if (filename != null && filename.length() > 0) {
									if (cacheRegistry != null) {
										cacheRegistry.remove(filename);
									}
								}

								merged = true;
							}
						}
						if (merged) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						// A normal load only applies if its file is still current; switchCache
						// then adopts the registered map and merges the current items into it
						// unless it is the same map.
						if (filename.equals(currentFileName)) {

							switchCache(filename, true);

							if (filename.equals(pendingLoadName)) {
								pendingLoadName = "";
							}

							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(filename);

							loadingFileName = "";
						}
					}
				}
			} else if ("com.mivorio.dev872461.app1019693.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(AUDIOCACHE_EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);

					loadingFileName = "";
				}
			} else if ("com.mivorio.dev872461.app1019693.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra(AUDIOCACHE_EXTRA_FILENAME);

				boolean merge_and_delete = intent.getBooleanExtra(AUDIOCACHE_EXTRA_MERGE_AND_DELETE, false);
				if (merge_and_delete) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();

						loadingFileName = "";
					}
				}
			} else if ("com.mivorio.dev872461.app1019693.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(AUDIOCACHE_EXTRA_FILENAME);

				boolean merge_and_delete = intent.getBooleanExtra(AUDIOCACHE_EXTRA_MERGE_AND_DELETE, false);
				// Errors from merge requests produce no broadcast.
				if (!merge_and_delete) {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();

						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Results from AudioCacheUpdater, keyed by the URI in DATA_KEY, for downloads that finished
	 * for a cache that was not current.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev872461.app1019693.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra(AUDIOCACHE_EXTRA_DATA_KEY);
				if (fromUri != null && fromUri.length() > 0) {
					String toPath = intent.getStringExtra("com.mivorio.dev872461.app1019693.extra.PATH");

					boolean autoplay = intent.getBooleanExtra(AUDIOCACHE_EXTRA_AUTOPLAY, false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(AUDIOCACHE_EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					// DOWNLOADED is broadcast whether or not the URI was pending; only a pending
					// URI is removed and counted down.
					boolean wasPending = isPending(fromUri);
					if (wasPending) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri, toPath);

					} else {
						broadcastDownloaded(fromUri, toPath);
					}

					if (wasPending) {
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfDirty();
							stopForeground(true);
						}
					}
				}
			} else if ("com.mivorio.dev872461.app1019693.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(AUDIOCACHE_EXTRA_DATA_KEY);
				if (fromUri != null && fromUri.length() > 0) {
					// Cancelled and failed updates only matter for pending URIs; no broadcast is
					// sent for them.
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfDirty();
							stopForeground(true);
						}
					}
				}
			} else if ("com.mivorio.dev872461.app1019693.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(AUDIOCACHE_EXTRA_DATA_KEY);
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfDirty();
							stopForeground(true);
						}
					}
				}
			}
		}
	}


}
