package com.ixlerel.dev2092.app97370;

/**
 * What a live stream's server reports about the stream: whether its source is on air, its
 * listeners, its bitrate and the title now playing.
 */
final class TrackInfo {

    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 while a source feeds the stream, 0 when it is off the air. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String streamTitle;

    /** The values in the order of the server's status line; the title must not be null. */
    TrackInfo(int currentListeners, int status, int peakListeners, int maxListeners,
              int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    /** The one "no metadata" instance. Callers compare with it by identity. */
    static TrackInfo empty() {
        return EMPTY;
    }

    /** The title now playing, empty when the server names none. */
    String getStreamTitle() {
        return streamTitle;
    }
}
