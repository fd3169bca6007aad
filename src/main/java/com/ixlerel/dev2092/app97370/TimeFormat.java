package com.ixlerel.dev2092.app97370;

import java.util.Locale;

/** Formats playback positions and durations. */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** Seconds as "m:ss", e.g. 75 gives "1:15". */
    public static String format(int seconds) {
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
