package com.dralerio.djangklungremixfullbass;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audio618875$19 implements Runnable {
    final com.dralerio.djangklungremixfullbass.Audio618875 this$0;

    Audio618875$19(Audio618875 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
