/*
 * Replaces the Audio618872 resource arrays through a Resources shadow, so the playlist holds one
 * asset track and one feed URL served by a loopback HttpServer, then drives the screen through an
 * ActivityController. The server counts fetches and can be switched to answer 500, which lets a
 * test tell a file load from a fresh expansion and force an error. Manager broadcasts are recorded
 * by suffix in a synchronized list, since they may arrive from other threads, and tests wait on
 * PLAYLIST_SAVED counts or on row titles. setUp fills FeedArrays.arrays before any activity is
 * built, and tearDown clears that static map so later tests see the app's arrays.
 */
package com.dralerio.djangklungremixfullbass;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * A playlist whose track types name a podcast feed goes through Audio618872_PlaylistManager: load
 * of the saved file, else expand (fetch the feed) and save. The shipped arrays hold bundled tracks
 * only, so the Audio618872 arrays are replaced here with one asset and a feed on a local server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FeedPlaylistTest.FeedArrays.class)
public class FeedPlaylistTest {
    /**
     * Channel fields and two items with enclosures. The channel's title, author, image url and
     * category are read back from the loaded playlist, and each item becomes a row after the
     * asset.
     */
    private static final String RSS = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
            + "<title>Angklung Cast</title><itunes:author>Dralerio</itunes:author>"
            + "<image><url>http://127.0.0.1/cover.png</url><title>cover</title></image><category>Music</category>"
            + "<item><title>Episode 1</title><description>First</description><enclosure url=\"http://127.0.0.1/e1.mp3\"/></item>"
            + "<item><title>Episode 2</title><description>Second</description><enclosure url=\"http://127.0.0.1/e2.mp3\"/></item>"
            + "</channel></rss>";
    /**
     * Expected rows: the asset's title, then the feed's two item titles, which take the place of
     * the feed entry.
     */
    private static final List<String> ROWS = Arrays.asList("Djangklung Remix 1", "Episode 1", "Episode 2");
    /**
     * Prefix stripped from recorded actions, so the list holds bare names such as PLAYLIST_SAVED.
     */
    private static final String BROADCAST = "com.example.djangklungremixfullbass.Audio618872.PlaylistManager.broadcast.";

    /** Gives the test's values for the arrays it names, the app's for the rest. */
    @Implements(Resources.class)
    public static class FeedArrays extends ShadowResources {
        /**
         * Static because Robolectric, not the test, creates the shadow; keyed by resource id and
         * read on every getStringArray call.
         */
        static final Map<Integer, String[]> arrays = new HashMap<>();
        @RealObject Resources real;

        @Implementation
        protected String[] getStringArray(int id) {
            String[] value = arrays.get(id);
            // The Direct reflector call reaches the real getStringArray, so ids with no test value
            // do not loop back into this shadow.
            return value != null ? value : reflector(ResourcesReflector.class, real).getStringArray(id);
        }
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        String[] getStringArray(int id);
    }

    private HttpServer server;
    /**
     * Counts requests to /feed.xml, which shows whether a start loaded the file or fetched again.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    /**
     * Volatile because the handler reads it on a server thread after the test thread sets it.
     */
    private volatile boolean failing;
    private final List<String> broadcasts = Collections.synchronizedList(new ArrayList<String>());
    private ActivityController<Audio618872> controller;

