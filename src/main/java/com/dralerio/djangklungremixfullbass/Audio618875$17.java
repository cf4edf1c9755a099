package com.dralerio.djangklungremixfullbass;

/**
 * Shows the track info dialog once a lookup for the item finishes, replacing dialog 3.
 */
final class Audio618875$17 implements TrackInfoListener {
    final com.dralerio.djangklungremixfullbass.Audio618875 this$0;
    final com.dralerio.djangklungremixfullbass.AudioItem item;

    Audio618875$17(Audio618875 this$0, AudioItem audioitem) {
        this.this$0 = this$0;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before the state is reset and dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();

        this$0.trackInfoTitle = item.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.bindTrackInfoFields();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoView();
        this$0.showDialog(2);
    }
}
