/*
 * Turns a millisecond count into minutes and zero-padded seconds, dropping partial seconds.
 */
package com.dralerio.djangklungremixfullbass;

import java.util.Locale;

/** Formats playback times. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** A time in milliseconds as "m:ss", for example 125000 gives "2:05". */
    public static String format(int millis) {
        // Integer division truncates, so 59999 gives 0:59, and minutes never wrap into hours, so
        // 3600000 gives 60:00.
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
