/*
 * Looks up a Shoutcast server's status in the background and reports it to a listener on the main
 * thread. doInBackground derives the status page from the stream uri, downloads it with read and
 * hands the text to ShoutcastMetadata.parse. When the lookup fails, the result is null and
 * errorCode records why. onPostExecute turns a null result into an error callback followed by the
 * shared empty metadata, while onCancelled reports only ERROR_CANCELLED. The uri and errorCode
 * fields carry state from the background step to these main-thread callbacks, so one instance
 * serves one lookup.
 */
package com.dralerio.djangklungremixfullbass;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a live stream's Shoutcast server from its 7.html page: for the stream
 * "http://host:8000/stream" that is "http://host:8000/7.html". Executed with the stream uri.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastMetadata> {

    /** The status page could not be read (bad uri, connection failure or an HTTP status other than 200). */
    public static final int ERROR_CONNECTION = -1;
    /** The task was cancelled before it finished. */
    public static final int ERROR_CANCELLED = -2;
    /** The page was read but is not a 7.html status line. */
    public static final int ERROR_PARSE = -3;

    /**
     * Applies separately to connecting and to each read, so a slow server can hold the background
     * thread for more than 15 s in total.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public interface Listener {
        /**
         * Called on the main thread with the server's status. After a failed lookup (error
         * callback with ERROR_CONNECTION or ERROR_PARSE) it is called with
         * {@link ShoutcastMetadata#empty()}, so the caller always gets an answer unless it cancelled.
         */
        void onShoutcastInfoLoaded(ShoutcastMetadata metadata);

        /** Called on the main thread with the stream uri and one of the ERROR_ codes. */
        void onShoutcastInfoError(String uri, int code);
    }

    private final Listener listener;
    /**
     * Set at the start of doInBackground and read by the callbacks; AsyncTask makes values written
     * in doInBackground visible in onPostExecute and onCancelled.
     */
    private String uri;
    /**
     * Stays 0 after a successful lookup; it is only read when the result is null.
     */
    private int errorCode;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... params) {
        uri = params[0];
        String body;
        try {
            body = read(uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            errorCode = ERROR_CONNECTION;
            return null;
        }
        // read never returns null, so a null from parse means the text did not match the
        // status-line format.
        ShoutcastMetadata metadata = ShoutcastMetadata.parse(body);
        if (metadata == null) {
            errorCode = ERROR_PARSE;
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        // Without a listener the result is dropped and neither callback runs.
        if (listener == null) {
            return;
        }
        // The error is reported before the empty metadata is delivered, so a listener that
        // compares against ShoutcastMetadata.empty() by reference already knows the cause.
        if (metadata == null) {
            listener.onShoutcastInfoError(uri, errorCode);
            metadata = ShoutcastMetadata.empty();
        }
        listener.onShoutcastInfoLoaded(metadata);
    }

    @Override
    protected void onCancelled(ShoutcastMetadata metadata) {
        if (listener != null) {
            listener.onShoutcastInfoError(uri, ERROR_CANCELLED);
        }
    }

    private static String read(String streamUri) throws IOException {
        URL stream = new URL(streamUri);
        URL page = new URL(stream.getProtocol() + "://" + stream.getAuthority() + "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast servers serve 7.html to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // This call sends the request; any non-200 answer is turned into an IOException, which
            // doInBackground maps to ERROR_CONNECTION.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + page);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                // The whole body is held in memory and decoded as UTF-8.
                return out.toString("UTF-8");
            } finally {
                // The input stream is closed before the connection is disconnected, the reverse of
                // the order they were opened.
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
