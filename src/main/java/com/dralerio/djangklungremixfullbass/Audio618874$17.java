package com.dralerio.djangklungremixfullbass;

final class Audio618874$17 implements TrackInfoListener {
	final Audio618874 outer;
	final AudioItem item;

	Audio618874$17(Audio618874 audio618874, AudioItem audioItem) {
		outer = audio618874;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The dialog with id 3 is removed before the result dialog with id 2 is shown.
		outer.removeDialog(3);
		Audio618874.stopLoadingTrackInfo(outer);
		// Title and description always come from the item. Only artist, album and year come from
		// the lookup.
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio618874.updateTrackInfoFields(outer);
		outer.showingTrackInfo = true;
		Audio618874.clearTrackInfoDisplay(outer);
		outer.showDialog(2);
	}
}
