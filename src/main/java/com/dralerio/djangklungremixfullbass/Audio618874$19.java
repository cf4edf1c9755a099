package com.dralerio.djangklungremixfullbass;

import android.widget.Toast;

final class Audio618874$19 implements Runnable {
	final Audio618874 outer;

	Audio618874$19(Audio618874 audio618874) {
		outer = audio618874;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
