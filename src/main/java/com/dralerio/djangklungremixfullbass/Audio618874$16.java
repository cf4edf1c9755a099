package com.dralerio.djangklungremixfullbass;

final class Audio618874$16 implements Downloader.DownloadListener {
	final Audio618874 outer;
	final AudioItem item;

	Audio618874$16(Audio618874 audio618874, AudioItem audioitem) {
		outer = audio618874;
		item = audioitem;
	}

	@Override
	public final void onDownloadResult(DownloadResult downloadresult) {
		Audio618874.showTrackInfo(outer, item, downloadresult);
	}

	@Override
	public final void onDownloadError(String s, int i) {
		// Only error codes -3 and -1 keep the returned string; all other codes are ignored.
		if (i == -3 || i == -1) {
			outer.lastHtml = s;
		}
	}
}
