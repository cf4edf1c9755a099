/*
 * Drives the Audio618874 screen through Robolectric using AppHost's services, a local HTTP feed
 * server and string arrays supplied through FeedArrays. One test covers tapping a row, pausing,
 * and the cache sync after the screen returns. Another covers expanding a feed entry into its
 * items, saving and reloading the playlist file, and a refresh that fails. The last covers the
 * long-press menu's track info dialog and setting tones. Each test starts from AppHost.install,
 * and tearDown clears the shared arrays and stops any server, so no test sees another's state.
 */
package com.dralerio.djangklungremixfullbass;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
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
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio618874 run through its own code and its own playlist manager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FeedPlaylistTest.FeedArrays.class)
public class Audio618874Test {
    private HttpServer server;
    /**
     * Volatile because the HTTP handler reads it on the server's thread while the test thread sets
     * it.
     */
    private volatile boolean failing;
    /**
     * Counts feed requests, so the test can tell a reload from the saved file apart from a second
     * download.
     */
    private final AtomicInteger fetches = new AtomicInteger();

    @Before
    public void setUp() {
        AppHost.install();
    }

    @After
    public void tearDown() {
        // The arrays map is static and read by the shadow for every screen, so it must be emptied
        // after each test.
        FeedPlaylistTest.FeedArrays.arrays.clear();
        if (server != null) {
            // A delay of 0 stops the server at once and frees its port.
            server.stop(0);
        }
    }

    private static View row(Audio618874 screen, int i) {
        // getChildAt counts laid-out children, which match adapter positions here because the list
        // is never scrolled.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(i);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static PlaylistStatus status() {
        return Audio618874_PlaylistManager.readStatus(RuntimeEnvironment.getApplication());
    }

    /** Tap and pause go through the service; back on screen, the cache sync records the paused track. */
    @Test
    public void tapPlaysPauseAndCacheSyncOnReturn() throws Exception {
        // setup drives the screen through create, start and resume.
        ActivityController<Audio618874> controller = Robolectric.buildActivity(Audio618874.class).setup();
        Audio618874 screen = controller.get();
        // Lets the screen's bind and start intents reach AppHost's services before the tap.
        AppHost.pump();
        row(screen, 1).performClick();
        AppHost.pump();
        AudioService service = AppHost.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Djangklung Full Bass 2", text(screen.findViewById(R.id.track_title)));
        // The foreground notification's content intent must lead back to this screen.
        assertEquals(Audio618874.class.getName(), shadowOf(shadowOf(service).getLastForegroundNotification()
                .contentIntent).getSavedIntent().getComponent().getClassName());
        screen.findViewById(R.id.pause).performClick();
        AppHost.pump();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // Leaving and returning runs the screen's start path again, which leads to the cache sync
        // awaited below.
        controller.pause().stop().restart().start().resume();
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        String uri = service.getCurrentItem().uri;
        // The cache entry for the playing uri must end up PAUSED, matching the service's state.
        AppHost.waitFor("the cache sync", () -> cache.getItem(uri).status == CacheItem.DownloadStatus.PAUSED);
    }

