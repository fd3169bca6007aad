/*
 * Passes the result of a metadata lookup for one audio item back to the player: loaded track info
 * goes to the player with its item, and some failures record the URL.
 */
package com.ixlerel.dev2092.app97370;

final class AudioLoadCallback implements MetadataTask.AudioLoadListener {

    final Audioplayer_1578574172_2b7edf3f25_f1ce63552e player;
    final AudioItem item;

    AudioLoadCallback(
    		Audioplayer_1578574172_2b7edf3f25_f1ce63552e player, 
    		AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        player.loadTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int result) {
        // Only an unreachable URL or a response with no status line is stored in lastBadHtml; any
        // other error code is ignored.
        if (result == MetadataTask.ERROR_NOT_STATUS_LINE || result == MetadataTask.ERROR_NOT_REACHABLE) {
            this.player.lastBadHtml = url;
        }
    }
}
