package com.ixlerel.dev2092.app97370;

import android.media.MediaMetadataRetriever;

/** Reads the tags of a local file, given by its path, for the track info dialog. */
final class LocalInfoTask extends PlaylistLoadTask<String, TrackDetails> {

    private final TrackInfoCallback callback;

    LocalInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(paths[0]);
            return TrackDetails.read(retriever);
        } catch (RuntimeException e) {
            // Not a file the retriever can open: the dialog shows the track without tags.
            return null;
        } finally {
            TrackDetails.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onTrackDetails(details);
    }
}
