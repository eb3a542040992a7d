package com.mivorio.dev872461.app1019693;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

/**
 * The audio cache index: a thread-safe map from a track's URI to its CacheItem. It keeps at most
 * the number of entries it is given; past that the least recently used entry is dropped and its
 * downloaded file deleted, which deleteCallback hears of. Each change of an entry's state goes to
 * statusListener. The cache workers save it as JSON in the app's files folder and load it back.
 */
public class AudioCacheMap {
    public interface FileDeleteCallback {
        void onFileDeleted(String uri, String path, boolean success);
    }

    /** Stands for no map at all; compared by reference. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile StatusListener statusListener;
    volatile FileDeleteCallback deleteCallback;

    private final int maxSize;
    /** In access order, so the eldest entry is the least recently used one. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, FileDeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.pinned;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        entry(uri).pinned = downloaded;
    }

    /** "" when the track has no file. */
    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.path : "";
    }

    public synchronized void setFilePath(String uri, String path) {
        entry(uri).path = path;
    }

    /** A new file in the cache folder, with the extension of the URI's file name. */
    public String generateFilePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        return new File(getCacheDirectory(), UUID.randomUUID() + (dot >= 0 ? name.substring(dot) : "")).getPath();
    }

    public String getCacheDirectory() {
        return CacheSettings.getCacheDirectory();
    }

    public String getFileName(String uri) {
        return new File(getFilePath(uri)).getName();
    }

    public synchronized boolean hasEntry(String uri) {
        return items.containsKey(uri);
    }

    /** A copy of the entry, so a reader on another thread sees it whole. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** Creates the entry when the track has none. */
    public void setState(String uri, CacheItem.CacheState state) {
        CacheItem.CacheState previous;
        synchronized (this) {
            CacheItem item = entry(uri);
            previous = item.state;
            item.state = state;
        }
        StatusListener listener = statusListener;
        if (listener != null && previous != state) {
            listener.onStatusChanged(uri, state);
        }
    }

    /** The stored playback position. */
    public synchronized void setIndex(String uri, int index) {
        entry(uri).index = index;
    }

    public void setIndexState(String uri, int index, CacheItem.CacheState state) {
        setIndex(uri, index);
        setState(uri, state);
    }

    /** Takes in the other map's entries; where both have a track, the other's entry wins. */
    public void merge(AudioCacheMap other) {
        List<CacheItem> incoming = other.copies();
        synchronized (this) {
            for (CacheItem item : incoming) {
                items.put(item.fileName, item);
            }
            trim();
        }
    }

    /** Writes the entries as JSON to a file in the app's files folder, through a temporary file. */
    void save(Context context, String filename) throws IOException {
        JSONArray json = new JSONArray();
        try {
            for (CacheItem item : copies()) {
                json.put(new JSONObject().put("uri", item.fileName).put("state", item.state.name())
                        .put("pinned", item.pinned).put("path", item.path).put("index", item.index));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        File file = context.getFileStreamPath(filename);
        File temporary = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temporary)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!temporary.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }

    /** Reads a map that save wrote; a missing file throws FileNotFoundException. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        try {
            JSONArray json = new JSONArray(bytes.toString(StandardCharsets.UTF_8.name()));
            for (int i = 0; i < json.length(); i++) {
                JSONObject entry = json.getJSONObject(i);
                CacheItem item = map.entry(entry.getString("uri"));
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.pinned = entry.getBoolean("pinned");
                item.path = entry.getString("path");
                item.index = entry.getInt("index");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    private synchronized List<CacheItem> copies() {
        List<CacheItem> copies = new ArrayList<>(items.size());
        for (CacheItem item : items.values()) {
            copies.add(copy(item));
        }
        return copies;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.state = item.state;
        copy.fileName = item.fileName;
        copy.pinned = item.pinned;
        copy.path = item.path;
        copy.index = item.index;
        return copy;
    }

    /** The track's entry, created when missing. Called holding the lock, or before the map is shared. */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.fileName = uri;
            items.put(uri, item);
            trim();
        }
        return item;
    }

    /** Drops the least recently used entries over the limit and deletes their files. */
    private void trim() {
        for (Iterator<CacheItem> eldest = items.values().iterator(); items.size() > maxSize && eldest.hasNext(); ) {
            CacheItem item = eldest.next();
            eldest.remove();
            File file = new File(item.path);
            if (item.path.length() > 0 && file.exists()) {
                boolean deleted = file.delete();
                FileDeleteCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onFileDeleted(item.fileName, item.path, deleted);
                }
            }
        }
    }
}
