/*
 * Reads the podcast playback mode from the app's private preferences file, where it is kept as a
 * PlaybackMode constant name.
 */
package com.dralerio.djangklungremixfullbass;

import android.content.Context;
import android.content.SharedPreferences;

/** The user's podcast settings. */
public final class PodcastPreferences {
    static final String PREFS_NAME = "com.example.djangklungremixfullbass.PodcastPreferences";
    static final String KEY_PLAYBACK_MODE = "PLAYBACK_MODE";

    private PodcastPreferences() {
    }

    /** The stored playback mode (a PlaybackMode name), STREAM when none is stored. */
    public static PlaybackMode getPlaybackMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException for a stored string that is no longer a constant
        // name, so renaming a PlaybackMode constant breaks stored settings.
        return PlaybackMode.valueOf(prefs.getString(KEY_PLAYBACK_MODE, PlaybackMode.STREAM.name()));
    }
}
