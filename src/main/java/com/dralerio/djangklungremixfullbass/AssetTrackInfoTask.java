/*
 * Reads the tags of one bundled asset in doInBackground and hands them to the listener from
 * onPostExecute; the reading, the empty result and the delivery come from the inherited readTags,
 * noTags and deliver.
 */
package com.dralerio.djangklungremixfullbass;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset. The descriptor is closed when the tags are read; an asset
 * whose tags can't be read gives "" for each.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final Listener listener;

    public AssetTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read; any others passed in are neither read nor closed.
        AssetFileDescriptor fd = params[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // An asset descriptor covers a slice of the package file, so the offset and length
                // are needed to point the retriever at just this track.
                retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } catch (RuntimeException e) {
                e.printStackTrace();
                release(retriever);
                return noTags();
            }
            return readTags(retriever);
        } finally {
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(listener, tags);
    }
}
