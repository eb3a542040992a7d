/*
 * Drives the app's playlist screens and its four playlist manager services under Robolectric,
 * checking what each manager broadcasts and the status it keeps. Each test either starts a screen
 * or sends an action intent to a manager with app.startService, then calls host.settle() before
 * comparing three things: the broadcasts collected in heard, the manager's static playlist and
 * status, and the JSON file in app storage. The Manager table lets the LOAD, EXPAND, SAVE and
 * CANCEL tests repeat the same steps against every manager in turn. A sample audio server is
 * started before each test, and expansion fails once it is stopped.
 */
package com.mivorio.dev872461.app1019693;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mivorio.dev872461.app1019693.sample.SampleAudioServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** The screens' playlists and the four playlist managers' LOAD, EXPAND, SAVE and CANCEL. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix of every extra a manager is given or puts on its broadcasts, the STATUS extra
     * included; the text after it names the extra.
     */
    private static final String EXTRA = "com.mivorio.dev872461.app1019693.PlaylistManager.extra.";
    /**
     * Rows Audio579770 shows once its playlist is expanded, with the podcast entries replaced by
     * their episodes; counting from 0, index 4 is "Episode 2".
     */
    private static final List<String> EXPANDED_ROWS =
            asList("Evening Bell", "Sample Tone", "Sample Radio", "Episode 1", "Episode 2");

    /** One playlist manager: its class, action prefix and static accessors. */
    private static final class Manager {
        /**
         * The class is used to start the service and to label assertion messages; its simple name
         * plus ".json" is the file each test gives that manager.
         */
        final Class<? extends Service> type;
        final String prefix;
        /**
         * set and get reach the manager's static current playlist, and status reads the status it
         * last recorded; the fourth manager names these methods differently, and this table hides
         * that.
         */
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;
        final Function<ContextWrapper, PlaylistStatus> status;

        Manager(Class<? extends Service> type, String prefix, Consumer<Playlist> set, Supplier<Playlist> get,
                Function<ContextWrapper, PlaylistStatus> status) {
            this.type = type; this.prefix = prefix; this.set = set; this.get = get; this.status = status;
        }
    }

    /**
     * One entry per manager, walked in order by every looping test; each assertion message starts
     * with m.type, so a failure names the manager.
     */
    private static final Manager[] MANAGERS = {
        new Manager(Audio579747_PlaylistManager.class, Audio579747_PlaylistManager.getActionPrefix(),
                Audio579747_PlaylistManager::setCurrentPlaylist, Audio579747_PlaylistManager::getCurrentPlaylist,
                Audio579747_PlaylistManager::readStatus),
        new Manager(Audio579753_PlaylistManager.class, Audio579753_PlaylistManager.getActionPrefix(),
                Audio579753_PlaylistManager::setCurrentPlaylist, Audio579753_PlaylistManager::getCurrentPlaylist,
                Audio579753_PlaylistManager::getStatus),
        new Manager(Audio579770_PlaylistManager.class, Audio579770_PlaylistManager.getActionPrefix(),
                Audio579770_PlaylistManager::setCurrentPlaylist, Audio579770_PlaylistManager::getCurrentPlaylist,
                Audio579770_PlaylistManager::readStatus),
        new Manager(Audio579776_PlaylistManager.class, Audio579776_PlaylistManager.getActionPrefix(),
                Audio579776_PlaylistManager::setSharedPlaylist, Audio579776_PlaylistManager::getSharedPlaylist,
                Audio579776_PlaylistManager::getStoredStatus),
    };

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receivers that listen registers and cleared by run and expand before each
     * action, so each assertion sees only what that action caused.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Set to null by a test that stops the server itself, which makes tearDown skip a second stop.
     */
    private SampleAudioServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        server = SampleAudioServer.start(SampleAudioServer.PORT);
        host = new AppHost();
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop();
    }

    @Test
    public void plainPlaylistIsShownFromTheArrays() {
        // The receiver is registered before the screen starts so that nothing the screen sends is
        // missed; the empty list asserted below means this screen's manager broadcast nothing.
        listen(Audio579747_PlaylistManager.getActionPrefix());
        Audio579747 screen = Robolectric.buildActivity(Audio579747.class).setup().get();
        host.settle();
        // These titles come from Audio579747's own resource arrays, which is why the first row
        // differs from EXPANDED_ROWS.
        assertEquals(asList("Morning Chime", "Sample Tone", "Sample Radio"), rows(screen));
        assertEquals(new ArrayList<String>(), heard);
    }

    @Test
    public void expandablePlaylistIsExpandedSavedLoadedAndRefreshed() {
        listen(Audio579770_PlaylistManager.getActionPrefix());
        ActivityController<Audio579770> first = Robolectric.buildActivity(Audio579770.class).setup();
        host.settle();
        // On the first start there is no saved file, so the load reports NOT_FOUND and the screen
        // then expands and saves.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(EXPANDED_ROWS, rows(first.get()));
        assertTrue(app.getFileStreamPath("Audio579770_playlist.json").isFile());
        heard.clear();
        // Tearing the screen down through pause, stop and destroy triggers one more save.
        first.pause().stop().destroy();
        host.settle();
        assertEquals(singletonList("PLAYLIST_SAVED"), heard);

        heard.clear();
        Audio579770 second = Robolectric.buildActivity(Audio579770.class).setup().get();
        host.settle();
        // The second start finds the file written above and loads it, so no expansion is
        // broadcast, although it still saves.
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        assertEquals(EXPANDED_ROWS, rows(second));

        heard.clear();
        // Refresh expands again even though a loaded playlist is present.
        shadowOf(second).clickMenuItem(R.id.refresh);
        host.settle();
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
    }

    @Test
    public void loadReportsMissingFreshAndStaleFiles() throws Exception {
        for (Manager m : MANAGERS) {
            listen(m.prefix);
            // With a null filename LOAD answers with the ERROR broadcast rather than
            // PLAYLIST_NOT_LOADED.
            assertEquals(m.type + " no filename", singletonList("ERROR ERROR_LOADING"), run(m, "LOAD", null));
            String file = m.type.getSimpleName() + ".json";
            assertEquals(m.type + " missing", singletonList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(m, "LOAD", file));

            // The saved playlist is given a known id and current index 1, so the round trip below
            // can check the tracks, the id and the current index.
            Playlist saved = new Playlist.PlaylistBuilder(app).withResources(app, R.array.Audio579747_track_files,
                    R.array.Audio579747_track_titles, R.array.Audio579747_track_descriptions,
                    R.array.Audio579747_track_types).build();
            saved.id = "Audio579747/playlist_0";
            saved.setCurrent(1);
            new Playlist.PlaylistLoader(saved).save(app, file);
            // Clearing the manager's playlist first means that what get returns after LOAD can
            // only have come from the file.
            m.set.accept(null);
            assertEquals(m.type + " fresh", singletonList("PLAYLIST_LOADED"), run(m, "LOAD", file));
            assertEquals(PlaylistStatus.FRESH, m.status.apply(app));
            Playlist loaded = m.get.get();
            assertEquals(tracks(saved), tracks(loaded));
            assertEquals(asList(saved.id, 1), asList(loaded.id, loaded.getCurrentIndex()));

            File path = app.getFileStreamPath(file);
            JSONObject json = new JSONObject(new String(Files.readAllBytes(path.toPath()), StandardCharsets.UTF_8));
            // Moves the stored timestamp back 25 hours, that is 25 × 3,600,000 = 90,000,000 ms,
            // and writes the file back; the same content then loads as STALE.
            json.put("timestamp", json.getLong("timestamp") - 25 * 3600 * 1000L);
            Files.write(path.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            assertEquals(m.type + " stale", singletonList("PLAYLIST_NOT_LOADED STALE"), run(m, "LOAD", file));

            // A lone "{" is not valid JSON, so the load fails with ERROR_LOADING as the broadcast
            // status and as the manager's status.
            Files.write(path.toPath(), "{".getBytes(StandardCharsets.UTF_8));
            assertEquals(m.type + " unreadable", singletonList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(m, "LOAD", file));
            assertEquals(PlaylistStatus.ERROR_LOADING, m.status.apply(app));
        }
    }

    @Test
    public void expandReplacesPodcastsByEpisodesAndSaves() {
        // The AudioService instance from the host; its playlist shows which playlist the PLAY
        // below ends up using.
        AudioService audio = host.service(AudioService.class);
        for (Manager m : MANAGERS) {
            listen(m.prefix);
            m.set.accept(null);
            // EXPAND with no current playlist reports ERROR_EXPANDING instead of expanding.
            assertEquals(m.type + " no playlist", singletonList("ERROR ERROR_EXPANDING"), expand(m));
            assertEquals(PlaylistStatus.ERROR_EXPANDING, m.status.apply(app));

            m.set.accept(template());
            // a PLAY waiting for this playlist is served from the expanded one
            audio.setPlaylist(null);
            // The PLAY names track 4 of the template's id. The template has no tracks, so the
            // request can only be met after expansion puts Episode 2 at index 4.
            app.startService(new Intent(audio.getPlayAction(), null, app, AudioService.class)
                    .putExtra("com.mivorio.dev872461.app1019693.extra.TRACK_INDEX", 4)
                    .putExtra("com.mivorio.dev872461.app1019693.extra.PLAYLIST_ID", "Audio579770/playlist_2"));
            assertEquals(m.type + " expand", asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), expand(m));
            assertEquals(PlaylistStatus.SAVED, m.status.apply(app));
            Playlist expanded = m.get.get();
            // assertSame checks that the service holds the manager's own expanded instance, not a
            // copy.
            assertSame(m.type + " played", expanded, audio.getPlaylist());
            assertEquals("Audio579770/playlist_2", expanded.id);
            assertEquals("http://127.0.0.1:18765/audio/episode-2.ogg", expanded.uriAt(4));
            assertTrue(app.getFileStreamPath(m.type.getSimpleName() + ".json").isFile());
        }
        // With the feed server down, each manager's expansion must end in ERROR_EXPANDING; setting
        // the field to null keeps tearDown from stopping the server twice.
        server.stop();
        server = null;
        for (Manager m : MANAGERS) {
            m.set.accept(template());
            assertEquals(m.type + " feed down", singletonList("ERROR ERROR_EXPANDING"), expand(m));
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsNoFilename() {
        for (Manager m : MANAGERS) {
            listen(m.prefix);
            m.set.accept(template());
            // SAVE without a filename reports ERROR_SAVING, and the manager keeps that status
            // until the next action.
            assertEquals(m.type + " no filename", singletonList("ERROR ERROR_SAVING"), run(m, "SAVE", null));
            assertEquals(PlaylistStatus.ERROR_SAVING, m.status.apply(app));
            String file = m.type.getSimpleName() + ".json";
            assertEquals(m.type + " save", singletonList("PLAYLIST_SAVED"), run(m, "SAVE", file));
            assertEquals(PlaylistStatus.SAVED, m.status.apply(app));
            assertTrue(app.getFileStreamPath(file).isFile());
        }
    }

    @Test
    public void cancelReachesTheWorkQueuedBehindIt() {
        for (Manager m : MANAGERS) {
            listen(m.prefix);
            // CANCEL is sent before LOAD, and the LOAD queued behind it is reported as
            // CANCELLED_LOADING, so "any.json" never has to exist.
            app.startService(new Intent(m.prefix + "action.CANCEL", null, app, m.type));
            assertEquals(m.type + " cancel", singletonList("ERROR CANCELLED_LOADING"), run(m, "LOAD", "any.json"));
            assertEquals(PlaylistStatus.CANCELLED_LOADING, m.status.apply(app));
        }
    }

    /** The template a screen hands its manager before an expansion: an id and no tracks. */
    private Playlist template() {
        // Its id matches the PLAYLIST_ID of the PLAY sent in the expand test.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio579770/playlist_2";
        return builder.build();
    }

    /**
     * Flattens each track to "title uri type" so that two playlists can be compared by content
     * with assertEquals.
     */
    private static List<String> tracks(Playlist playlist) {
        List<String> tracks = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++)
            tracks.add(playlist.itemAt(i).title + " " + playlist.uriAt(i) + " " + playlist.itemAt(i).type);
        return tracks;
    }

    private List<String> expand(Manager m) {
        heard.clear();
        // Hands the manager Audio579770's four resource arrays and its own file name;
        // SAVE_AFTER_EXPANDING is true, so PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
        app.startService(new Intent(m.prefix + "action.EXPAND", null, app, m.type)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio579770_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio579770_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio579770_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio579770_track_types)
                .putExtra(EXTRA + "FILENAME", m.type.getSimpleName() + ".json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        host.settle();
        // Returns a copy because the next run or expand clears heard.
        return new ArrayList<>(heard);
    }

    private List<String> run(Manager m, String action, String filename) {
        heard.clear();
        // filename may be null, which is how the tests reach the no-filename errors.
        app.startService(new Intent(m.prefix + "action." + action, null, app, m.type)
                .putExtra(EXTRA + "FILENAME", filename));
        host.settle();
        return new ArrayList<>(heard);
    }

    /** Records each broadcast of the manager as its name and, when it has one, its status. */
    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"))
            filter.addAction(prefix + "broadcast." + name);
        // An intent matches a filter only if the filter holds all of the intent's categories, so
        // adding DEFAULT lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Keeps the action's text after "broadcast." plus the status if there is one, e.g.
                // prefix + "broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" becomes
                // "PLAYLIST_NOT_LOADED STALE", and a broadcast without STATUS becomes its bare
                // name.
                heard.add(intent.getAction().substring((prefix + "broadcast.").length()) + (status != null ? " " + status : ""));
            }
        };
        // The receiver is registered with the local broadcast manager and stays registered for the
        // rest of the test.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    private static List<String> rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // RecyclerView creates its row views only during layout, so it is measured and laid out at
        // a fixed 1080x1920 first; only rows that fit in that area are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        return titles;
    }
}
