/*
 * Exercises AudioCacheService under Robolectric against an in-process HttpServer on a loopback
 * port, which serves a song, an HTML page and a song that stalls after its first bytes. The
 * receiver registered in setUp records every local broadcast from the service into one list, and
 * helpers search that list by action or by the FILE extra. Tests either start the service with
 * intents built by request or call its methods directly. They wait with AppHost.waitFor because
 * downloads, saves and loads finish on other threads. Each test names a current cache file before
 * it downloads, and tearDown releases the stalled response before it stops the server.
 */
package com.dralerio.djangklungremixfullbass;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AudioCacheService, driven by its intents and its bound API against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the service's action, broadcast and extra names; each name is built by
     * appending a suffix to it.
     */
    private static final String P = "com.example.djangklungremixfullbass.";
    /**
     * Body served for the song paths. It is filled with one repeated byte in setUp, and at 40000
     * bytes it is large enough that reply sends it in two writes around a 1000-byte split.
     */
    private static final byte[] SONG = new byte[40000];

    /**
     * Every broadcast the recorder receives, in arrival order. event returns the first match, so a
     * test that needs a later match clears the list first or scans it itself.
     */
    private final List<Intent> events = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(intent);
        }
    };
    /**
     * Holds back the rest of /slow.mp3 until it is counted down. tearDown also counts it down so
     * that a handler still waiting on it can finish.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private AudioCacheService cache;
    /**
     * Kept as a field so that the second-process part of the map test can add the loader's actions
     * and register the recorder again with the same filter.
     */
    private final IntentFilter filter = new IntentFilter();

    @Before
    public void setUp() throws IOException {
        AppHost.install();
        app = RuntimeEnvironment.getApplication();
        // Filled on every run because the array is static; the assertions compare the downloaded
        // bytes with it.
        Arrays.fill(SONG, (byte) 7);
        // Port 0 lets the system pick a free port, and url reads the chosen port back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", ex -> reply(ex, "audio/mpeg", SONG, false));
        server.createContext("/page.html", ex -> reply(ex, "text/html", "<html></html>".getBytes(), false));
        server.createContext("/slow.mp3", ex -> reply(ex, "audio/mpeg", SONG, true));
        // A cached pool, so a handler blocked on slowRelease does not stop other paths from being
        // served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Registers for each AudioCache broadcast the tests inspect, each built from the shared
        // prefix.
        for (String event : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED",
                "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        cache = AppHost.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Lets any slow handler still waiting finish its write, so its pool thread is not left
        // parked on the latch.
        slowRelease.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    private void reply(HttpExchange ex, String type, byte[] body, boolean slow) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // Declares the full length before any bytes are sent, so the client knows the size even
        // while the slow variant has delivered only 1000 bytes.
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            // Sends at most the first 1000 bytes and flushes them so the transfer visibly begins.
            // For the 40000-byte song the second write sends the other 39000; for the 13-byte
            // page, first is 13 and the second write is empty.
            int first = Math.min(1000, body.length);
            out.write(body, 0, first);
            out.flush();
            if (slow) {
                slowRelease.await();
            }
            out.write(body, first, body.length - first);
        } catch (InterruptedException | IOException e) {
            // the client went away
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Builds an explicit intent for the service from an action suffix, with the URI in the
     * FROM_URI extra.
     */
    private Intent request(String action, String uri) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri);
    }

    /**
     * Returns the first recorded broadcast with the given suffix, or null, so waits can poll until
     * it appears.
     */
    private Intent event(String name) {
        for (Intent intent : events) {
            if ((P + "AudioCache.broadcast." + name).equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Collects the STATUS extras of broadcasts whose FILE extra equals the URI, in order, so that
     * the sequence of one item's reported statuses can be compared.
     */
    private List<String> statuses(String uri) {
        List<String> list = new ArrayList<>();
        for (Intent intent : events) {
            if (uri.equals(intent.getStringExtra(P + "extra.FILE"))) {
                list.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return list;
    }

    /**
     * Reads the status field straight from getItem's result, so the URI must already have an item.
     */
    private CacheItem.DownloadStatus status(String uri) {
        return cache.getItem(uri).status;
    }

    /** Sends DOWNLOAD for the song as a caller would, with the current cache file set first, and waits for the saved map. */
    private String downloadSong(PendingIntent autoplay) throws Exception {
        cache.setCurrentFile("audio_cache.dat");
        String uri = url("/song.mp3");
        // AUTOPLAY is true exactly when a PendingIntent is given; with null, the AUTOPLAY_INTENT
        // extra is still put, holding null.
        app.startService(request("DOWNLOAD", uri).putExtra(P + "extra.AUTOPLAY", autoplay != null)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
        // Waits on SAVED rather than DOWNLOADED so that the map file has been written before the
        // caller checks it.
        AppHost.waitFor("map saved", () -> event("SAVED") != null);
        return uri;
    }

    @Test
    public void downloadFetchesNotifiesFlagsAutoplaysAndSaves() throws Exception {
        // A one-element array lets the anonymous receiver store the notification it finds during a
        // progress broadcast, while the download is still shown.
        Notification[] shown = new Notification[1];
        NotificationManager notifications = (NotificationManager) cache.getSystemService(Context.NOTIFICATION_SERVICE);
        IntentFilter progress = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown[0] = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            }
        }, progress);
        // An immutable broadcast PendingIntent with a test action; its broadcast is checked below
        // as the autoplay call.
        String uri = downloadSong(PendingIntent.getBroadcast(app, 1, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE));

        File file = new File(cache.getCachedPath(uri));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertTrue(cache.getItem(uri).pinned);
        // QUEUED, DOWNLOADING, DOWNLOADED is the whole sequence for one fresh download, and any
        // extra or reordered status fails the equality.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertEquals(file.getPath(), event("DOWNLOADING").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(file.getPath(), event("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(file.getName(), shadowOf(shown[0]).getContentText());
        // The notification's max equals the body length, 40000, which the server declared before
        // sending.
        assertEquals(SONG.length, shadowOf(shown[0]).getMax());
        // get(0) relies on the autoplay broadcast being the first broadcast the application sent
        // in this test.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertEquals("audio_cache.dat", event("SAVED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // asked again: the file is there, nothing is fetched and no download is shown
        app.startService(request("DOWNLOAD", uri));
        // Pumps instead of waiting, because an item that is already cached is answered with
        // ALREADY_IN_CACHE and no fetch.
        AppHost.pump();
        assertEquals(CacheItem.DownloadStatus.READY, status(uri));
        assertEquals(file.getPath(), event("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void unacceptableTypeAndHttpFailureGiveError() throws Exception {
        cache.setCurrentFile("audio_cache.dat");
        // The HTML page is refused for its content type and the unregistered path gets the
        // server's 404. Both end as ERROR, unpinned and without a local file.
        for (String uri : new String[] {url("/page.html"), url("/missing.mp3")}) {
            cache.download(uri);
            AppHost.waitFor("error of " + uri, () -> status(uri) == CacheItem.DownloadStatus.ERROR);
            assertFalse(cache.getItem(uri).pinned);
            assertFalse(new File(cache.getLocalPath(cache.getFileName(uri))).exists());
        }
        List<String> texts = new ArrayList<>();
        for (Intent intent : events) {
            if ((P + "AudioCache.broadcast.ERROR").equals(intent.getAction())) {
                texts.add(intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }
        // Both messages must appear among all the ERROR broadcasts; the list itself is the failure
        // message, so a mismatch shows what was sent.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Unacceptable content type text/html", "HTTP 404 Not Found")));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelDownloadStopsTheRunningDownload() throws Exception {
        cache.setCurrentFile("audio_cache.dat");
        String uri = url("/slow.mp3");
        cache.download(uri);
        // Cancels only once the first 1000 bytes have arrived and the item is DOWNLOADING, so the
        // cancel hits a running transfer.
        AppHost.waitFor("downloading", () -> status(uri) == CacheItem.DownloadStatus.DOWNLOADING);
        cache.cancelDownload(uri);
        AppHost.pump();
        // Released only after the cancel has been pumped, so the remaining bytes arrive too late
        // to complete the file, and neither the file nor its .part copy remains.
        slowRelease.countDown();
        AppHost.waitFor("cancelled", () -> status(uri) == CacheItem.DownloadStatus.CANCELLED);
        assertFalse(new File(cache.getLocalPath(cache.getFileName(uri))).exists());
        assertFalse(new File(cache.getLocalPath(cache.getFileName(uri)) + ".part").exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFileAndResetsAGoneOne() throws Exception {
        String uri = downloadSong(null);
        File file = new File(cache.getCachedPath(uri));
        app.startService(request("DELETE", uri));
        AppHost.waitFor("deleted", () -> event("DELETED") != null);
        assertFalse(file.exists());
        assertEquals(file.getPath(), event("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(cache.getItem(uri).pinned);
        assertEquals(CacheItem.DownloadStatus.READY, status(uri));

        // flagged again, but its file is gone: the item is reset at once
        cache.setItemFlag(uri, true);
        cache.setItemStatus(uri, CacheItem.DownloadStatus.DOWNLOADED);
        // Returns true even though there is no file, and the flagged, DOWNLOADED item goes back to
        // unpinned READY.
        assertTrue(cache.deleteCache(uri));
        assertFalse(cache.getItem(uri).pinned);
        assertEquals(CacheItem.DownloadStatus.READY, status(uri));
    }

    @Test
    public void mapSavedByOneInstanceIsLoadedByTheNext() throws Exception {
        // set before the cache file is named: the item goes over into that file's map
        cache.setItemFlag("a.mp3", true);
        cache.setCurrentFile("audio_cache.dat");
        cache.setItemProgressStatus("b.mp3", 42, CacheItem.DownloadStatus.PAUSED);
        // SAVE_CACHE writes the current file's map, which by now holds both a.mp3 and b.mp3.
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        AppHost.waitFor("saved", () -> event("SAVED") != null);

        // next process
        AppHost.install();
        // The loader's ERROR and CANCELLED actions are added only now, because only the last two
        // checks wait for them.
        filter.addAction(P + "AudioCacheLoader.broadcast.ERROR");
        filter.addAction(P + "AudioCacheLoader.broadcast.CANCELLED");
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Cleared so that event finds this instance's LOADED and not an earlier broadcast.
        events.clear();
        cache = AppHost.service(AudioCacheService.class);
        cache.setCurrentFile("audio_cache.dat");
        AppHost.waitFor("loaded", () -> event("LOADED") != null);
        assertTrue(cache.getItem("a.mp3").pinned);
        assertEquals(42, cache.getItem("b.mp3").progress);
        assertEquals(CacheItem.DownloadStatus.PAUSED, cache.getItem("b.mp3").status);

        // a start that names no file is answered with the loader's error
        app.startService(new Intent(app, AudioCacheLoader.class));
        // Looks only at the latest broadcast, since the earlier ones belong to the cache service.
        AppHost.waitFor("the loader's error", () -> (P + "AudioCacheLoader.broadcast.ERROR").equals(events.get(events.size() - 1).getAction()));

        // torn down while it reads the file: the load is reported cancelled
        HeldLoader held = Robolectric.buildService(HeldLoader.class).create().get();
        // Called directly with an explicit start id, so the test thread drives the service and can
        // block on opened until the loader reaches openFileInput.
        held.onStartCommand(new Intent(app, HeldLoader.class).putExtra(P + "extra.FILENAME", "audio_cache.dat"), 0, 1);
        held.opened.await();
        // onDestroy runs while openFileInput is still blocked; release then lets the read go on,
        // so the load finds it was torn down.
        held.onDestroy();
        held.release.countDown();
        AppHost.waitFor("the cancelled load", () -> (P + "AudioCacheLoader.broadcast.CANCELLED").equals(events.get(events.size() - 1).getAction()));
    }

    /** Holds the file open until the test lets go, so the service can be torn down during a load. */
    public static class HeldLoader extends AudioCacheLoader {
        /**
         * opened signals that the loader has reached openFileInput; release lets it continue.
         */
        final CountDownLatch opened = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            opened.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still goes on to open the file.
                Thread.currentThread().interrupt();
            }
            return super.openFileInput(name);
        }
    }

    @Test
    public void downloadForAnotherCacheFileIsMarkedThereAndMergedLater() throws Exception {
        // Downloads while another cache file is current. Switching back before the download runs
        // means the result is marked in that other file's map.
        cache.setCurrentFile("Audio618872_cache.dat");
        String uri = url("/song.mp3");
        cache.download(uri);
        // the screen goes away before the download has run
        cache.setCurrentFile("audio_cache.dat");
        AppHost.waitFor("marked by the updater", () -> event("DOWNLOADED") != null);
        // Not downloaded according to the current map, which never held the item.
        assertFalse(cache.isDownloaded(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Merging reads the other file's map into the current one and afterwards deletes that
        // file.
        cache.mergeCache("Audio618872_cache.dat");
        AppHost.waitFor("merged", () -> event("LOADED") != null);
        assertTrue(cache.isDownloaded(uri));
        assertArrayEquals(SONG, Files.readAllBytes(new File(cache.getCachedPath(uri)).toPath()));
        AppHost.waitFor("merged file deleted", () -> !app.getFileStreamPath("Audio618872_cache.dat").exists());
        // A second merge of a file that no longer exists starts no service.
        cache.mergeCache("Audio618872_cache.dat");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void screenBindsTheCacheAndSyncsItsTracks() throws Exception {
        // The first track file of the screen's playlist, so the screen's sync acts on this item.
        String uri = app.getResources().getStringArray(R.array.Audio618872_track_files)[0];
        cache.setCurrentFile("audio_cache.dat");
        // pinned without a cached file, and marked playing while nothing plays
        cache.setItemFlag(uri, true);
        cache.setItemStatus(uri, CacheItem.DownloadStatus.PLAYING);
        ScreenLaunchTest.launch(Audio618872.class);
        // The screen's sync turns PLAYING into STOPPED, since nothing plays, and unpins the item
        // because it has no cached file.
        AppHost.waitFor("sync", () -> status(uri) == CacheItem.DownloadStatus.STOPPED);
        assertFalse(cache.getItem(uri).pinned);
        // The screen also looks for its own cache file to merge. None exists, so a notfound_ key
        // for that file is set in the service's preferences.
        AppHost.waitFor("merge source looked up", () -> app.getSharedPreferences("AudioCacheService", 0)
                .getBoolean("notfound_Audio618872_cache.dat", false));
    }
}
