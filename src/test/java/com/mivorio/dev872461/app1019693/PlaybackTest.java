/*
 * Drives the player screen and AudioService through an AppHost under Robolectric, where every
 * media source gets a 3000 ms duration from the host. Tests tap rows, press transport buttons and
 * choose context items, then read the current row from the activated row's state label, the
 * screen's text views and the service's state. Playback time passes by advancing the main looper's
 * clock and then settling, so track ends, repeat and shuffle fall at known points. Some tests
 * start the sample server or set ShadowMediaPlayer data sources and exceptions so that tracks fail
 * or play cached copies.
 */
package com.mivorio.dev872461.app1019693;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivorio.dev872461.app1019693.sample.SampleAudioServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String TONE = "http://127.0.0.1:18765/audio/tone.ogg";
    private static final String STREAM = "http://127.0.0.1:18765/stream";

    private AppHost host;
    private ActivityController<Audio579747> controller;
    private Audio579747 screen;

    @Before
    public void startScreen() {
        // The host comes first so that the screen's bindings find the host's binders and the
        // static state has been reset before the screen is created.
        host = new AppHost();
        controller = Robolectric.buildActivity(Audio579747.class).setup();
        screen = controller.get();
        host.settle();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    /**
     * Measuring and laying out on every call makes RecyclerView create its child views; the child
     * index is used as the track position, which holds while the list shows its rows from the
     * first.
     */
    private View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(index);
    }

    /** The row marked current, with the play state it shows. */
    private String currentRow() {
        // Only three rows are checked, one for each track of the screen's playlist.
        for (int i = 0; i < 3; i++) {
            if (row(i).isActivated())
                return i + " " + ((TextView) row(i).findViewById(R.id.row_state)).getText();
        }
        return "none";
    }

    /** Chooses a row's context menu item as the host does. */
    private void contextItem(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        // The screen's handler is called directly, with the track as item id and the action as
        // group id.
        screen.onContextItemSelected(item);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void play(long millis) {
        // Advancing the main looper's clock runs the player's scheduled progress and completion;
        // for example, play(3000) right after a start reaches the end of a 3000 ms track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    @Test
    public void tappedRowPlaysAndPauseResumes() {
        row(1).performClick();
        host.settle();
        assertEquals("1 Playing", currentRow());
        assertEquals("Sample Tone", text(R.id.track_title));
        // 3000 ms is 3 s, which is under an hour, so TimeFormatter gives "%d:%02d", that is, 0:03.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(service().isStreaming());

        play(1000);
        click(R.id.pause);
        assertEquals("1 Paused", currentRow());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals("1 Playing", currentRow());
        assertTrue(service().getPosition() >= 1000);
    }

    @Test
    public void seekBarSeeksAndContextItemsRestartPauseAndStopTheCurrentTrack() {
        row(1).performClick();
        host.settle();
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The call passes fromUser as true, as a drag would, so the screen seeks the service to
        // 2000 ms and 2000 ms shows as 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.settle();
        assertEquals(2000, service().getPosition());
        assertEquals("0:02", text(R.id.time_current));

        // Group 18 restarts the current track, which brings the position back under 500 ms from
        // 2000 ms.
        contextItem(18, 1);
        host.settle();
        assertTrue("restarted from 2000 ms", service().getPosition() < 500);
        // pause and stop act only on the current track
        contextItem(16, 0);
        host.settle();
        assertEquals("1 Playing", currentRow());
        contextItem(16, 1);
        host.settle();
        assertEquals("1 Paused", currentRow());
        contextItem(17, 1);
        host.settle();
        assertEquals("1 Stopped", currentRow());
        // A stopped track keeps its row current, showing Stopped, and the time goes back to 0:00.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void nextAndPreviousMoveTheCurrentRow() {
        row(0).performClick();
        host.settle();
        click(R.id.next);
        assertEquals("1 Playing", currentRow());
        assertEquals("Sample Tone", service().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("0 Playing", currentRow());

        // With another playlist playing, the buttons move only this screen's row.
        Playlist other = new Playlist.PlaylistBuilder("Other/playlist_0", "Other").addTracks(
                new String[]{STREAM}, new String[]{"Other Radio"}, new String[]{""}, new String[]{"live_stream"}).build();
        // Another playlist with one stream is set and played on the service, so the service's
        // current item is no longer this screen's.
        service().setPlaylist(other);
        screen.startService(new Intent(service().getPlayAction(), null, screen, AudioService.class));
        host.settle();
        click(R.id.next);
        click(R.id.next);
        // From row 0, two presses of next move the screen's row to 2, shown as Stopped, because
        // this screen's playlist is not the one playing.
        assertEquals("2 Stopped", currentRow());
        click(R.id.prev);
        assertEquals("1 Stopped", currentRow());
        assertEquals("Other Radio", service().getTrackTitle());
        // The service keeps playing the other playlist's stream through the button presses.
        assertTrue(service().isPlaying());
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        row(1).performClick();
        host.settle();
        // 3000 ms is the full track length, so track 1 ends; with the default mode, play moves on
        // to track 2, and the end of track 2 stops playback.
        play(3000);
        assertEquals("2 Playing", currentRow());
        play(3000);
        assertEquals("2 Stopped", currentRow());
        assertTrue(service().isStopped());

        click(R.id.indicator_repeat);
        // After one click on repeat, the end of track 1 starts track 1 again, and a position under
        // 1000 ms shows it restarted rather than carried on.
        row(1).performClick();
        host.settle();
        play(3000);
        assertEquals("1 Playing", currentRow());
        assertTrue(service().getPosition() < 1000);

        // A second click makes play run on past the last track: 1 goes to 2, then wraps to 0.
        click(R.id.indicator_repeat);
        play(3000);
        assertEquals("2 Playing", currentRow());
        play(3000);
        assertEquals("0 Playing", currentRow());
    }

    @Test
    public void shuffleChangesThePlayOrderAndIsKept() {
        click(R.id.indicator_shuffle);
        // A new order starts with the current track; retry until it differs from the list order.
        for (int tries = 0; tries < 40 && !currentRow().startsWith("2"); tries++) {
            row(0).performClick();
            host.settle();
            click(R.id.indicator_shuffle);
            click(R.id.indicator_shuffle);
            click(R.id.next);
        }
        assertEquals("2 Playing", currentRow());
        click(R.id.next);
        // In an order starting 0, 2, the only track left is 1.
        assertEquals("1 Playing", currentRow());

        // Each restart is a new process that builds the playlist afresh with the stored shuffle.
        List<Integer> listOrder = Arrays.asList(0, 1, 2);
        // The loop restarts at least once and keeps restarting, up to 20 times, while the drawn
        // order matches the list order; each restart destroys the screen and builds a new host and
        // screen.
        for (int tries = 0; tries < 20 && (tries == 0 || playOrder().equals(listOrder)); tries++) {
            controller.pause().stop().destroy();
            host = new AppHost();
            controller = Robolectric.buildActivity(Audio579747.class).setup();
            screen = controller.get();
            host.settle();
            assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        }
        assertNotEquals(listOrder, playOrder());
    }

    /** The play order of the service's playlist, taken by moving on from no current track. */
    private List<Integer> playOrder() {
        // This changes the live playlist's current track: it clears it, then advances until
        // advance returns false, collecting each index, for example [0, 2, 1].
        Playlist playlist = service().getPlaylist();
        playlist.setCurrent(-1);
        List<Integer> order = new ArrayList<>();
        while (playlist.advance(Playlist.AdvanceReason.MANUAL))
            order.add(playlist.getCurrentIndex());
        return order;
    }

    @Test
    public void failedTracksAreSkippedThenReported() {
        // The transform maps every file-descriptor source to the key "asset", so one exception
        // covers the local track; with exceptions for TONE and STREAM too, setting the data source
        // fails for all three tracks.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset");
        for (String source : new String[]{"asset", TONE, STREAM})
            ShadowMediaPlayer.addException(DataSource.toDataSource(source), new IOException("unplayable"));
        click(R.id.indicator_repeat);
        // Two clicks select the mode that wraps from the last track to the first.
        click(R.id.indicator_repeat);
        row(0).performClick();
        host.settle();
        // Repeat all would go round for ever; the error count stops it after each track failed.
        assertTrue(service().isStopped());
        // The title reports the last track that failed.
        assertEquals("Unable to play Sample Radio", text(R.id.track_title));
    }

    @Test
    public void playForAnotherPlaylistLoadsItFirst() {
        AudioService service = service();
        Audio579747_PlaylistManager.setCurrentPlaylist(service.getPlaylist());
        screen.startService(new Intent("com.mivorio.dev872461.app1019693.Audio579747.PlaylistManager.action.SAVE", null,
                screen, Audio579747_PlaylistManager.class).putExtra(Audio579747_PlaylistManager.EXTRA_FILENAME, "saved.json"));
        host.await(() -> screen.getFileStreamPath("saved.json").exists());
        // With no playlist on the service, the PLAY intent can be met only by running its load
        // intent first.
        service.setPlaylist(null);

        // The intent the cache service sends when a download for the screen has finished.
        Intent load = Audio579747_PlaylistManager.createLoadIntent(screen, "saved.json");
        Intent play = new Intent(service.getPlayAction(), null, screen, AudioService.class)
                .putExtra("com.mivorio.dev872461.app1019693.extra.TRACK_INDEX", 1)
                .putExtra("com.mivorio.dev872461.app1019693.extra.PLAYLIST_ID", "Audio579747/playlist_0")
                .putExtra("com.mivorio.dev872461.app1019693.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(screen, 1, load, 0));
        screen.startService(play);
        // The service loads the playlist through the playlist manager before it plays, so this
        // uses await rather than one settle.
        host.await(service::isPlaying);
        assertEquals("Audio579747/playlist_0", service.getPlaylist().id);
        assertEquals("Sample Tone", service.getCurrentItem().title);
    }

    @Test
    public void remoteTrackPlaysTheCachedCopy() {
        // findCache returns the cache map held in memory for that file, so marking TONE as
        // downloaded here makes the service play the file path rather than stream it.
        AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
        cache.setDownloaded(TONE, true);
        cache.setFilePath(TONE, "/cache/tone.ogg");
        row(1).performClick();
        host.settle();
        assertTrue(service().isPlaying());
        assertFalse(service().isStreaming());
    }

    @Test
    public void launchTrackStartsOnlyWhenThePlayerIsStopped() throws IOException {
        SampleAudioServer server = SampleAudioServer.start(SampleAudioServer.PORT);
        try {
            row(0).performClick();
            host.settle();
            // AutoPlayTrack 1 asks the second screen to play its track 1 when it starts.
            Intent launch = new Intent(screen, Audio579770.class).putExtra("AutoPlayTrack", 1);
            for (int i = 0; i < 2; i++) {
                ActivityController<Audio579770> other = Robolectric.buildActivity(Audio579770.class, launch).setup();
                RecyclerView list = other.get().findViewById(R.id.recycler);
                // The second screen's list fills later, so the test waits for its five rows.
                host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
                // Playing at first, so the launch leaves it alone; then stopped, so the track starts.
                assertEquals(i == 0 ? "Audio579747/playlist_0" : "Audio579770/playlist_2", service().getPlaylist().id);
                assertEquals(i == 0 ? "Morning Chime" : "Sample Tone", service().getTrackTitle());
                other.pause().stop().destroy();
                // Stopping from the first screen's menu leaves the player stopped, so the next
                // launch is allowed to start its track.
                shadowOf(screen).clickMenuItem(R.id.stop);
                host.settle();
            }
        } finally {
            // This test starts its own server, which tearDown does not know about, so the finally
            // block stops it.
            server.stop();
        }
    }
}
