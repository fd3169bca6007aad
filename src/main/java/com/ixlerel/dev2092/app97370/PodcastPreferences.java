package com.ixlerel.dev2092.app97370;

import android.content.Context;

/** The user's playback preferences. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** How tracks are played; streaming is the only kind this app has. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