    @Before
    public void setUp() throws Exception {
        AppHost.install();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            fetches.incrementAndGet();
            byte[] body = RSS.getBytes("UTF-8");
            // When failing, sends 500 with length -1, which means no response body, and writes
            // nothing.
            exchange.sendResponseHeaders(failing ? 500 : 200, failing ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!failing) {
                    out.write(body);
                }
            }
        });
        server.start();
        String feed = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
        // Two entries in each array; index 1 has type feed, so the manager expands that entry from
        // the server's URL.
        FeedArrays.arrays.put(R.array.Audio618872_track_files, new String[]{"djangklung_remix_1.wav", feed});
        FeedArrays.arrays.put(R.array.Audio618872_track_titles, new String[]{"Djangklung Remix 1", "Feed"});
        FeedArrays.arrays.put(R.array.Audio618872_track_descriptions, new String[]{"First remix", "A feed"});
        FeedArrays.arrays.put(R.array.Audio618872_track_types, new String[]{"asset", "feed"});
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the name after the prefix, which every action in the filter below starts
                // with.
                broadcasts.add(intent.getAction().substring(BROADCAST.length()));
            }
        }, filter("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"));
    }

    @After
    public void tearDown() {
        FeedArrays.arrays.clear();
        server.stop(0);
    }

    private static IntentFilter filter(String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private Audio618872 start() throws Exception {
        // setup drives the activity through create, start and resume before the test reads it.
        controller = Robolectric.buildActivity(Audio618872.class).setup();
        Audio618872 screen = controller.get();
        // Ready once the rows equal ROWS, whether they came from a file load or from an expansion.
        AppHost.waitFor("the feed's items", () -> ScreenLaunchTest.rowTitles(screen).equals(ROWS));
        return screen;
    }

    /**
     * A play request for a playlist that the service does not hold, as a finished cache-and-play
     * download sends it: the service has the manager load the file, and waits.
     */
    static void requestPlay(String playlistId, int track, Intent load) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.startService(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, playlistId).putExtra(AudioService.EXTRA_TRACK_INDEX, track)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE)));
        // Done when the service named by the load intent has stopped itself; the pump then lets
        // the play service act on the result.
        AppHost.waitFor("the load", () -> shadowOf(AppHost.<Service>service(load.getComponent().getClassName())).isStoppedBySelf());
        AppHost.pump();
    }

    private void awaitSaves(int count) throws Exception {
        // Waits for the exact number of PLAYLIST_SAVED entries; if more saves arrive first, the
        // count skips past and the wait cannot succeed.
        AppHost.waitFor(count + " saves", () -> Collections.frequency(broadcasts, "PLAYLIST_SAVED") == count);
    }

    private static PlaylistStatus status() {
        return Audio618872_PlaylistManager.readStatus(RuntimeEnvironment.getApplication());
    }

    private static MenuItem refreshItem(Audio618872 screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private static File playlistFile() {
        return RuntimeEnvironment.getApplication().getFileStreamPath(Audio618872.PLAYLIST_FILENAME);
    }

    /** First start expands and saves, a second start loads the file, refresh fetches again. */
    @Test
    public void feedIsExpandedSavedLoadedAndRefreshed() throws Exception {
        // Episode 2 is asked for before there is a file; the service plays it from the expansion.
        requestPlay("Audio618872/playlist_0", 2, Audio618872_PlaylistManager.createLoadIntent(
                RuntimeEnvironment.getApplication(), Audio618872.PLAYLIST_FILENAME));
        // Cleared after the play request so the list holds only what the first start sends.
        broadcasts.clear();
        Audio618872 first = start();
        awaitSaves(1);
        // Track index 2 is Episode 2 in the expanded list: the asset is at 0 and the episodes at 1
        // and 2.
        assertEquals("Episode 2", AppHost.service(AudioService.class).getNowPlayingText());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertTrue(playlistFile().exists());
        assertFalse(refreshItem(first).isActionViewExpanded());
        // Pausing, stopping and destroying the screen saves again, which is the second save
        // awaited.
        controller.pause().stop().destroy();
        awaitSaves(2);

        Audio618872 second = start();
        // Still one fetch, so the second screen loaded the saved file instead of expanding.
        assertEquals(1, fetches.get());
        assertTrue(broadcasts.contains("PLAYLIST_LOADED"));
        Playlist loaded = Audio618872_PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList("Angklung Cast", "Dralerio", "http://127.0.0.1/cover.png", "Music"),
                Arrays.asList(loaded.groupTitle, loaded.author, loaded.imageUrlString, loaded.genre));
        // Index 2 holds the second episode's enclosure URL and description.
        assertEquals("http://127.0.0.1/e2.mp3", loaded.uriAt(2));
        assertEquals("Second", loaded.get(2).description);
        // The expanded playlist, saved and loaded again, keeps its owner: the notification opens the screen.
        ((RecyclerView) second.findViewById(R.id.recycler)).getChildAt(1).performClick();
        AppHost.pump();
        assertEquals(Audio618872.class.getName(), shadowOf(shadowOf(AppHost.service(AudioService.class))
                .getLastForegroundNotification().contentIntent).getSavedIntent().getComponent().getClassName());

        // Refresh expands the action view at once as a spinner, and it collapses once the new
        // expansion, made from a second fetch, is done.
        second.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertTrue(refreshItem(second).isActionViewExpanded());
        AppHost.waitFor("the refresh", () -> !refreshItem(second).isActionViewExpanded());
        assertEquals(2, fetches.get());
        assertEquals(ROWS, ScreenLaunchTest.rowTitles(second));
    }

    /** A file older than 24 hours is not shown: onRestart's load finds it stale and the feed is fetched again. */
    @Test
    public void staleFileIsExpandedAgainOnRestart() throws Exception {
        start();
        awaitSaves(1);
        controller.pause().stop();
        awaitSaves(2);
        assertEquals(PlaylistStatus.SAVED, status());
        // Backdates the file by 25 hours, past the 24-hour limit: 25 × 60 × 60 × 1000 = 90,000,000
        // ms.
        assertTrue(playlistFile().setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000));
        controller.restart().resume();
        // The third save comes from expanding again, after which the file's modified time falls
        // within the last minute.
        awaitSaves(3);
        assertEquals(2, fetches.get());
        assertTrue(playlistFile().lastModified() > System.currentTimeMillis() - 60000);
    }

    /** A feed that fails leaves the shown items, reports ERROR_EXPANDING and stops the spinner. */
    @Test
    public void failingFeedReportsErrorExpanding() throws Exception {
        Audio618872 screen = start();
        // Set after the first successful start, so only the refresh's fetch gets the 500.
        failing = true;
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertTrue(refreshItem(screen).isActionViewExpanded());
        AppHost.waitFor("the error", () -> broadcasts.contains("ERROR"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertFalse(refreshItem(screen).isActionViewExpanded());
        // The rows are unchanged by the error, and a count of 2 shows the refresh did reach the
        // server.
        assertEquals(ROWS, ScreenLaunchTest.rowTitles(screen));
        assertEquals(2, fetches.get());
    }
}
