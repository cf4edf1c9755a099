package com.dralerio.djangklungremixfullbass;

/**
 * Shows the track info dialog with only the item's title and description; the other fields are
 * left empty.
 */
final class Audio618875$18 implements Runnable {
    final com.dralerio.djangklungremixfullbass.Audio618875 this$0;
    final com.dralerio.djangklungremixfullbass.AudioItem item;

    Audio618875$18(Audio618875 this$0, AudioItem audioitem) {
        this.this$0 = this$0;
        item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();
        // Here the view is prepared before the fields are set and bound, the reverse of the order
        // in Audio618875$17.
        this$0.prepareTrackInfoView();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.bindTrackInfoFields();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
