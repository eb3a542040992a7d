/*
 * Walks a current index through a fixed track list, either by list position or through a shuffled
 * order list, with advance and previous choosing the next index from the repeat mode.
 * PlaylistBuilder fills a new instance from parallel resource arrays, fetching RSS feeds for
 * podcast entries, and checks a volatile state between tracks and feed events so another thread
 * can cancel it. PlaylistLoader writes an instance with its current index and order as JSON
 * through toJson and rebuilds one through fromJson. Both nested classes set the public fields
 * directly and derive audioFolder from the id through folderOf.
 */
package com.mivorio.dev872461.app1019693;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen in list order, with a play order for shuffle, a current index (-1 for
 * none) and the modes that decide what plays next. The id names the playlist; its part before the
 * last '/' is the asset folder of its bundled tracks.
 */
public class Playlist {

    /**
     * ONE_TRACK only matters to advance with COMPLETED; ALL_TRACKS lets advance and previous wrap
     * past either end.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * SHUFFLE makes advance and previous step through the order list instead of through list
     * positions.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * The only mode; it is saved and restored by its name.
     */
    public enum LoadMode { AUTOMATIC }

    /** MANUAL is a user's next; COMPLETED is the end of a track, where ONE_TRACK repeats it. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String title;
    public String className;
    public String audioFolder;
    public String description;
    public String imageName;
    public String author;
    public String category;
    public String album;
    public String options;
    public String settings;
    public String extras;
    public String metadata;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    /**
     * Volatile, so a write from one thread is seen by readers on others without locking.
     */
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Follows the service's state only while the service holds this playlist;
     * AudioService.setPlaylist sets a replaced playlist back to Stopped.
     */
    public volatile AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Copied once and unmodifiable, so an index stays valid for the life of the playlist.
     */
    private final List<AudioItem> items;
    /**
     * A permutation of the item indexes; it stays the identity until reshuffle, and fromJson only
     * takes a saved order of the same length.
     */
    private final List<Integer> order = new ArrayList<>();
    /**
     * Either -1 or a valid index: setCurrent checks its argument, and advance and previous only
     * assign indexes taken from play positions in range.
     */
    private volatile int currentIndex = -1;

    /**
     * The copy keeps later changes to the caller's list out of the playlist.
     */
    private Playlist(List<AudioItem> items) {
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        for (int i = 0; i < items.size(); i++)
            order.add(i);
    }

