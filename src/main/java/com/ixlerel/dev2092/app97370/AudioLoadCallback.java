package com.ixlerel.dev2092.app97370;

/**
 * Forwards track info loader results for one item to the player.
 */
final class AudioLoadCallback implements TrackInfoLoader.AudioLoadListener {

    final Audioplayer_1578574870_1c0d9bdb43_610cf5c844 player;
    final AudioItem item;

    AudioLoadCallback(
    		Audioplayer_1578574870_1c0d9bdb43_610cf5c844 player, 
    		AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        player.updateFauxItemIfNecessary(item, trackInfo);
    }

    @Override
    public final void onResult(String url, int result) {
        // Only results -3 and -1 record the url in lastBadHtml. Other results are ignored.
        if (result == -3 || result == -1) {
            this.player.lastBadHtml = url;
        }
    }
}
