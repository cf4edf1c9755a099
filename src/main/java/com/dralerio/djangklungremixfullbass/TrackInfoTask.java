/*
 * Common base of the AsyncTask track info lookups, plus static helpers the tag readers share. A
 * subclass sets a retriever's data source and calls readTags, which returns title, album, artist
 * and year in that order. It then passes that array to deliver. noTags supplies the same four-slot
 * shape for a source that could not be read. readTags always releases the retriever, so a subclass
 * must not use it afterwards.
 */
package com.dralerio.djangklungremixfullbass;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info lookups the screens keep in one field so the progress dialog can cancel
 * whichever is running: {@link AssetTrackInfoTask} and {@link RemoteTrackInfoTask} read tags,
 * {@link ShoutcastInfoTask} reads a live stream's status.
 *
 * @param <Params> what the lookup reads from (an asset descriptor or a uri)
 * @param <Result> what it delivers to its listener in onPostExecute
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface Listener {
        /** Called on the main thread unless the task was cancelled; missing tags are "". */
        void onTrackInfoLoaded(String title, String album, String artist, String year);
    }

    /**
     * Reads title, album, artist and year from a retriever whose data source is set, then
     * releases it. Missing tags are "".
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // The retriever is released in finally, so even an exception from extractMetadata does not
        // leave it open.
        try {
            return new String[]{
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR)};
        } finally {
            release(retriever);
        }
    }

    /**
     * Errors from release are printed and swallowed, so a failing release inside readTags's
     * finally block cannot replace the tags it returns.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** Passes tags read by {@link #readTags} to the listener. */
    static void deliver(Listener listener, String[] tags) {
        if (listener != null) {
            // Indexes 0 to 3 follow readTags's order: title, album, artist, year.
            listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
        }
    }

    /** Tags of a source that could not be read: all "". */
    static String[] noTags() {
        // A fresh array is built on each call, so a caller may change it.
        return new String[]{"", "", "", ""};
    }

    /**
     * extractMetadata gives null for a missing key, and that null is turned into "".
     */
    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
