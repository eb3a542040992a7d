/*
 * Drives the Track info action of two list screens against the loopback sample server. Each test
 * builds a screen, waits for its list to fill, picks a row's context item, and then checks the
 * progress dialog, the fetched info dialog and its sections. Sections are read through their
 * TextViews, and a hidden one counts as null. A fresh sample server takes its fixed port before
 * each test and is stopped after. Tests that need the port silent, or held by a different server,
 * stop it early.
 */
package com.mivorio.dev872461.app1019693;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mivorio.dev872461.app1019693.sample.SampleAudioServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

/** The context item "Track info": progress dialog, fetch, info dialog, cancel and rotation. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {
    /**
     * Robolectric's activity keeps dialogs of its own; the screens rely on the platform's managed
     * dialogs (prepared at each show, closed by removeDialog, saved and restored with the state).
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The Activity instance this shadow is attached to, filled in by Robolectric.
         */
        @RealObject private Activity activity;

        /**
         * Each override hands the call to the real Activity method, so onCreateDialog and
         * onPrepareDialog run as on a device instead of through ShadowActivity.
         */
        @Implementation protected void showDialog(int id) { platform().showDialog(id); }
        @Implementation protected boolean showDialog(int id, Bundle args) { return platform().showDialog(id, args); }
        @Implementation protected void dismissDialog(int id) { platform().dismissDialog(id); }
        @Implementation protected void removeDialog(int id) { platform().removeDialog(id); }

        private Platform platform() { return reflector(Platform.class, activity); }
    }

    @ForType(Activity.class)
    interface Platform {
        @Direct void showDialog(int id);
        @Direct boolean showDialog(int id, Bundle args);
        @Direct void dismissDialog(int id);
        @Direct void removeDialog(int id);
    }

    /**
     * The expected multi-line texts below join their lines with this separator.
     */
    private static final String NL = System.getProperty("line.separator");
    /**
     * Null once stopSampleServer has run, which keeps stopServer from stopping it a second time.
     */
    private SampleAudioServer server;
    private final AppHost host = new AppHost();

    @Before
    public void startServer() throws IOException {
        server = SampleAudioServer.start(SampleAudioServer.PORT);
    }

    @After
    public void stopServer() {
        if (server != null)
            server.stop();
    }

    /**
     * Frees SampleAudioServer.PORT, so a test can leave it unanswered or bind a server of its own
     * there.
     */
    private void stopSampleServer() {
        server.stop();
        server = null;
    }

    /** Chooses "Track info" on a row's context menu as the host delivers it. */
    private static void chooseTrackInfo(Activity activity, int index) {
        // RoboMenuItem(index) makes the row index the item's id.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    private <A extends Activity> A start(Class<A> screen) {
        // setup takes the screen through its lifecycle up to visible before the list is awaited.
        A activity = Robolectric.buildActivity(screen).setup().get();
        host.await(() -> listed(activity));
        return activity;
    }

    private static boolean listed(Activity activity) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount() > 0;
    }

    /** Waits for the info dialog and returns it. */
    private Dialog infoDialog() {
        // Both checks read only the latest dialog, so an older info dialog that is still the
        // latest also passes; a caller that needs a new one must wait for it first.
        host.await(() -> isInfo(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static boolean isInfo(Dialog dialog) {
        // ProgressDialog extends AlertDialog, so it has to be excluded to tell the info dialog
        // from the progress dialog.
        return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog);
    }

    /** A section's text, null while the section is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Both INVISIBLE and GONE give null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void liveStreamShowsSongTitleAndServerStatus() {
        Audio579747 activity = start(Audio579747.class);
        // Row 2 is the live stream. Sample Radio is the icy-name header the sample server sends on
        // /stream, and the rest of the expected text matches its /7.html page.
        chooseTrackInfo(activity, 2);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Dialog info = infoDialog();
        assertEquals("Sample Radio" + NL + NL + "Sample Tone", text(info, R.id.title_text));
        // Each number is a field of the status line, which gives current listeners, a fixed 1,
        // peak, maximum 32, unique listeners and bitrate 64, in that order.
        assertEquals("Server status: online" + NL + "Current listeners: 0 (0 unique)" + NL + "Peak listeners: 0" + NL
                + "Max listeners: 32" + NL + "Bitrate: 64 kbps", text(info, R.id.shoutcast_text));
        assertEquals("A live stream from the sample server.", text(info, R.id.description_text));
        // The live stream has no artist, so that section is hidden.
        assertNull(text(info, R.id.artist_text));
    }

    @Test
    public void assetAndRemoteFileShowTheirTags() {
        Audio579770 activity = start(Audio579770.class);
        // Stands in for the device's decoder: the tags the sample files carry, by data source.
        long bellOffset;
        // The bell's start offset is its key, because the transform below names each descriptor
        // source by its offset alone.
        try (android.content.res.AssetFileDescriptor bell = activity.getAssets().openFd("Audio579770/bell.ogg")) {
            bellOffset = bell.getStartOffset();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // Any descriptor data source becomes asset@offset, which matches the first row's key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Each row holds the data source followed by title, artist, album and year, so keys[k]
        // takes file[k + 1].
        String[][] tags = { { "asset@" + bellOffset, "Evening Bell", "Sample Artist", "Sample Sounds", "2025" },
                { server.url("/audio/tone.ogg"), "Sample Tone", "Sample Server", "Remote Samples", "2026" } };
        int[] keys = { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR };
        for (String[] file : tags)
            for (int k = 0; k < keys.length; k++)
                ShadowMediaMetadataRetriever.addMetadata(file[0], keys[k], file[k + 1]);

        for (int index = 0; index < 2; index++) {
            chooseTrackInfo(activity, index);
            String artist = tags[index][2];
            // Waiting for this row's artist keeps the second round from reading the first round's
            // dialog, which may still be the latest.
            host.await(() -> isInfo(ShadowDialog.getLatestDialog())
                    && artist.equals(text(ShadowDialog.getLatestDialog(), R.id.artist_text)));
            Dialog info = infoDialog();
            assertEquals(tags[index][1], text(info, R.id.title_text));
            assertEquals(tags[index][3], text(info, R.id.album_text));
            assertEquals(tags[index][4], text(info, R.id.year_text));
            assertNull(text(info, R.id.shoutcast_text));
            ((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Lets the dismissal finish before the next row is chosen.
            host.settle();
        }
    }

    @Test
    public void unreadableStatusPageShowsTheItemItself() throws IOException {
        Audio579770 activity = start(Audio579770.class);
        // With the port closed, the first round's request finds no server.
        stopSampleServer();
        // First no server answers, then one whose 7.html is no status page.
        HttpServer other = null;
        try {
            for (int round = 0; round < 2; round++) {
                chooseTrackInfo(activity, 2);
                Dialog info = infoDialog();
                // In both rounds the dialog shows the item's own title and description and no
                // status section.
                assertEquals("Sample Radio", text(info, R.id.title_text));
                assertEquals("A live stream from the sample server.", text(info, R.id.description_text));
                assertNull(text(info, R.id.shoutcast_text));
                ((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                host.settle();
                if (other == null) {
                    // Binds the port the stopped server left free; a backlog of 0 means the system
                    // default.
                    other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), SampleAudioServer.PORT), 0);
                    other.createContext("/", exchange -> {
                        // Every path, /7.html included, gets this page with code 200.
                        byte[] page = "<html><body>Not found</body></html>".getBytes();
                        exchange.sendResponseHeaders(200, page.length);
                        exchange.getResponseBody().write(page);
                        exchange.close();
                    });
                    other.start();
                }
            }
        } finally {
            if (other != null)
                other.stop(0);
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws IOException {
        Audio579747 activity = start(Audio579747.class);
        stopSampleServer();
        AsyncTask<?, ?, ?> task;
        // A server that takes the request and never answers keeps the fetch running.
        try (ServerSocket silent = new ServerSocket(SampleAudioServer.PORT, 10, InetAddress.getLoopbackAddress())) {
            chooseTrackInfo(activity, 2);
            // Kept before cancelling so its state can still be checked afterwards.
            task = activity.metadataTask;
            Dialog progress = ShadowDialog.getLatestDialog();
            progress.cancel();
            // Runs the main-looper work the cancel posted.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(task.isCancelled());
            assertFalse(progress.isShowing());
        }
        // Closing the socket at the end of the try drops the pending connection; the test then
        // waits for the task to end.
        host.await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        // The cancelled fetch never brings up an info dialog.
        assertFalse(isInfo(ShadowDialog.getLatestDialog()));
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void rotationBringsBackTheOpenDialogAndAPendingFetch() {
        // The controller is kept because recreate is called on it.
        ActivityController<Audio579747> chimes = Robolectric.buildActivity(Audio579747.class).setup();
        host.await(() -> listed(chimes.get()));
        chooseTrackInfo(chimes.get(), 0);
        Dialog before = infoDialog();
        assertEquals("Morning Chime", text(before, R.id.title_text));
        // recreate saves the state, destroys the activity and builds a new instance from that
        // state, so the open dialog returns as a different Dialog object.
        chimes.recreate();
        host.settle();
        Dialog after = ShadowDialog.getLatestDialog();
        assertTrue(after != before && after.isShowing());
        assertEquals("Morning Chime", text(after, R.id.title_text));
        assertEquals("A short chime bundled with the app.", text(after, R.id.description_text));

        // Recreated while fetching, before its expandable playlist is loaded again.
        ActivityController<Audio579770> bells = Robolectric.buildActivity(Audio579770.class).setup();
        host.await(() -> listed(bells.get()));
        chooseTrackInfo(bells.get(), 0);
        // There is no settle between the choice and recreate, so the fetch is still running when
        // the state is saved.
        bells.recreate();
        Dialog info = infoDialog();
        assertEquals("Evening Bell", text(info, R.id.title_text));
        assertEquals("A short bell bundled with the app.", text(info, R.id.description_text));

        // Recreated while fetching, while its manager is loading a playlist: without the
        // playlist's folder the asset is not found and the fetch is given up.
        ActivityController<Audio579747> loading = Robolectric.buildActivity(Audio579747.class).setup();
        host.await(() -> listed(loading.get()));
        chooseTrackInfo(loading.get(), 0);
        // Marks the screen's playlist manager as loading in its preferences, so the new instance
        // starts in that state.
        loading.get().getSharedPreferences("com.mivorio.dev872461.app1019693.Audio579747.PlaylistManager", 0)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        loading.recreate();
        host.settle();
        // Only the latest dialog is checked, and it must no longer be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
