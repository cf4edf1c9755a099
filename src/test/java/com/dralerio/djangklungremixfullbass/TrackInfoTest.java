/*
 * Tests the track info dialog reached from a row's long-press menu for asset, remote, stream and
 * missing tracks. A loopback HTTP server serves one status page. It counts requests and can hold
 * them until a latch is released, letting a test cancel while a lookup is in flight. Tests set the
 * page text (and hold) before choosing the menu item, since the handler reads them on its own
 * thread. The helpers choose, loadPlaylist and infoDialog drive the screen, and shown flattens the
 * dialog's visible sections into one string for assertions.
 */
package com.dralerio.djangklungremixfullbass;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Track info from a row's context menu, for each kind of track. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    /**
     * Atomic because the server's handler thread increments it while the test thread reads it.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * Read on the server thread; a test that loads a stream must set it first, or the handler
     * fails on null.
     */
    private volatile String statusPage;
    /**
     * One count: a single countDown frees every held request, and tearDown counts it down so no
     * handler thread stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private volatile boolean hold;

    @Before
    public void setUp() throws Exception {
        AppHost.install();
        // Port 0 lets the system pick a free port, which url reads back; backlog 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            try {
                if (hold) {
                    // An interrupt ends the wait early, and the page is still sent.
                    release.await();
                }
            } catch (InterruptedException ignored) {
            }
            byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent, so the client reads a fixed-length response.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Releases held requests before stopping, so stop(0) does not cut off a thread that is
        // still waiting.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Long-presses a row and gives the list of its context menu. */
    static ListView openMenu(Activity activity, int row) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Asserts the long press was handled; the latest dialog is then taken to be the context
        // menu's AlertDialog.
        assertTrue(recycler.getChildAt(row).performLongClick());
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /** Long-presses a row and picks the context menu item with the given label. */
    static void choose(Activity activity, int row, int label) {
        ListView menu = openMenu(activity, row);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Compares each item's text with the label string and clicks the first match; fail
            // runs only if none matches.
            if (menu.getAdapter().getItem(i).toString().equals(activity.getString(label))) {
                shadowOf(menu).performItemClick(i);
                return;
            }
        }
        fail("no context menu item " + activity.getString(label));
    }

    /** Puts a playlist into the screen the way the playlist manager does after loading one. */
    static void loadPlaylist(String[] files, String[] titles, String[] descriptions, String[] types) {
        String id = "Audio618872/playlist_0";
        // The playlist is set statically and then announced by the loaded broadcast, so the screen
        // rebuilds its rows from it; the pump lets that happen before a row is long-pressed.
        Audio618872_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander(id, id).addTracks(files, titles, descriptions, types).build());
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
                new Intent(Audio618872_PlaylistManager.AUDIO618872_PLAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED));
        AppHost.pump();
    }

    private static Dialog infoDialog() throws Exception {
        AppHost.waitFor("track info dialog", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // The progress dialog shows first, so the wait lasts until the latest dialog is a
            // showing one with a title_text view.
            return d.isShowing() && d.findViewById(R.id.title_text) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    /** The texts of the dialog's visible sections, joined by "|". */
    private static String shown(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        // The order is fixed and hidden sections are skipped, so title, artist and description
        // alone give "Remote Song|Remote Artist|<description>".
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView view = (TextView) dialog.findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                text.append(text.length() > 0 ? "|" : "").append(view.getText());
            }
        }
        return text.toString();
    }

    @Test
    public void assetShowsItsTags() throws Exception {
        Audio618872 screen = ScreenLaunchTest.launch(Audio618872.class);
        // Keys the fd form by offset only; only the fd/offset/length form is registered here, so
        // the asset lookup must open the track that way.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor afd = screen.getAssets().openFd("Audio618872/playlist_0/djangklung_remix_1.wav");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Angklung");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dj Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Full Bass");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        choose(screen, 0, R.string.audio_context_menu_track_info);
        // The lookup is asynchronous, so right after the choice the latest dialog is still the
        // progress dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals("Angklung|Dj Artist|Full Bass|2019|First remix of the angklung set.", shown(infoDialog()));
    }

    @Test
    public void remoteFileShowsItsTagsAndSurvivesRotation() throws Exception {
        // Built through a controller so the test can rotate it later.
        ActivityController<Audio618872> controller = Robolectric.buildActivity(Audio618872.class).setup();
        AppHost.pump();
        String uri = url("/song.mp3");
        // No title tag: the playlist title stands in.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        // Sixty copies of the line with the final newline trimmed make the text long enough to
        // scroll 300 pixels.
        String description = new String(new char[60]).replace("\0", "A long line of the description.\n").trim();
        loadPlaylist(new String[]{uri}, new String[]{"Remote Song"}, new String[]{description}, new String[]{"remote"});

        choose(controller.get(), 0, R.string.audio_context_menu_track_info);
        Dialog dialog = infoDialog();
        String expected = "Remote Song|Remote Artist|" + description;
        assertEquals(expected, shown(dialog));
        ScrollView scroll = (ScrollView) dialog.findViewById(R.id.scrollview);
        scroll.scrollTo(0, 300);
        // Checks that 300 is reachable, so the later check proves the offset was restored and not
        // clamped.
        assertEquals(300, scroll.getScrollY());

        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        AppHost.pump();
        // Robolectric's ShadowActivity keeps managed dialogs to itself and does not restore them;
        // this is the framework's restoreManagedDialogs step for the dialog that was showing.
        controller.get().showDialog(Audio618872.DIALOG_TRACK_INFO_ID);
        AppHost.pump();
        Dialog restored = ShadowDialog.getLatestDialog();
        // A new dialog instance must show the same text and scroll offset, which is how state
        // carried across the rotation is observed.
        assertTrue(restored != dialog && restored.isShowing());
        assertEquals(expected, shown(restored));
        assertEquals(300, restored.findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void liveStreamShowsShoutcastStatus() throws Exception {
        Audio618872 screen = ScreenLaunchTest.launch(Audio618872.class);
        // The expected text maps fields 1, 3, 4, 5 and 6 to listeners 12, peak 45, max 100, unique
        // 11 and bitrate 128, and everything after the sixth comma, comma included, to the song.
        statusPage = "<html><body>12,1,45,100,11,128,Artist - Song, Part 2</body></html>";
        loadPlaylist(new String[]{url("/stream")}, new String[]{"Radio"}, new String[]{""}, new String[]{"stream"});

        choose(screen, 0, R.string.audio_context_menu_track_info);
        // A blank description is hidden, and the stream's song follows the title after a blank
        // line.
        assertEquals("Radio\n\nArtist - Song, Part 2|Online\nListeners: 12 (11 unique)\nPeak listeners: 45\n"
                + "Max listeners: 100\n" + screen.getString(R.string.metadata_bitrate, 128), shown(infoDialog()));
    }

    @Test
    public void badStatusPageIsNotAskedAgain() throws Exception {
        Audio618872 screen = ScreenLaunchTest.launch(Audio618872.class);
        // A body without the comma-separated fields yields no status section, only title and
        // description.
        statusPage = "<html><body>Server busy</body></html>";
        loadPlaylist(new String[]{url("/stream")}, new String[]{"Radio"}, new String[]{"Live"}, new String[]{"stream"});

        choose(screen, 0, R.string.audio_context_menu_track_info);
        Dialog first = infoDialog();
        assertEquals("Radio|Live", shown(first));
        ((android.support.v7.app.AlertDialog) first).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppHost.pump();
        assertFalse(first.isShowing());
        choose(screen, 0, R.string.audio_context_menu_track_info);
        AppHost.pump();
        // No wait here: after a bad page the dialog appears without another request, which the
        // count of 1 confirms.
        Dialog second = ShadowDialog.getLatestDialog();
        assertTrue(second.isShowing() && second.findViewById(R.id.title_text) != null);
        assertEquals("Radio|Live", shown(second));
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void missingAssetShowsTitleAndDescription() throws Exception {
        Audio618872 screen = ScreenLaunchTest.launch(Audio618872.class);
        // An asset that is not bundled still gets a dialog built from the playlist's own title and
        // description.
        loadPlaylist(new String[]{"missing.wav"}, new String[]{"Lost"}, new String[]{"Not bundled"},
                new String[]{"asset"});

        choose(screen, 0, R.string.audio_context_menu_track_info);
        assertEquals("Lost|Not bundled", shown(infoDialog()));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        Audio618872 screen = ScreenLaunchTest.launch(Audio618872.class);
        statusPage = "<html><body>12,1,45,100,11,128,Song</body></html>";
        // Makes the handler block until release, keeping the lookup in flight.
        hold = true;
        loadPlaylist(new String[]{url("/stream")}, new String[]{"Radio"}, new String[]{""}, new String[]{"stream"});

        choose(screen, 0, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Taken before cancelling, so the test can follow this lookup to its end.
        TrackInfoTask lookup = screen.trackInfoLoader;
        // Waits until the request has reached the server and is held.
        AppHost.waitFor("status request", () -> statusRequests.get() == 1);
        progress.cancel();
        // Released only after the cancel, so the response arrives after the progress dialog was
        // cancelled.
        release.countDown();
        AppHost.waitFor("lookup end", () -> lookup.getStatus() == android.os.AsyncTask.Status.FINISHED);
        AppHost.pump();
        assertFalse(progress.isShowing());
        // No info dialog replaced the cancelled progress dialog, and the page was not recorded in
        // lastBadHtml.
        assertTrue(ShadowDialog.getLatestDialog() == progress);
        assertEquals(null, screen.lastBadHtml);
    }
}
