/*
 * Tests the screens' share action and their set-as-sound actions. Sound requests are handled in
 * the background and answered with SetRingtoneService local broadcasts. setUp marks external
 * storage as mounted and registers a receiver that adds each reply's name to replies. A test picks
 * a context item, waits with host.await until the reply arrives, then checks the default sound URI
 * from RingtoneManager against its MediaStore row and bytes. Saved playlists are written to the
 * file Audio579770 loads at start, so that screen shows known tracks without reading a feed.
 * Refusals are checked through toasts and through replies staying empty.
 */
package com.mivorio.dev872461.app1019693;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.mivorio.dev872461.app1019693.sample.SampleAudioServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
    private static final String REPLY = "com.mivorio.dev872461.app1019693.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> replies = new ArrayList<>();
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        // Storage counts as mounted by default; only the refusal test removes it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(REPLY + "RINGTONE_SET");
        filter.addAction(REPLY + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stores the action without the prefix, e.g. "RINGTONE_SET" or "ERROR".
                replies.add(intent.getAction().substring(REPLY.length()));
            }
        }, filter);
    }

    private <A extends Activity> A start(Class<A> screen) {
        A activity = Robolectric.buildActivity(screen).setup().get();
        host.settle();
        return activity;
    }

    /** The user's answer on the system screen that lets the app modify system settings. */
    private void canWriteSettings(boolean allowed) {
        // MODE_ERRORED stands for the user refusing the write-settings screen and MODE_ALLOWED for
        // the user granting it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Audio579770 started with the playlist saved by an earlier run (loaded, not expanded, so no
     * feed is read): the asset "Evening Bell", the remote "Sample Tone" and a remote track the
     * server does not have; current at index.
     */
    private Audio579770 startWithSavedPlaylist(int current) throws Exception {
        // "gone.ogg" is a remote track the sample server does not serve, which gives the error
        // path a target; the descriptions are empty.
        Playlist saved = new Playlist.PlaylistBuilder("Audio579770/playlist_2", "Saved").addTracks(
                new String[] {"bell.ogg", "http://127.0.0.1:18765/audio/tone.ogg", "http://127.0.0.1:18765/audio/gone.ogg"},
                new String[] {"Evening Bell", "Sample Tone", "Gone"}, new String[] {"", "", ""},
                new String[] {"asset", "remote", "remote"}).build();
        saved.setCurrent(current);
        // This is the file Audio579770 loads at start, as the playlist tests show.
        new Playlist.PlaylistLoader(saved).save(app, "Audio579770_playlist.json");
        return start(Audio579770.class);
    }

    /** The context item of this group for the track at index, as the host hands it over. */
    private static MenuItem item(int group, int index) {
        // group becomes the item's group id and index its item id; in these tests group 1 asks for
        // the ringtone, 2 for the notification sound, 3 for the alarm sound and 4 for sharing.
        return new RoboMenu().add(group, index, 0, "");
    }

    private static String shared(Activity activity) {
        // Taking the next started activity uses up that intent, so a second call sees the next
        // share.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static byte[] read(InputStream in) throws Exception {
        // try-with-resources closes the stream even if reading fails.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    /** The default sound of this kind is the stored copy at path in shared storage with these bytes. */
    private void assertDefaultSound(int type, String kind, String path, byte[] bytes) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        String[] columns = {MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME, kind};
        // RELATIVE_PATH and DISPLAY_NAME are joined with "/" for the comparison, e.g. a stored
        // path "Alarms" and name "chime.ogg" give "Alarms/chime.ogg"; the kind column, such as
        // IS_ALARM, must be 1.
        try (Cursor row = app.getContentResolver().query(uri, columns, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(path, row.getString(0) + "/" + row.getString(1));
            assertEquals(1, row.getInt(2));
        }
        assertArrayEquals(bytes, read(app.getContentResolver().openInputStream(uri)));
    }

    @Test
    public void sharesTheCurrentTrackOrTheAppName() throws Exception {
        Audio579747 plain = start(Audio579747.class);
        shadowOf(plain).clickMenuItem(R.id.share);
        // With no current track the share text falls back to the app name.
        assertEquals("Listening to Mivorio Audio", shared(plain));
        plain.onContextItemSelected(item(4, 0));
        assertEquals("Listening to Morning Chime", shared(plain));

        // The saved playlist's current track is shared although nothing plays.
        Audio579770 expandable = startWithSavedPlaylist(1);
        shadowOf(expandable).clickMenuItem(R.id.share);
        // The current track of the loaded playlist is index 1, so its title and URI are shared.
        assertEquals("Listening to Sample Tone http://127.0.0.1:18765/audio/tone.ogg", shared(expandable));
    }

    @Test
    public void setsABundledTrackAsTheAlarmSound() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        Audio579747 activity = start(Audio579747.class);
        activity.onContextItemSelected(item(3, 0));
        // The reply arrives after the service finishes in the background, so the test waits for it
        // before checking.
        host.await(() -> !replies.isEmpty());

        assertEquals(List.of("RINGTONE_SET"), replies);
        assertDefaultSound(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM,
                "Alarms/chime.ogg", read(app.getAssets().open("Audio579747/chime.ogg")));
    }

    @Test
    public void setsARemoteTrackFromTheNetworkOrAnswersError() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        Audio579770 activity = startWithSavedPlaylist(-1);
        // The server is started only after the screen, since loading the saved playlist reads no
        // network and only setting a remote sound does.
        SampleAudioServer server = SampleAudioServer.start(SampleAudioServer.PORT);
        try {
            // Index 2 is "Gone", which the server lacks; the reply is ERROR and no notification
            // default is set.
            activity.onContextItemSelected(item(2, 2));
            host.await(() -> !replies.isEmpty());
            assertEquals(List.of("ERROR"), replies);
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

            activity.onContextItemSelected(item(2, 1));
            // The second reply belongs to "Sample Tone" at index 1.
            host.await(() -> replies.size() == 2);
        } finally {
            server.stop();
        }
        assertEquals("RINGTONE_SET", replies.get(1));
        assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                "Notifications/tone.ogg", Files.readAllBytes(new File("stubs/sample-audio/tone.ogg").toPath()));
    }

    @Test
    public void asksForTheWriteSettingsPermissionFirst() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        canWriteSettings(false);
        Audio579770 activity = startWithSavedPlaylist(-1);
        activity.onContextItemSelected(item(2, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), shadowOf(dialog).getMessage());
        // Declining the dialog drops the request, so granting the permission afterwards and
        // returning a result sets nothing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        canWriteSettings(true);
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        host.settle();
        assertTrue(replies.isEmpty());

        canWriteSettings(false);
        activity.onContextItemSelected(item(2, 0));
        // Accepting opens the system write-settings screen for this package and expects a result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals("package:com.mivorio.dev872461.app1019693", settings.getDataString());
        canWriteSettings(true);
        // Once the permission is granted and the result comes back, the pending request for index
        // 0, "Evening Bell", proceeds as a notification sound.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        host.await(() -> !replies.isEmpty());
        assertEquals(List.of("RINGTONE_SET"), replies);
        assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                "Notifications/bell.ogg", read(app.getAssets().open("Audio579770/bell.ogg")));
    }

    @Test
    public void refusesLiveStreamsRingtonesWithoutAPhoneAndMissingStorage() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        Audio579747 activity = start(Audio579747.class);
        // Index 2 of the plain playlist is "Sample Radio", a live stream, which is refused with a
        // toast.
        activity.onContextItemSelected(item(2, 2));
        assertEquals("A live stream can't be set as your notification sound.", ShadowToast.getTextOfLatestToast());

        // A device with no phone radio refuses the ringtone request.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        activity.onContextItemSelected(item(1, 0));
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // With external storage removed, the alarm request is refused before the service is asked.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        activity.onContextItemSelected(item(3, 0));
        assertEquals("Unable to set the alarm sound: external storage is not available.", ShadowToast.getTextOfLatestToast());
        host.settle();
        // Every refusal happens on the screen, so no reply ever arrives.
        assertTrue(replies.isEmpty());
    }
}
