package com.ixlerel.dev2092.app97370;

/**
 * Shows the track info dialog with only the item's title and description, used when no details are
 * available.
 */
final class TrackInfoFallbackTask implements Runnable {

    final Audioplayer_1578574870_1c0d9bdb43_610cf5c844 player;
    final AudioItem item;

    TrackInfoFallbackTask(
    		Audioplayer_1578574870_1c0d9bdb43_610cf5c844 player, 
    		AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.resetTrackInfo();
        // Here the details update runs right after the reset, before title and description are
        // assigned.
        this.player.updateTrackInfoDetails();
        this.player.trackInfoTitle = item.title;
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = item.description;
        this.player.reorderTrackInfoDialog();
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }
}
