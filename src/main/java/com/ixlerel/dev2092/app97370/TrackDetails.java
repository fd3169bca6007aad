package com.ixlerel.dev2092.app97370;

import android.media.MediaMetadataRetriever;

/** The tags of a track file. A tag the file lacks is an empty string. */
final class TrackDetails {

    final String artist;
    final String album;
    final String year;

    private TrackDetails(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** Reads the tags of the retriever's data source. */
    static TrackDetails read(MediaMetadataRetriever retriever) {
        return new TrackDetails(
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    /** Releases a retriever; on Android 10 and later release() declares an IOException. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (java.io.IOException ignored) {
            // Nothing is left to free.
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
