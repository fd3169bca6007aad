package com.ixlerel.dev2092.app97370;

/** Receives a track's tags on the main thread; null when the file could not be read. */
interface TrackInfoCallback {
    void onTrackDetails(TrackDetails d);
}
