package com.ixlerel.dev2092.app97370;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track that ships in the app's assets, for the track info dialog. The task
 * closes the descriptor it is given.
 */
final class AssetInfoTask extends PlaylistLoadTask<AssetFileDescriptor, TrackDetails> {

    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackDetails.read(retriever);
        } catch (RuntimeException e) {
            // Not a file the retriever can open: the dialog shows the track without tags.
            return null;
        } finally {
            TrackDetails.release(retriever);
            try {
                afd.close();
            } catch (IOException ignored) {
                // The descriptor is gone either way.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onTrackDetails(details);
    }
}