    /** First start expands and saves, the next loads the file; a failing refresh stops the spinner. */
    @Test
    public void feedIsExpandedSavedLoadedAndAFailingRefreshReported() throws Exception {
        // Port 0 lets the system pick a free port, and the feed url below reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            fetches.incrementAndGet();
            // While failing is set, the server answers 500 with an empty body.
            byte[] body = (failing ? "" : "<rss version=\"2.0\"><channel><item><title>Episode 1</title>"
                    + "<enclosure url=\"http://127.0.0.1/e1.mp3\"/></item></channel></rss>").getBytes("UTF-8");
            exchange.sendResponseHeaders(failing ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Map<Integer, String[]> arrays = FeedPlaylistTest.FeedArrays.arrays;
        // Index 1 is a feed entry; expanding it replaces the row with the feed's items, so the
        // expected rows are the asset title followed by Episode 1.
        arrays.put(R.array.Audio618874_track_files, new String[]{"djangklung_full_bass_1.wav",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml"});
        arrays.put(R.array.Audio618874_track_titles, new String[]{"Djangklung Full Bass 1", "Feed"});
        arrays.put(R.array.Audio618874_track_descriptions, new String[]{"", ""});
        arrays.put(R.array.Audio618874_track_types, new String[]{"asset", "feed"});
        List<String> rows = Arrays.asList("Djangklung Full Bass 1", "Episode 1");

        // The play request for index 1 and the manager's load intent for Audio618874_playlist.json
        // are handed over before the first screen starts.
        FeedPlaylistTest.requestPlay("Audio618874/playlist_1", 1, Audio618874_PlaylistManager.createLoadIntent(
                RuntimeEnvironment.getApplication(), "Audio618874_playlist.json"));
        ActivityController<Audio618874> first = Robolectric.buildActivity(Audio618874.class).setup();
        // The wait needs the expanded rows and the SAVED status at the same time.
        AppHost.waitFor("the saved expansion",
                () -> ScreenLaunchTest.rowTitles(first.get()).equals(rows) && status() == PlaylistStatus.SAVED);
        // Index 1 now refers to the expanded list, so the feed's item is what plays.
        assertEquals("Episode 1", AppHost.service(AudioService.class).getNowPlayingText());
        // The first screen is destroyed so that the next one starts fresh and has to read the
        // saved file.
        first.pause().stop().destroy();
        Audio618874 screen = Robolectric.buildActivity(Audio618874.class).setup().get();
        AppHost.waitFor("the loaded file", () -> ScreenLaunchTest.rowTitles(screen).equals(rows));
        // There is still only one request, so the second screen's rows came from the file and not
        // from the server.
        assertEquals(1, fetches.get());

        failing = true;
        // Calls the menu handler directly, as a tap on the refresh item would.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The expanded action view is the spinner shown while the refresh runs.
        assertTrue(refresh.isActionViewExpanded());
        AppHost.waitFor("the spinner to stop", () -> !refresh.isActionViewExpanded());
        // The failure is stored as ERROR_EXPANDING.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
    }

    /** Context menu: track info shows the asset's tags; the three tones go to SetRingtoneService. */
    @Test
    public void contextMenuShowsTrackInfoAndSetsTones() throws Exception {
        // Making a DataSource depend only on the offset lets the source built here match the one
        // the screen builds from its own descriptor for the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset fd at " + offset);
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio618874/playlist_1/djangklung_full_bass_2.wav");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // Only artist and year are registered for this source, so the other tags stay missing.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bass Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        afd.close();
        Audio618874 screen = ScreenLaunchTest.launch(Audio618874.class);
        // A long press opens the context menu as an AlertDialog.
        row(screen, 1).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        // The entry is found by its label, so the test does not depend on the order of the menu.
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItem(i).toString().equals(screen.getString(R.string.audio_context_menu_track_info))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        // A progress dialog is shown while the lookup runs in the background.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The wait ends once a dialog other than the progress dialog is the latest.
        AppHost.waitFor("the info dialog", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Djangklung Full Bass 2", text(info.findViewById(R.id.title_text)));
        assertEquals("Bass Band", text(info.findViewById(R.id.artist_text)));
        assertEquals("1999", text(info.findViewById(R.id.year_text)));

        // Write permission is granted and external storage mounted before the tone items are
        // chosen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Expected ringtone type for each menu group: group 1 expects 1, group 2 expects 2 and
        // group 3 expects 4.
        int[] types = {1, 2, 4};
        for (int group = 1; group <= 3; group++) {
            RoboMenuItem item = new RoboMenuItem(2);
            item.setGroupId(group);
            // No pump follows, so the SetRingtoneService intent stays in the started-service queue
            // for the checks below.
            screen.onContextItemSelected(item);
            Intent set = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(types[group - 1], set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
            assertEquals("Audio618874/playlist_1", set.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
        }
    }
}