    /** True when the track types hold an entry that must be expanded by the playlist manager. */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        // Only entries that have both a type and a file are checked; with 3 types and 2 files only
        // the first two count.
        int count = Math.min(types.length, resources.getStringArray(filesResId).length);
        for (int i = 0; i < count; i++) {
            if (AudioItem.AudioType.parse(types[i]) == AudioItem.AudioType.PODCAST)
                return true;
        }
        return false;
    }

    /** Called before the playlists are synchronised; a playlist needs no preparation here. */
    public static void ensureLoaded() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null rather than an exception for an index out of range, which lets getCurrentItem return
     * null while currentIndex is -1.
     */
    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String uriAt(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.uri : null;
    }

    /**
     * Compares by identity, so an equal copy of a track is not found.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item)
                return i;
        }
        return -1;
    }

    /**
     * Compares uris with TextUtils.equals, so null matches null; with duplicate uris the first
     * wins.
     */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri))
                return i;
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return itemAt(currentIndex);
    }

    /** An index outside the list clears the current track. */
    public void setCurrent(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /** The row is the current track. */
    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The same playlist by id, whatever its tracks or their order. */
    public boolean matches(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * Identity only, as isSameInstance; matches is the comparison by id.
     */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    /** A new random play order that starts with the current track. */
    public synchronized void reshuffle() {
        // Every index is shuffled, then the current one is moved to the front so the current track
        // sits at play position 0; with order [2,0,1] and current 0 the result is [0,2,1].
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove take the value, not a position in the list.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /**
     * Maps a play position to a list index; sequentially the two are the same number.
     */
    private synchronized int playOrderAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    private synchronized int playPosition() {
        if (!isValidIndex(currentIndex))
            return -1;
        // In shuffle mode the position is found by searching the order list for the current index.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex;
    }

    /**
     * Moves to the next track in play order. At the end it wraps only with ALL_TRACKS; a completed
     * track is repeated with ONE_TRACK. Returns false when there is nothing to move to.
     */
    public boolean advance(AdvanceReason reason) {
        // An empty list cannot move, so the caller stops instead of playing nothing.
        if (items.isEmpty())
            return false;
        // A completed track repeats only with ONE_TRACK and only when a track is current; a manual
        // next still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex))
            return true;
        // With no current track playPosition is -1, so this starts at position 0; sequentially
        // with 3 tracks and current 2 it gives 3, which ends playback unless ALL_TRACKS wraps it
        // to 0.
        int position = playPosition() + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = 0;
        }
        // The position goes through playOrderAt, so in shuffle mode the next track is whatever
        // index the order list holds there.
        currentIndex = playOrderAt(position);
        return true;
    }

    /** Moves to the previous track in play order, wrapping to the last only with ALL_TRACKS. */
    public boolean previous() {
        if (items.isEmpty())
            return false;
        // With 4 tracks and the current one at position 0 this gives -1, which wraps to 3 under
        // ALL_TRACKS; with no current track it gives -2 and follows the same rule.
        int position = playPosition() - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = items.size() - 1;
        }
        currentIndex = playOrderAt(position);
        return true;
    }

    /**
     * Builds a playlist from the track arrays of a screen, or, as the playlist manager's expander,
     * from an id and a title with each podcast entry replaced by the episodes of its feed. It can
     * be cancelled from another thread while it runs; build then returns null.
     */
    public static class PlaylistBuilder {
        /**
         * build copies these into the playlist; only id also sets audioFolder.
         */
        public String id;
        public String title;
        public String className;
        public String description;
        public String imageName;
        public String author;
        public String category;
        public String album;
        public String options;
        public String settings;
        public String extras;
        public String metadata;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * PENDING until addTracks runs; FAILED and CANCELLED make build return null.
         */
        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile, so a cancel from another thread is seen by the loops in addTracks and
         * readFeed, which check it on every pass.
         */
        private volatile State state = State.PENDING;

        /**
         * Leaves id null, so build gives an empty audioFolder unless id is set first.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * addTracks walks the files array and indexes the other three by the same position, so
         * each of them must be at least as long as the files array.
         */
        public PlaylistBuilder withResources(Context context, int filesResId, int titlesResId,
                                             int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId),
                    resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId),
                    resources.getStringArray(trackTypesResId));
        }

        /** Adds one track per entry of the parallel arrays, fetching the feed of a podcast entry. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] trackTypes) {
            // A builder cancelled before this call reads nothing, and the state is never reset, so
            // it stays cancelled.
            if (state == State.CANCELLED)
                return this;
            state = State.RUNNING;
            // Ends at the first cancel or failed feed, so entries after a failed podcast entry are
            // not added.
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                AudioItem.AudioType type = AudioItem.AudioType.parse(trackTypes[i]);
                if (type == AudioItem.AudioType.PODCAST) {
                    try {
                        // A podcast entry adds the episodes of its feed in its own place, none
                        // when the feed holds no item with an enclosure url.
                        items.addAll(readFeed(files[i]));
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        // The check keeps a cancel that came in during the fetch as CANCELLED
                        // instead of FAILED.
                        if (state == State.RUNNING)
                            state = State.FAILED;
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            // Only a run that neither failed nor was cancelled ends as DONE.
            if (state == State.RUNNING)
                state = State.DONE;
            return this;
        }

        /** The episodes of an RSS feed, each an item with an audio enclosure. */
        private List<AudioItem> readFeed(String url) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Both timeouts are 15 seconds, so a stalled feed ends in an IOException that marks
            // the build FAILED.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect the encoding from the document.
                parser.setInput(in, null);
                // Cleared at each start tag so an empty element does not take the text of an
                // earlier one.
                String text = "";
                AudioItem episode = null;
                // Also leaves the loop once the state is no longer RUNNING, so a cancel stops
                // parsing between events.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT
                        && state == State.RUNNING; event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG)
                        text = "";
                    if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                        // Only an item tag opens an episode, so the channel's own title and
                        // description outside any item are not used.
                        episode = new AudioItem(null, "", "", AudioItem.AudioType.REMOTE);
                    } else if (event == XmlPullParser.START_TAG && "enclosure".equals(name) && episode != null) {
                        // The enclosure's url attribute becomes the episode's address.
                        episode.uri = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.TEXT) {
                        text = parser.getText();
                    } else if (event == XmlPullParser.END_TAG && episode != null) {
                        if ("title".equals(name))
                            episode.title = text.trim();
                        else if ("description".equals(name))
                            episode.description = text.trim();
                        else if ("item".equals(name)) {
                            // An item without an enclosure url is dropped.
                            if (!TextUtils.isEmpty(episode.uri))
                                episodes.add(episode);
                            episode = null;
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
            return episodes;
        }

        /** Null when the build was cancelled or a feed could not be read. */
        public Playlist build() {
            // One unreadable feed drops the whole playlist, not only that entry.
            if (state == State.CANCELLED || state == State.FAILED)
                return null;
            // A builder whose addTracks never ran is still PENDING and gives an empty playlist.
            Playlist playlist = new Playlist(items);
            playlist.id = id;
            playlist.title = title;
            playlist.className = className;
            playlist.audioFolder = folderOf(id);
            playlist.description = description;
            playlist.imageName = imageName;
            playlist.author = author;
            playlist.category = category;
            playlist.album = album;
            playlist.options = options;
            playlist.settings = settings;
            playlist.extras = extras;
            playlist.metadata = metadata;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // currentIndex is -1 here, so reshuffle leaves the random order as it is.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.reshuffle();
            return playlist;
        }

        public void cancel() {
            // Takes effect at the next check in addTracks or readFeed; a playlist already built is
            // not affected.
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    private static String folderOf(String id) {
        // lastIndexOf must be above 0, so "a/b/c" gives "a/b" while "abc" and "/abc" give "".
        return id != null && id.lastIndexOf('/') > 0 ? id.substring(0, id.lastIndexOf('/')) : "";
    }

    /**
     * Saves a playlist as JSON in the app's files folder with the time it was saved, and loads it
     * back. A cancel through state makes load return without a playlist.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile so another thread can set CANCELLED to stop a load between buffer
         * reads.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded playlist was saved, in epoch milliseconds. */
        public long timestamp;

        /**
         * Only the one-argument constructor sets it, and save reads it.
         */
        private Playlist playlist;
        /**
         * The parsed file, set by a load that ended DONE and read by createPlaylist.
         */
        private JSONObject data;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** A missing file throws FileNotFoundException; unreadable contents leave the loader failed. */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before the call reads nothing.
            if (state == LoaderState.CANCELLED)
                return;
            state = LoaderState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Reads from the app's private files folder; an exception here propagates with the
            // state still RUNNING.
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // Cancel is checked after every 8 KB read, so a large file can be abandoned
                // midway.
                for (int n; (n = in.read(buffer)) != -1 && state != LoaderState.CANCELLED; )
                    bytes.write(buffer, 0, n);
            }
            if (state == LoaderState.CANCELLED)
                return;
            try {
                data = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                // A file without a numeric timestamp also fails here, since getLong throws
                // JSONException.
                timestamp = data.getLong("timestamp");
                state = LoaderState.DONE;
            } catch (JSONException e) {
                e.printStackTrace();
                state = LoaderState.FAILED;
            }
        }

        /** Writes to a temporary file first, so a failed save keeps the previous file. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            File file = context.getFileStreamPath(filename);
            // The temporary file sits next to the target, so the rename stays in one folder.
            File temporary = new File(file.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(temporary)) {
                // The time is taken at this write, so a later load's timestamp tells when this
                // save happened.
                out.write(toJson(playlist, System.currentTimeMillis()).toString()
                        .getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // Wrapped so callers handle one exception type for bad data and for disk errors
                // alike.
                throw new IOException(e);
            }
            // A failed rename marks the loader FAILED and names the target in the exception.
            if (!temporary.renameTo(file)) {
                state = LoaderState.FAILED;
                throw new IOException("Unable to write " + file);
            }
            state = LoaderState.DONE;
        }

        public Playlist createPlaylist(Context context) {
            try {
                // Depends on data set by a successful load; the Context is not used.
                return fromJson(data);
            } catch (JSONException e) {
                e.printStackTrace();
                state = LoaderState.FAILED;
                return null;
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Positions must match the values arrays in toJson and fromJson, which index by place: id
         * is 0 and metadata 11.
         */
        private static final String[] FIELDS = {"id", "title", "className", "description",
                "imageName", "author", "category", "album", "options", "settings", "extras", "metadata"};

        private static JSONObject toJson(Playlist playlist, long now) throws JSONException {
            JSONObject json = new JSONObject();
            String[] values = {playlist.id, playlist.title, playlist.className, playlist.description,
                    playlist.imageName, playlist.author, playlist.category, playlist.album,
                    playlist.options, playlist.settings, playlist.extras, playlist.metadata};
            for (int i = 0; i < FIELDS.length; i++)
                json.put(FIELDS[i], values[i] != null ? values[i] : JSONObject.NULL);
            json.put("timestamp", now);
            json.put("loadMode", playlist.loadMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("playerState", playlist.playerState.name());
            // currentIndex and order are saved so a restored playlist resumes at the same track
            // and shuffle sequence.
            json.put("currentIndex", playlist.currentIndex);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                // Saved by name and read back with valueOf, so renaming an AudioType constant
                // breaks older files.
                track.put("type", item.type.name());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            // The order's integers are copied into a JSON array in play-position order.
            json.put("order", new JSONArray(playlist.order));
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            List<AudioItem> items = new ArrayList<>();
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // uri and type are required, as getString throws when they are missing; the other
                // track fields become "" through optString.
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                        track.optString("description"),
                        AudioItem.AudioType.valueOf(track.getString("type")));
                item.artist = track.optString("artist");
                item.album = track.optString("album");
                item.year = track.optString("year");
                items.add(item);
            }
            // The constructor starts with an identity order, replaced below only when the saved
            // order fits.
            Playlist playlist = new Playlist(items);
            String[] values = new String[FIELDS.length];
            for (int i = 0; i < FIELDS.length; i++)
                values[i] = json.isNull(FIELDS[i]) ? null : json.getString(FIELDS[i]);
            playlist.id = values[0];
            playlist.title = values[1];
            playlist.className = values[2];
            playlist.description = values[3];
            playlist.imageName = values[4];
            playlist.author = values[5];
            playlist.category = values[6];
            playlist.album = values[7];
            playlist.options = values[8];
            playlist.settings = values[9];
            playlist.extras = values[10];
            playlist.metadata = values[11];
            // audioFolder is not saved; it is derived from the id again.
            playlist.audioFolder = folderOf(playlist.id);
            playlist.loadMode = LoadMode.valueOf(json.getString("loadMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            // The saved state is restored as written; AudioService.setPlaylist overwrites it with
            // its own state when it takes the playlist.
            playlist.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
            // setCurrent turns a saved index outside the track list into -1.
            playlist.setCurrent(json.getInt("currentIndex"));
            JSONArray order = json.getJSONArray("order");
            // A saved order of another length is ignored; with 3 tracks and a 4-entry order the
            // identity order stays, so shuffle mode plays 0, 1, 2.
            if (order.length() == items.size()) {
                playlist.order.clear();
                for (int i = 0; i < order.length(); i++)
                    playlist.order.add(order.getInt(i));
            }
            return playlist;
        }
    }
}
