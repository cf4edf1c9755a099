package com.dralerio.djangklungremixfullbass;

final class Audio618874$18 implements Runnable {
	final Audio618874 outer;
	final AudioItem item;

	Audio618874$18(Audio618874 audio618874, AudioItem audioitem) {
		outer = audio618874;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio618874.stopLoadingTrackInfo(outer);
		Audio618874.clearTrackInfoDisplay(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio618874.updateTrackInfoFields(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
