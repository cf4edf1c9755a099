package com.dralerio.djangklungremixfullbass;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A track set as ringtone, notification sound or alarm from its context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The body served for chime.wav; assertDefault compares the copied notification file to these
     * exact bytes.
     */
    private static final byte[] CHIME = "RIFF chime".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private MediaStoreStandIn mediaStore;
    /**
     * Holds "set" or "error" plus any message, one entry per broadcast; each check waits for an
     * entry and then clears the list.
     */
    private final List<String> results = new ArrayList<>();

    /** Stands in for the device's MediaStore: keeps the rows the service registers. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Keyed by the uri insert returns, so the uri the system stores as a default leads to the
         * row and its DATA file path.
         */
        final Map<Uri, ContentValues> rows = new ConcurrentHashMap<>();
        /**
         * Pre-incremented, so ids start at 1 and each insert gets a new uri even after deletes.
         */
        private long lastId;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            Uri row = ContentUris.withAppendedId(uri, ++lastId);
            rows.put(row, values);
            return row;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int before = rows.size();
            // Ignores the uri and selection text and removes every row whose DATA equals the first
            // argument, returning how many rows went.
            rows.values().removeIf(v -> v.getAsString(MediaStore.MediaColumns.DATA).equals(args[0]));
            return before - rows.size();
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // The remaining operations do nothing: a null cursor, a null type and zero rows
            // updated.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        AppHost.install();
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // Port 0 lets the system choose a free port, which url reads back. Only the chime.wav path
        // has a handler, so gone.wav is answered with 404 by the server's default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tones/chime.wav", exchange -> {
            exchange.sendResponseHeaders(200, CHIME.length);
            exchange.getResponseBody().write(CHIME);
            exchange.close();
        });
        server.start();
        // Mounted so copies can go to the public folders; refusalsSetNothing later sets it to
        // unmounted to test the refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE);
                // The action becomes "set" or "error", and an error message follows after a space,
                // giving for example "error HTTP 404 for " and the url.
                results.add(intent.getAction().replace(SetRingtoneService.ACTION_RINGTONE_SET, "set")
                        .replace(SetRingtoneService.ACTION_ERROR, "error") + (message != null ? " " + message : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // stop(0) shuts the server at once without waiting for open exchanges.
        server.stop(0);
    }

    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the WRITE_SETTINGS app op for this uid and package, and the assertion checks that
        // Settings.System.canWrite now agrees so a mismatch fails here.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        assertEquals(allowed, Settings.System.canWrite(app));
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Audio618872 launchWithRemoteTrack() {
        Audio618872 screen = ScreenLaunchTest.launch(Audio618872.class);
        // One row of each source kind: 0 a bundled asset, 1 a remote file the server has, 2 a
        // stream on a closed port, and 3 a remote path the server answers with 404.
        TrackInfoTest.loadPlaylist(new String[]{"djangklung_remix_1.wav", url("/tones/chime.wav"),
                        "http://127.0.0.1:1/live", url("/tones/gone.wav")},
                new String[]{"Remix", "Chime", "Radio", "Gone"}, new String[]{"", "", "", ""},
                new String[]{"asset", "remote", "stream", "remote"});
        return screen;
    }

    /** Waits for the service's answer and checks the default of the type is the file copied into the folder. */
    private void assertDefault(int type, String folder, String name, byte[] content) throws Exception {
        // Exactly one "set" means no error came first; clearing makes the next call wait for a
        // fresh answer.
        AppHost.waitFor("ringtone service", () -> !results.isEmpty());
        assertEquals(Arrays.asList("set"), results);
        results.clear();
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        ContentValues row = mediaStore.rows.get(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
    }

    private byte[] asset(String path) throws Exception {
        try (InputStream in = app.getAssets().open(path)) {
            // Takes available() as the whole size, and the assertion makes sure one read filled
            // the buffer.
            byte[] bytes = new byte[in.available()];
            assertEquals(bytes.length, in.read(bytes));
            return bytes;
        }
    }

    @Test
    public void eachTypeBecomesTheDefault() throws Exception {
        // Both permissions are granted up front, so no dialog appears and each choice goes
        // straight to the service.
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio618872 screen = launchWithRemoteTrack();
        byte[] remix = asset("Audio618872/playlist_0/djangklung_remix_1.wav");

        // Each choice copies the file into the type's public folder under its file name; row 1 is
        // downloaded, so its copy holds CHIME.
        TrackInfoTest.choose(screen, 0, R.string.audio_context_menu_ringtone);
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "djangklung_remix_1.wav", remix);
        TrackInfoTest.choose(screen, 1, R.string.audio_context_menu_notification_sound);
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "chime.wav", CHIME);
        TrackInfoTest.choose(screen, 0, R.string.audio_context_menu_alarm_sound);
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "djangklung_remix_1.wav", remix);
    }

    @Test
    public void permissionsAreAskedForAndTheRequestResumes() throws Exception {
        allowWriteSettings(false);
        Audio618872 screen = ScreenLaunchTest.launch(Audio618872.class);

        // Without write access the choice shows a dialog whose positive button opens the system
        // write-settings screen for a result with PERMISSION_WRITE_SETTINGS.
        TrackInfoTest.choose(screen, 0, R.string.audio_context_menu_alarm_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.pump();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(Audio618872.PERMISSION_WRITE_SETTINGS, settings.requestCode);

        // Access is allowed before the result arrives; the screen then asks for storage
        // permission, and granting it finishes the pending alarm choice without choosing again.
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "djangklung_remix_1.wav",
                asset("Audio618872/playlist_0/djangklung_remix_1.wav"));
    }

    @Test
    public void deniedStoragePermissionSetsNothing() throws Exception {
        allowWriteSettings(true);
        Audio618872 screen = ScreenLaunchTest.launch(Audio618872.class);
        // With the rationale flag set, the choice first shows an explanation dialog, and its
        // positive button makes the permission request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        TrackInfoTest.choose(screen, 0, R.string.audio_context_menu_notification_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.pump();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        AppHost.pump();
        // After a denial no service is started and the notification default stays null.
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refusalsSetNothing() throws Exception {
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With no phone type, the context menu must leave out the ringtone entry.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        Audio618872 screen = launchWithRemoteTrack();

        ListView menu = TrackInfoTest.openMenu(screen, 0);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            labels.add(menu.getAdapter().getItem(i).toString());
        }
        assertFalse(labels.contains(screen.getString(R.string.audio_context_menu_ringtone)));
        // Dismissed so the next choose opens a fresh menu.
        ShadowDialog.getLatestDialog().dismiss();

        // A live stream is refused on the screen with a toast; the 404 track reaches the service,
        // which broadcasts an error naming the status and url.
        TrackInfoTest.choose(screen, 2, R.string.audio_context_menu_notification_sound);
        assertEquals("Unable to set a live stream as notification sound", ShadowToast.getTextOfLatestToast());
        TrackInfoTest.choose(screen, 3, R.string.audio_context_menu_notification_sound);
        AppHost.waitFor("error broadcast", () -> !results.isEmpty());
        assertEquals(Arrays.asList("error HTTP 404 for " + url("/tones/gone.wav")), results);
        // Unmounted storage is refused by a toast before any service starts, and none of the
        // refusals set a notification default.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        TrackInfoTest.choose(screen, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        AppHost.pump();
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
