package com.dralerio.djangklungremixfullbass;

/**
 * Passes the result of a stream metadata lookup for an item on to the activity.
 */
final class Audio618875$16 implements StreamMetadataTask.DownloadListener {
    final com.dralerio.djangklungremixfullbass.Audio618875 this$0;
    final com.dralerio.djangklungremixfullbass.AudioItem item;

    Audio618875$16(Audio618875 this$0, AudioItem audioitem) {
        this.this$0 = this$0;
        item = audioitem;
    }

    @Override
    public final void onMetadataReady(ShoutcastMetadata metadata) {
        this$0.showTrackInfo(item, metadata);
    }

    @Override
    public final void onMetadataError(String s, int i) {
        // Only error codes -3 and -1 keep the text in lastBadHtml; other errors are dropped.
        if (i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }
}
