/*
 * Runs queued requests one at a time on the IntentService worker thread and reports each stage as
 * a local broadcast. A cancel intent takes two routes: onStartCommand marks the uri and cancels
 * the running token at once, and onHandleIntent later unmarks it. Data goes into a .part file that
 * replaces the target only after a complete read.
 */
package com.dralerio.djangklungremixfullbass;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * IntentService that downloads FROM_URI over HTTP into the file TO_PATH. Every broadcast echoes
 * the request's extras. A CANCEL intent with FROM_URI stops the running download of that uri and
 * drops the ones queued before it.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.example.djangklungremixfullbass.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";

    private static final int MAX_REDIRECTS = 5;
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Guards cancelledUris, runningUri and runningToken. The main thread (onStartCommand,
     * onDestroy) and the worker thread (onHandleIntent) both touch them.
     */
    private final Object lock = new Object();
    // uris cancelled while their requests are still queued
    private final Set<String> cancelledUris = new HashSet<>();
    private String runningUri;
    private CancelToken runningToken;

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        synchronized (lock) {
            if (runningToken != null) {
                // Cancelling makes the copy loop break at its next read instead of writing on
                // after the service is gone.
                runningToken.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Handled here on the main thread so the running download sees it at once. The cancel
            // intent is still queued: when it comes up, the requests queued before it are done.
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                synchronized (lock) {
                    cancelledUris.add(uri);
                    if (uri.equals(runningUri) && runningToken != null) {
                        runningToken.cancel();
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

        if (ACTION_CANCEL.equals(intent.getAction())) {
            synchronized (lock) {
                // Removing the mark lets requests for this uri that were queued after the cancel
                // run normally. Example: with A(u), B(u), CANCEL(u), C(u) queued, A stops at once.
                // B starts with a cancelled token and reports CANCELLED, the cancel then unmarks
                // u, and C downloads.
                cancelledUris.remove(fromUri);
            }
            return;
        }

        CancelToken token = new CancelToken();
        synchronized (lock) {
            if (fromUri != null && cancelledUris.contains(fromUri)) {
                token.cancel();
            }
            // Publishing the running uri and token lets a cancel arriving on the main thread find
            // and stop this download.
            runningUri = fromUri;
            runningToken = token;
        }

        try {
            download(intent, fromUri, intent.getStringExtra(EXTRA_TO_PATH), token);
        } finally {
            synchronized (lock) {
                runningUri = null;
                runningToken = null;
            }
        }
    }

    private void download(Intent request, String fromUri, String toPath, CancelToken token) {
        // A request cancelled before it starts reports CANCELLED before any validation and without
        // opening a connection.
        if (token.isCancelled()) {
            broadcast(request, "CANCELLED");
            return;
        }
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(request, "Missing download source or target");
            return;
        }

        broadcast(request, "DOWNLOADING");

        File target = new File(toPath);
        // Writing to a sibling .part file leaves the target untouched until the whole body has
        // arrived.
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = open(fromUri, request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Any status outside 2xx is an error, including a 3xx left over when open() ran out of
            // redirects.
            if (code < 200 || code >= 300) {
                broadcastError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }

            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // Parameters after ';' are dropped and the case is folded with a fixed locale. For
                // example, "Text/HTML; charset=UTF-8" becomes "text/html" before it is compared
                // with each lower-cased list entry.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String type : unacceptable) {
                    if (mimeType.equals(type.toLowerCase(Locale.US))) {
                        broadcastError(request, "Unacceptable content type " + mimeType);
                        return;
                    }
                }
            }

            File folder = target.getParentFile();
            if (folder != null) {
                // A folder that cannot be made shows up as an IOException when the .part stream
                // opens, and the catch below reports it.
                folder.mkdirs();
            }

            // getContentLength gives -1 for an unknown length, which becomes 0, so receivers see
            // TOTAL_BYTES 0 when the size is unknown.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            long bytes = 0;
            // Starting at 0 makes the first chunk always send a progress broadcast. Later ones go
            // out at most every 500 ms, so the final byte count may never be broadcast before
            // DOWNLOADED.
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read of up to 16384 bytes. When cancelled, the chunk just
                    // read is dropped.
                    if (token.isCancelled()) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;

                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        Intent progress = echo(request, "PROGRESS");
                        progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", bytes);
                        progress.putExtra(PREFIX + "extra.TOTAL_BYTES", totalBytes);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            if (token.isCancelled()) {
                partFile.delete();
                broadcast(request, "CANCELLED");
                return;
            }

            // renameTo depends on the platform and may refuse an existing target, so the old file
            // is deleted first. A failed rename therefore leaves neither file.
            target.delete();
            if (!partFile.renameTo(target)) {
                partFile.delete();
                broadcastError(request, "Unable to write " + toPath);
                return;
            }
            broadcast(request, "DOWNLOADED");
        } catch (IOException | RuntimeException e) {
            partFile.delete();
            broadcastError(request, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Opens the connection, following redirects also between http and https.
     */
    private HttpURLConnection open(String uri, String accept) throws IOException {
        URL url = new URL(uri);
        // i counts the redirects already followed. On a sixth 3xx (i == 5), the redirect response
        // itself is returned.
        for (int i = 0; ; ++i) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null && i < MAX_REDIRECTS) {
                connection.disconnect();
                // Resolving against the current URL handles relative Location values: "/a.mp3"
                // keeps the scheme and host of the response that sent it.
                url = new URL(url, location);
            } else {
                return connection;
            }
        }
    }

    private Intent echo(Intent request, String event) {
        Intent broadcast = new Intent(BROADCAST + event);
        // LocalBroadcastManager matches categories as IntentFilter does, so a receiver's filter
        // must list CATEGORY_DEFAULT to get these broadcasts.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            // Copying all request extras, FROM_URI and TO_PATH among them, lets receivers tell
            // which request an event belongs to.
            broadcast.putExtras(request.getExtras());
        }
        return broadcast;
    }

    private void broadcast(Intent request, String event) {
        broadcastManager.sendBroadcast(echo(request, event));
    }

    private void broadcastError(Intent request, String message) {
        Intent error = echo(request, "ERROR");
        error.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(error);
    }
}
