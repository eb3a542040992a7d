/*
 * Tests the cache service's download paths under Robolectric against a local HTTP server on
 * SampleAudioServer.PORT: download and delete, download then play, cancelling queued and running
 * downloads, refusing a live stream and HTML, reloading the saved cache index after a restart, and
 * finishing a download for a cache that is no longer selected. Each test gets a fresh AppHost and
 * the AudioCacheService instance that host binds to the screens. Screens are driven by calling
 * their context-item handler directly, and settle or await delivers the started services and
 * drains loopers before the assertions run. tearDown stops any server that a test started.
 */
package com.mivorio.dev872461.app1019693;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev872461.app1019693.CacheItem.CacheState;
import com.mivorio.dev872461.app1019693.sample.SampleAudioServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String TONE = "http://127.0.0.1:" + SampleAudioServer.PORT + "/audio/tone.ogg";
    private static final String STREAM = "http://127.0.0.1:" + SampleAudioServer.PORT + "/stream";
    private static final String PLAY = "com.mivorio.dev872461.app1019693.audio.action.PLAY";
    private static final String DOWNLOADER = "com.mivorio.dev872461.app1019693.FileDownloader.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private SampleAudioServer sample;
    private HttpServer slow;
    private AppHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // This is set before the host is built, because the AppHost constructor already creates
        // AudioCacheService, so the service sees mounted storage from onCreate on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
        // This is the same instance the host hands to the screens' bindings, so the cache state
        // that the screens change is the state the assertions read.
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Each server is null unless the test started it; stop(0) closes the HttpServer without
        // waiting for open exchanges.
        if (sample != null) sample.stop();
        if (slow != null) slow.stop(0);
    }

    private <A extends Activity> A start(Class<A> screen) {
        A activity = Robolectric.buildActivity(screen).setup().get();
        // settle delivers the services that the screen started while it was created and resumed,
        // before the test chooses anything.
        host.settle();
        return activity;
    }

    /** Chooses a track's context item as the host does. */
    private static void choose(Activity screen, int group, int track) {
        // The track index goes in as the item id and the action as the group id. The screen's
        // handler is called directly, with no menu or view involved.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    private String[] cachedFiles() {
        // File.list returns null when the directory does not exist, so a cache directory that was
        // never made counts as empty.
        String[] files = new File(CacheSettings.getCacheDirectory()).list();
        return files != null ? files : new String[0];
    }

    private AudioCacheMap saved(String filename) {
        try {
            // A file that cannot be read comes back as AudioCacheMap.EMPTY, so a poll before the
            // file is written reads "not downloaded" instead of throwing.
            return AudioCacheMap.load(app, filename);
        } catch (IOException e) {
            return AudioCacheMap.EMPTY;
        }
    }

    /** The file downloader's DOWNLOADING, PROGRESS and DOWNLOADED replies, as they come. */
    private List<Intent> downloaderReplies() {
        List<Intent> replies = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED"}) filter.addAction(DOWNLOADER + action);
        // An intent matches a filter only if every category it carries is in the filter, so adding
        // DEFAULT lets replies that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered on the broadcast manager that the new AppHost reset, so only
        // this test's replies are collected, in arrival order.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { replies.add(intent); }
        }, filter);
        return replies;
    }

    @Test
    public void downloadsTrackIntoCacheAndDeletesIt() throws Exception {
        sample = SampleAudioServer.start(SampleAudioServer.PORT);
        List<Intent> replies = downloaderReplies();
        Audio579747 screen = start(Audio579747.class);

        // As the assertions show, group 12 on track 1 downloads TONE into the cache and pins it.
        choose(screen, 12, 1);
        // The download runs on a thread of the downloader, so the test polls with await instead of
        // settling once.
        host.await(() -> cache.getCacheItem(TONE).state == CacheState.DOWNLOADED);
        File file = new File(cache.getFilePath(TONE));
        byte[] tone = Files.readAllBytes(new File("stubs/sample-audio/tone.ogg").toPath());
        assertTrue(cache.getCacheItem(TONE).pinned);
        assertArrayEquals(tone, Files.readAllBytes(file.toPath()));
        // Order matters: DOWNLOADING comes first, then PROGRESS carrying the bytes received so far
        // and the total, here the stub file's length from the Content-Length.
        assertEquals(DOWNLOADER + "DOWNLOADING", replies.get(0).getAction());
        Intent progress = replies.get(1);
        assertEquals(DOWNLOADER + "PROGRESS", progress.getAction());
        assertTrue(progress.getLongExtra(AudioCacheService.FILEDOWNLOADER_EXTRA_PROGRESS_BYTES, 0) > 0);
        assertEquals(tone.length, progress.getLongExtra(AudioCacheService.FILEDOWNLOADER_EXTRA_TOTAL_BYTES, 0));

        // Group 19 deletes the download; the entry stays with state READY, but isCached turns
        // false once the file is gone.
        choose(screen, 19, 1);
        host.await(() -> !file.exists() && cache.getCacheItem(TONE).state == CacheState.READY);
        assertFalse(cache.isCached(TONE));
    }

    @Test
    public void downloadsThenPlays() throws Exception {
        sample = SampleAudioServer.start(SampleAudioServer.PORT);
        Audio579770 screen = start(Audio579770.class);

        // Group 11 on track 1 downloads first, and only afterwards does the screen start
        // AudioService with a PLAY intent for track 1.
        choose(screen, 11, 1);
        // The PLAY intent shows up in host.delivered only after the download has finished and the
        // service has been started, so await polls the delivered list.
        host.await(() -> host.delivered.stream().anyMatch(intent -> PLAY.equals(intent.getAction())));
        assertTrue(cache.isCached(TONE));
        Intent play = host.delivered.stream().filter(intent -> PLAY.equals(intent.getAction())).findFirst().get();
        assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
        assertEquals(1, play.getIntExtra("com.mivorio.dev872461.app1019693.extra.TRACK_INDEX", -1));
    }

    @Test
    public void cancelsQueuedAndRunningDownloads() throws Exception {
        // The track comes chunked, with no length, 1 KB each 50 ms, so a download left alone takes 5 s.
        List<Intent> replies = downloaderReplies();
        // Binds the sample server's port and path, so TONE resolves to this slow handler. Sending
        // headers with a length of 0 makes HttpServer use chunked encoding.
        slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), SampleAudioServer.PORT), 0);
        slow.createContext("/audio/tone.ogg", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 100; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException hungUp) {
                // the downloader went away
            }
        });
        // Without an executor, exchanges run on the server's dispatcher thread; the pool keeps a
        // five-second response from blocking the server.
        slow.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        slow.start();
        Audio579747 screen = start(Audio579747.class);

        // No settle runs between the two choices, so group 13 cancels the download while its
        // intent is still queued and undelivered.
        choose(screen, 12, 1);
        choose(screen, 13, 1);
        host.await(() -> cache.getCacheItem(TONE).state == CacheState.CANCELLED);

        choose(screen, 12, 1);
        // Takes the new download intent off the started-service queue before settle can deliver
        // it. The test then hands it to FileDownloader directly so it can watch the download while
        // it runs.
        Intent download = shadowOf(app).getNextStartedService();
        host.service(FileDownloader.class).onStartCommand(download, 0, 1000);
        // The TO_PATH extra names the file the downloader writes, which exists as a partial file
        // during the download.
        File partial = new File(download.getStringExtra(AudioCacheService.FILEDOWNLOADER_EXTRA_TO_PATH));
        long deadline = System.currentTimeMillis() + 5000;
        // Polls for up to 5 s, the time the slow server needs for the whole track, and idles only
        // the main looper so the downloader's replies are delivered.
        while (!(cache.getCacheItem(TONE).state == CacheState.DOWNLOADING && partial.exists())
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(partial.exists());
        // An unknown length is a total of 0, which the progress notification shows as no bar.
        assertEquals(0, replies.get(replies.size() - 1).getLongExtra(AudioCacheService.FILEDOWNLOADER_EXTRA_TOTAL_BYTES, -1));
        // Cancelling mid-download must remove the partial file too, which is why the cache
        // directory has to end up empty.
        choose(screen, 13, 1);
        host.await(() -> cache.getCacheItem(TONE).state == CacheState.CANCELLED);
        assertEquals(0, cachedFiles().length);
    }

    @Test
    public void refusesLiveStreamAndHtml() throws Exception {
        sample = SampleAudioServer.start(SampleAudioServer.PORT);
        Audio579747 screen = start(Audio579747.class);

        // Track 2 is the live stream: no cache entry is made and no download service is started.
        choose(screen, 12, 2);
        assertFalse(cache.hasEntry(STREAM));
        assertNull(shadowOf(app).peekNextStartedService());

        String html = sample.url("/7.html");
        cache.queueDownload(html);
        // HTML is refused only after it is fetched, so the entry ends in ERROR, polled with await,
        // and no file is kept.
        host.await(() -> cache.getCacheItem(html).state == CacheState.ERROR);
        assertEquals(0, cachedFiles().length);
    }

    @Test
    public void cacheIndexSurvivesRestart() throws Exception {
        sample = SampleAudioServer.start(SampleAudioServer.PORT);
        Audio579770 screen = start(Audio579770.class);
        choose(screen, 12, 1);
        // The test waits for the index file, not just the state, because the restart below reads
        // only what was saved to disk.
        host.await(() -> app.getFileStreamPath("audio_cache.dat").exists());

        // A new host clears the static cache registry and the broadcast manager, so the restarted
        // service has to rebuild its index from audio_cache.dat.
        host = new AppHost();
        AudioCacheService restarted = host.service(AudioCacheService.class);
        Audio579770 again = start(Audio579770.class);
        host.await(() -> restarted.isCached(TONE));
        assertEquals(CacheState.DOWNLOADED, restarted.getCacheItem(TONE).state);
        assertTrue(new File(restarted.getFilePath(TONE)).exists());

        // asked again, it is already cached: no download starts and no notification stays
        choose(again, 12, 1);
        host.settle();
        // No foreground notification in this process means the repeated request started no
        // download.
        assertNull(shadowOf(restarted).getLastForegroundNotification());
    }

    @Test
    public void marksDownloadInCacheThatIsNotCurrent() throws Exception {
        sample = SampleAudioServer.start(SampleAudioServer.PORT);
        // Each selectCache is followed by settle, so the selection is complete before the next
        // step.
        cache.selectCache("audio_cache.dat");
        host.settle();
        cache.queueDownload(TONE);
        // Holds the download intent back until the other cache is selected, so it finishes for a
        // cache that is no longer current.
        Intent download = shadowOf(app).getNextStartedService();
        cache.selectCache("other.dat");
        host.settle();

        app.startService(download);
        // saved reloads the file on every poll, so this waits until the finished download is
        // recorded in the first cache's saved index, not in the current map.
        host.await(() -> saved("audio_cache.dat").isDownloaded(TONE));
        assertFalse(cache.hasEntry(TONE));
        assertTrue(new File(saved("audio_cache.dat").getFilePath(TONE)).exists());
    }
}
