/*
 * A TrackInfoTask that takes a uri string and produces an array of tags. The background step opens
 * the uri with MediaMetadataRetriever, and the UI-thread step hands the tags to the listener.
 */
package com.dralerio.djangklungremixfullbass;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote (or cached) file by its uri; a file whose tags can't be read gives ""
 * for each.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, String[]> {
    private final Listener listener;

    public RemoteTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header-map overload accepts network uris. setDataSource throws on a source it
            // cannot open, and that path releases the retriever itself because it returns before
            // readTags.
            retriever.setDataSource(params[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            e.printStackTrace();
            release(retriever);
            return noTags();
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(listener, tags);
    }
}
