/*
 * Exercises the Audio618875 screen end to end with AppHost's services, local HTTP servers and
 * string arrays supplied through FeedArrays. One test plays, pauses and resumes a row and checks
 * its status marker. Another expands a feed into its items, saves and reloads the playlist, and
 * checks a failed refresh. A third shows the track info dialog for an asset and for a live stream
 * read from a Shoutcast status page. The last checks the cache sync that marks the playing track
 * after a restart.
 */
package com.dralerio.djangklungremixfullbass;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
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

/** Audio618875 run through the real screen, its playlist manager and the services. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FeedPlaylistTest.FeedArrays.class)
public class Audio618875Test {
    /**
     * Set by each test; row and the asserts read the screen from it.
     */
    private Audio618875 screen;
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads it after the test thread sets it.
     */
    private volatile boolean failing;

    @Before
    public void setUp() {
        AppHost.install();
    }

    @After
    public void tearDown() {
        // Clears the static arrays and stops the server, so the next test gets its own resources
        // and a free port.
        FeedPlaylistTest.FeedArrays.arrays.clear();
        if (server != null) {
            server.stop(0);
        }
    }

    private View row(int i) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(i);
    }

    private static String text(View textView) {
        return ((TextView) textView).getText().toString();
    }

    /**
     * Pumps after the click so the service has handled the resulting intents before anything is
     * asserted.
     */
    private void click(View view) {
        view.performClick();
        AppHost.pump();
    }

    @Test
    public void tapPlaysPauseAndPlayResume() {
        // Row 1 is the second bundled track, Djangklung Slow 2.
        screen = ScreenLaunchTest.launch(Audio618875.class);
        AudioService service = AppHost.service(AudioService.class);
        click(row(1));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Djangklung Slow 2", text(screen.findViewById(R.id.track_title)));
        // The row's status marker follows the service state: one marker while playing and another
        // once paused.
        assertEquals("\u25B6", text(row(1).findViewById(R.id.row_status)));
        assertEquals(Audio618875.class.getName(), shadowOf(shadowOf(service).getLastForegroundNotification()
                .contentIntent).getSavedIntent().getComponent().getClassName());
        click(screen.findViewById(R.id.pause));
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals("\u275A\u275A", text(row(1).findViewById(R.id.row_status)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Play after a pause returns the service to Playing.
        click(screen.findViewById(R.id.play));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    /** First start expands the feed and saves it, the next loads the file; a failed refresh keeps the rows. */
    @Test
    public void feedIsExpandedSavedLoadedAndAFailedRefreshStopsTheSpinner() throws Exception {
        // A local counter, which the handler lambda can capture because it is effectively final.
        AtomicInteger fetches = new AtomicInteger();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            fetches.incrementAndGet();
            byte[] body = failing ? new byte[0] : ("<rss version=\"2.0\"><channel><title>Cast</title><item><title>Episode 1"
                    + "</title><enclosure url=\"http://127.0.0.1/e1.mp3\"/></item></channel></rss>").getBytes("UTF-8");
            // A length of -1 tells HttpServer there is no body, so the failing answer is a bare
            // 500 and the write of zero bytes adds nothing.
            exchange.sendResponseHeaders(failing ? 500 : 200, failing ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String feed = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
        Map<Integer, String[]> arrays = FeedPlaylistTest.FeedArrays.arrays;
        arrays.put(R.array.Audio618875_track_files, new String[]{"djangklung_slow_1.wav", feed});
        arrays.put(R.array.Audio618875_track_titles, new String[]{"Djangklung Slow 1", "Feed"});
        arrays.put(R.array.Audio618875_track_descriptions, new String[]{"", ""});
        arrays.put(R.array.Audio618875_track_types, new String[]{"asset", "feed"});
        // The feed row is replaced by the title of the feed's single item.
        List<String> rows = Arrays.asList("Djangklung Slow 1", "Episode 1");

        FeedPlaylistTest.requestPlay("Audio618875/playlist_2", 1, Audio618875_PlaylistManager.createLoadIntent(
                RuntimeEnvironment.getApplication(), "Audio618875_playlist.json"));
        ActivityController<Audio618875> first = Robolectric.buildActivity(Audio618875.class).setup();
        // Waits for both the expanded rows and the SAVED status before checking playback.
        AppHost.waitFor("expand and save", () -> ScreenLaunchTest.rowTitles(first.get()).equals(rows)
                && Audio618875_PlaylistManager.readStatus(first.get()) == PlaylistStatus.SAVED);
        assertEquals("Episode 1", AppHost.service(AudioService.class).getNowPlayingText());
        // The expansion is stored in the app's files directory under the name the load intent
        // uses.
        assertTrue(first.get().getFileStreamPath("Audio618875_playlist.json").exists());
        // Destroying the first screen forces the second one to load from that file.
        first.pause().stop().destroy();

        screen = Robolectric.buildActivity(Audio618875.class).setup().get();
        AppHost.waitFor("the load", () -> ScreenLaunchTest.rowTitles(screen).equals(rows));
        // Still one fetch, so the reload did not contact the server.
        assertEquals(1, fetches.get());

        failing = true;
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        // The spinner collapses even though the refresh failed.
        AppHost.waitFor("the failed refresh", () -> !refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio618875_PlaylistManager.readStatus(screen));
        // A failed refresh leaves the rows from the saved playlist in place.
        assertEquals(rows, ScreenLaunchTest.rowTitles(screen));
    }

    /** Track info from a row's context menu shows the bundled asset's tags, and a live stream's song title, under the row's title. */
    @Test
    public void trackInfoShowsTheAssetsTags() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves the page ShoutcastInfoTask derives from the stream uri: same host and port, path
        // /7.html. The song title in it contains a comma.
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>7,1,15,100,5,128,Angklung FM - Live Set, Part 2</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Map<Integer, String[]> arrays = FeedPlaylistTest.FeedArrays.arrays;
        arrays.put(R.array.Audio618875_track_files, new String[]{"djangklung_slow_1.wav", "djangklung_slow_2.wav",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/stream"});
        arrays.put(R.array.Audio618875_track_titles, new String[]{"Djangklung Slow 1", "Djangklung Slow 2", "Live Radio"});
        arrays.put(R.array.Audio618875_track_types, new String[]{"asset", "asset", "stream"});
        // The transform makes DataSource keys depend only on the offset, so the screen's own
        // descriptor for this asset maps to the same metadata.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset fd at " + offset);
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio618875/playlist_2/djangklung_slow_2.wav");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        // Registered after close, because the source is only a key and closing the descriptor does
        // not affect the lookup.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Angklung Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        screen = ScreenLaunchTest.launch(Audio618875.class);

        // Row 1 is the second asset, whose tags were registered above.
        row(1).performLongClick();
        AlertDialog contextMenu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = contextMenu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItem(i).toString().equals(screen.getString(R.string.audio_context_menu_track_info))) {
                shadowOf(contextMenu).clickOnItem(i);
            }
        }
        // The info dialog is the support-library AlertDialog, so waiting for that type skips past
        // the progress dialog.
        AppHost.waitFor("the info dialog", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Djangklung Slow 2", text(info.findViewById(R.id.title_text)));
        assertEquals("Angklung Band", text(info.findViewById(R.id.artist_text)));
        assertEquals("1999", text(info.findViewById(R.id.year_text)));
        assertEquals("Slow version with a soft bass line.", text(info.findViewById(R.id.description_text)));

        // Robolectric prepares a managed dialog only when it creates it, Android at every show: a fresh one is made.
        screen.removeDialog(2);
        // Row 2 has the stream type, so its track info comes from the Shoutcast status page
        // instead of the tag reader.
        TrackInfoTest.choose(screen, 2, R.string.audio_context_menu_track_info);
        // The wait needs a showing dialog that has a title view, because a new dialog replaces the
        // removed one.
        AppHost.waitFor("the live stream's info", () -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        // The row title and the song title are joined by a blank line. The comma inside the song
        // title survives because parse splits into at most seven fields.
        assertEquals("Live Radio\n\nAngklung FM - Live Set, Part 2",
                text(ShadowDialog.getLatestDialog().findViewById(R.id.title_text)));
    }

    /** Each start binds the cache service, and its sync pass marks the track that plays. */
    @Test
    public void cacheSyncOnStartMarksThePlayingTrack() throws Exception {
        // Cache sync is checked across a stop and restart of the same screen.
        ActivityController<Audio618875> controller = Robolectric.buildActivity(Audio618875.class).setup();
        screen = controller.get();
        AppHost.pump();
        // Row 0 is tapped so that its file is the playing track when the screen comes back.
        click(row(0));
        controller.pause().stop();
        controller.restart().resume();
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        AppHost.waitFor("the cache pass",
                () -> cache.getItem("djangklung_slow_1.wav").status == CacheItem.DownloadStatus.PLAYING);
    }
}
